package io.flutter.plugin.common;

import java.util.Map;

/** Stand-in for Flutter's MethodCall: a method name and its arguments as the codec decodes them. */
public final class MethodCall {

    public final String method;

    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** Throws ClassCastException when the arguments are neither null nor a map, as Flutter does. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // JSONObject arguments throw here, unlike in Flutter.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }

    public boolean hasArgument(String key) {
        return arguments != null && ((Map<?, ?>) arguments).containsKey(key);
    }
}
