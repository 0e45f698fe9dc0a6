package com.eclipsesource.v8;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/** Stand-in for J2V8's V8Function: a handle on a JavaScript function of a V8 (Rhino) runtime. */
public class V8Function extends V8Object {

    V8Function(V8 v8, Scriptable function) {
        super(v8, function);
    }

    public Object call(V8Object receiver, V8Array parameters) {
        Scriptable self = receiver == null ? getRuntime().object : receiver.object;
        Object[] args = parameters == null ? new Object[0] : parameters.toArgs();
        return js(cx -> getRuntime().toJava(((Function) object).call(cx, getRuntime().object, self, args)));
    }
}
