package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;

import java.util.ArrayList;
import java.util.List;

import com.eclipsesource.v8.utils.MemoryManager;

/**
 * Stand-in for J2V8's runtime (J2V8's native libraries cannot run here): the called members of
 * com.eclipsesource.v8, running the JavaScript on Mozilla Rhino, interpreted. The runtime is its
 * global object; values cross as J2V8 hands them: whole numbers as Integer, other numbers as
 * Double, objects as V8Object, V8Array or V8Function, null as null and undefined as getUndefined().
 */
public class V8 extends V8Object {

    private static final V8Object UNDEFINED = new V8Object(null, null);

    private final List<MemoryManager> managers = new ArrayList<>();

    private boolean released;

    private V8(Scriptable global) {
        super(null, global);
    }

    public static V8 createV8Runtime() {
        Context cx = enter();
        try {
            return new V8(cx.initSafeStandardObjects());
        } finally {
            Context.exit();
        }
    }

    public static V8Object getUndefined() {
        return UNDEFINED;
    }

    static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    public Object executeScript(String script) {
        return js(cx -> toJava(cx.evaluateString(object, script, "script", 1, null)));
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    public void release(boolean reportMemoryLeaks) {
        released = true;
    }

    /** J2V8 frees its weak handles here; this runtime makes none, so there is nothing to free. */
    public void clearWeak() {
    }

    public synchronized void addManager(MemoryManager manager) {
        managers.add(manager);
    }

    public synchronized void removeManager(MemoryManager manager) {
        managers.remove(manager);
    }

    synchronized void track(V8Object value) {
        for (MemoryManager manager : managers) {
            manager.track(value);
        }
    }

    Object toJava(Object value) {
        if (value == null) {
            return null;
        } else if (value == Undefined.instance || value == UniqueTag.NOT_FOUND) {
            return UNDEFINED;
        } else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == (int) d ? (Object) Integer.valueOf((int) d) : Double.valueOf(d);
        } else if (value instanceof CharSequence) {
            return value.toString();
        } else if (value instanceof NativeArray) {
            return new V8Array(this, (Scriptable) value);
        } else if (value instanceof Function) {
            return new V8Function(this, (Scriptable) value);
        } else if (value instanceof Scriptable) {
            return new V8Object(this, (Scriptable) value);
        }
        return value;
    }

    static Object toJs(Object value) {
        if (value instanceof V8Object) {
            return value == UNDEFINED ? Undefined.instance : ((V8Object) value).object;
        } else if (value instanceof Integer || value instanceof Double) {
            return value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        throw new IllegalArgumentException("Unsupported Object of type: " + value.getClass());
    }
}
