package com.eclipsesource.v8;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** Stand-in for J2V8's V8Array: a handle on a JavaScript array of a V8 (Rhino) runtime. */
public class V8Array extends V8Object {

    V8Array(V8 v8, Scriptable array) {
        super(v8, array);
    }

    public V8Array(V8 v8) {
        this(v8, v8.js(cx -> cx.newArray(v8.object, 0)));
    }

    public int length() {
        return js(cx -> (int) ((NativeArray) object).getLength());
    }

    /** Takes a String, a number, a Boolean, a V8Object or null. */
    public V8Array push(Object value) {
        js(cx -> {
            ScriptableObject.putProperty(object, (int) ((NativeArray) object).getLength(), V8.toJs(value));
            return null;
        });
        return this;
    }

    public Object get(int index) {
        return js(cx -> getRuntime().toJava(ScriptableObject.getProperty(object, index)));
    }

    public V8Object getObject(int index) {
        return asObject(get(index));
    }

    public String getString(int index) {
        return asString(get(index));
    }

    public int getInteger(int index) {
        return asInteger(get(index));
    }

    Object[] toArgs() {
        return js(cx -> {
            Object[] args = new Object[(int) ((NativeArray) object).getLength()];
            for (int i = 0; i < args.length; i++) {
                args[i] = ScriptableObject.getProperty(object, i);
            }
            return args;
        });
    }
}
