package org.teltarel.otaku.site_engine.core;

import java.util.Collections;
import java.util.Map;

/** The JavaScript method of an invokeJsMethod call and its parameters, from the call's arguments. */
public class JSMethodData {

    private final String method;

    private final Object params;

    private JSMethodData(String method, Object params) {
        this.method = method;
        this.params = params;
    }

    /** args: the call's argument map, with "method" and "params" (a list is spread into arguments). */
    public static JSMethodData create(Object args) {
        // Anything but a map reads as empty and gives a null method and params instead of
        // throwing.
        Map<?, ?> map = args instanceof Map ? (Map<?, ?>) args : Collections.emptyMap();
        // A method value that is not a String throws ClassCastException here.
        return new JSMethodData((String) map.get("method"), map.get("params"));
    }

    public String getMethod() {
        return method;
    }

    public Object getParams() {
        return params;
    }
}
