package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Flutter engine's messenger (the Flutter host is not rebuilt here). It carries
 * channel traffic as Java objects: calls from the Dart side reach the Java handlers on the main
 * thread, and what Java sends to Dart goes to the Dart side set here (DartSide, or a test).
 */
public class BinaryMessenger {

    /** The Dart side: gets each message Java sends; method is null for a BasicMessageChannel. */
    public interface DartHandler {
        void onMessage(String channel, String method, Object arguments, MethodChannel.Result reply);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** With no handler for a call, Dart answers "not implemented". */
    private volatile DartHandler dart = (channel, method, arguments, reply) -> {
        if (reply != null) reply.notImplemented();
    };

    public void setDartHandler(DartHandler handler) {
        dart = handler;
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A call from Dart, answered as the engine does: on the main thread, exceptions as errors. */
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        mainHandler.post(() -> {
            MethodChannel.MethodCallHandler handler = handlers.get(channel);
            if (handler == null) {
                result.notImplemented();
                return;
            }
            try {
                handler.onMethodCall(new MethodCall(method, arguments), result);
            } catch (RuntimeException e) {
                result.error("error", e.getMessage(), Log.getStackTraceString(e));
            }
        });
    }

    void sendToDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        dart.onMessage(channel, method, arguments, reply);
    }
}
