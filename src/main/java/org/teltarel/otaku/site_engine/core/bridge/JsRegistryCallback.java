/*
 * Forwards a script call to Flutter over a MethodChannel and routes the later reply back into the
 * script's own callbacks. invoke converts the first argument object to a map, tags it with the
 * registered id and function name, and keeps its success, fail and complete members. It then posts
 * a "call" invocation to the main thread with an anonymous Result. That Result later calls success
 * or fail, then complete, and finally releases the kept callbacks.
 */
package org.teltarel.otaku.site_engine.core.bridge;

import android.os.Handler;
import android.os.Looper;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.MemoryManager;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teltarel.otaku.site_engine.core.V8Util;

public class JsRegistryCallback implements JavaCallback {

    /**
     * Runtime the reply callbacks run in; each reply checks it first, because the engine may be
     * released before the reply arrives.
     */
    private final V8 v8;
    private final MethodChannel channel;
    private final String id;
    private final String name;
    private final Handler handler;


    public JsRegistryCallback(V8 v8, MethodChannel channel, String id, String name) {
        this.v8 = v8;
        this.channel = channel;
        this.id = id;
        this.name = name;
        // Every channel call below is posted through this main-looper handler, so the channel is
        // never called on the script's thread.
        this.handler = new Handler(Looper.getMainLooper());
    }



    @Override
    public Object invoke(V8Object receiver, V8Array parameters) {
        try {
            // Only the first argument is read; when it is null nothing is sent and the script just
            // gets receiver back.
            V8Object res = parameters.getObject(0);
            if (res != null) {
                Map<String, Object> dt = new HashMap<>();
                dt.put("id", id);
                dt.put("fn", name);
                // The conversion happens before res is released, so the map holds plain Java
                // values rather than script handles.
                dt.put("res", V8Util.toMap(res));
                V8Object success = res.getObject("success");
                V8Object fail = res.getObject("fail");
                V8Object complete = res.getObject("complete");
                // success, fail and complete are separate handles fetched from res, so they
                // outlive its release here.
                res.release();
                // The reply arrives later on the main thread, after invoke has returned, so
                // the callbacks captured here stay alive until the reply releases them.
                MethodChannel.Result result = new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        if (v8 == null || v8.isReleased()) return;
                        // Frees the arguments, converted values and results made for the reply.
                        MemoryManager scope = new MemoryManager(v8);
                        // The reply's type picks the conversion: a Map becomes a script object, a
                        // List a script array, anything else is pushed as is; a reply of [1, 2]
                        // reaches success as one array argument.
                        if (success != null && (success instanceof V8Function)) {
                            if (result instanceof Map) {
                                ((V8Function)success).call(v8, new V8Array(v8).push(V8Util.toV8Object(v8,(Map)result)));
                            }
                            else if (result instanceof List) {
                                ((V8Function)success).call(v8, new V8Array(v8).push(V8Util.toV8Array(v8, (List)result)));
                            } else {
                                ((V8Function)success).call(v8, new V8Array(v8).push(result));
                            }
                        }
                        if (complete != null && (complete instanceof V8Function)) {
                            ((V8Function)complete).call(v8, new V8Array(v8));
                        }
                        scope.release();
                        release();
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        if (v8 == null || v8.isReleased()) return;
                        MemoryManager scope = new MemoryManager(v8);
                        if (fail != null && (fail instanceof V8Function)) {
                            ((V8Function)fail).call(v8, new V8Array(v8).push(errorCode).push(errorMessage).push(errorDetails));
                        }
                        if (complete != null && (complete instanceof V8Function)) {
                            ((V8Function)complete).call(v8, new V8Array(v8));
                        }
                        scope.release();
                        release();
                    }

                    @Override
                    public void notImplemented() {
                        // Neither fail nor complete runs on this path; only the kept handles are
                        // freed.
                        System.out.println("notImplemented");
                        release();
                    }

                    /** The reply is the last use of the script's callbacks. */
                    private void release() {
                        for (V8Object callback : new V8Object[]{success, fail, complete}) {
                            if (callback != null) {
                                callback.release();
                            }
                        }
                    }
                };
                handler.post(() -> channel.invokeMethod("call", dt, result));
            }
        } catch (Exception e) {
            // Errors are sent without a Result, so no script callback hears about them.
            handler.post(() -> channel.invokeMethod("error", e.getLocalizedMessage()));
        }
        return receiver;
    }
}
