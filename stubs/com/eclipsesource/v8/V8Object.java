package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Stand-in for J2V8's V8Object: a handle on a JavaScript object of a V8 (Rhino) runtime. */
public class V8Object {

    interface Work<T> {
        T run(Context cx);
    }

    private final V8 v8;

    final Scriptable object;

    private boolean released;

    V8Object(V8 v8, Scriptable object) {
        this.v8 = v8;
        this.object = object;
        if (v8 != null) {
            v8.track(this);
        }
    }

    public V8Object(V8 v8) {
        this(v8, v8.js(cx -> cx.newObject(v8.object)));
    }

    public V8 getRuntime() {
        return v8 != null || !(this instanceof V8) ? v8 : (V8) this;
    }

    /** Runs work on the runtime, one thread at a time; a released handle throws. */
    <T> T js(Work<T> work) {
        // Any thread may run work here, one at a time; J2V8 instead throws an Error when a runtime
        // is used off the thread that holds its locker.
        V8 runtime = getRuntime();
        synchronized (runtime) {
            if (isReleased()) {
                throw new IllegalStateException("Object released");
            }
            Context cx = V8.enter();
            try {
                return work.run(cx);
            } finally {
                Context.exit();
            }
        }
    }

    public boolean isUndefined() {
        return this == V8.getUndefined();
    }

    public boolean isReleased() {
        return released || getRuntime() != null && getRuntime().isReleased();
    }

    /**
     * Only marks this handle released and leaves the Rhino object reachable, where J2V8 frees the
     * native handle.
     */
    public void release() {
        released = true;
    }

    public V8Object twin() {
        return (V8Object) getRuntime().toJava(object);
    }

    public V8Object add(String key, Object value) {
        js(cx -> {
            ScriptableObject.putProperty(object, key, V8.toJs(value));
            return null;
        });
        return this;
    }

    public Object get(String key) {
        return js(cx -> getRuntime().toJava(ScriptableObject.getProperty(object, key)));
    }

    public boolean contains(String key) {
        return js(cx -> ScriptableObject.hasProperty(object, key));
    }

    public String[] getKeys() {
        return js(cx -> {
            Object[] ids = object.getIds();
            String[] keys = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                keys[i] = String.valueOf(ids[i]);
            }
            return keys;
        });
    }

    public V8Object getObject(String key) {
        return asObject(get(key));
    }

    public String getString(String key) {
        return asString(get(key));
    }

    public int getInteger(String key) {
        return asInteger(get(key));
    }

    public V8Object setPrototype(V8Object prototype) {
        js(cx -> {
            object.setPrototype(prototype.object);
            return null;
        });
        return this;
    }

    public V8Object registerJavaMethod(JavaCallback callback, String jsFunctionName) {
        js(cx -> {
            Scriptable global = getRuntime().object;
            ScriptableObject.putProperty(object, jsFunctionName, new BaseFunction(global, ScriptableObject.getFunctionPrototype(global)) {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    V8 runtime = getRuntime();
                    V8Object receiver = (V8Object) runtime.toJava(thisObj);
                    V8Array parameters = new V8Array(runtime, cx.newArray(runtime.object, args));
                    return V8.toJs(callback.invoke(receiver, parameters));
                }
            });
            return null;
        });
        return this;
    }

    public V8Object registerJavaMethod(JavaVoidCallback callback, String jsFunctionName) {
        return registerJavaMethod((JavaCallback) (receiver, parameters) -> {
            callback.invoke(receiver, parameters);
            return V8.getUndefined();
        }, jsFunctionName);
    }

    /** Calls the public method javaMethodName of object; missing arguments arrive as null. */
    public V8Object registerJavaMethod(Object object, String javaMethodName, String jsFunctionName, Class<?>[] parameterTypes) {
        Method method;
        try {
            method = object.getClass().getMethod(javaMethodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        return registerJavaMethod((JavaCallback) (receiver, parameters) -> {
            Object[] args = new Object[parameterTypes.length];
            for (int i = 0; i < args.length && i < parameters.length(); i++) {
                Object arg = parameters.get(i);
                args[i] = arg instanceof V8Object && ((V8Object) arg).isUndefined() ? null : arg;
            }
            try {
                return method.invoke(object, args);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, jsFunctionName);
    }

    public Object executeFunction(String name, V8Array parameters) {
        return call(name, parameters == null ? new Object[0] : parameters.toArgs());
    }

    public Object executeJSFunction(String name, Object... parameters) {
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = V8.toJs(parameters[i]);
        }
        return call(name, args);
    }

    public void executeVoidFunction(String name, V8Array parameters) {
        executeFunction(name, parameters);
    }

    public String executeStringFunction(String name, V8Array parameters) {
        Object result = executeFunction(name, parameters);
        if (!(result instanceof String)) {
            // Throws IllegalStateException where J2V8 throws its V8ResultUndefined; asObject,
            // asString and asInteger below do the same.
            throw new IllegalStateException("V8ResultUndefined: " + name + " returned no string");
        }
        return (String) result;
    }

    public int executeIntegerFunction(String name, V8Array parameters) {
        return asInteger(executeFunction(name, parameters));
    }

    Object call(String name, Object[] args) {
        return js(cx -> {
            Object function = ScriptableObject.getProperty(object, name);
            if (!(function instanceof Function)) {
                throw new IllegalStateException("TypeError: " + name + " is not a function");
            }
            return getRuntime().toJava(((Function) function).call(cx, getRuntime().object, object, args));
        });
    }

    static V8Object asObject(Object value) {
        if (value != null && !(value instanceof V8Object)) {
            throw new IllegalStateException("V8ResultUndefined: not an object");
        }
        return (V8Object) value;
    }

    /** null and undefined read as null; any other value that is not a string throws. */
    static String asString(Object value) {
        if (value == null || value == V8.getUndefined()) {
            return null;
        } else if (!(value instanceof String)) {
            throw new IllegalStateException("V8ResultUndefined: not a string");
        }
        return (String) value;
    }

    static int asInteger(Object value) {
        if (!(value instanceof Number)) {
            throw new IllegalStateException("V8ResultUndefined: not a number");
        }
        return ((Number) value).intValue();
    }

    @Override
    public String toString() {
        return isUndefined() ? "undefined" : js(cx -> Context.toString(object));
    }
}
