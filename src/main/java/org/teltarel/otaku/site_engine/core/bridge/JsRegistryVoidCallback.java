/*
 * Sends a one-way call from a script to Flutter: invoke converts the first argument to a list, a
 * map or a plain value, tags it with the registered id and function name, and posts a "call"
 * invocation to the main thread with no reply handler.
 */
package org.teltarel.otaku.site_engine.core.bridge;

import android.os.Handler;
import android.os.Looper;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import org.teltarel.otaku.site_engine.core.V8Util;

public class JsRegistryVoidCallback implements JavaVoidCallback {

    private final MethodChannel channel;
    private final String id;
    private final String name;
    private final Handler handler;


    public JsRegistryVoidCallback(MethodChannel channel, String id, String name) {
        this.channel = channel;
        this.id = id;
        this.name = name;
        this.handler = new Handler(Looper.getMainLooper());
    }


    @Override
    public void invoke(V8Object receiver, V8Array parameters) {
        try {
            Object res = parameters.get(0);
            HashMap<String, Object> dt = new HashMap<>();
            dt.put("id", id);
            dt.put("fn", name);
            // V8Array is checked before V8Object because V8Array extends V8Object; reversing the
            // order would send arrays as maps.
            if (res instanceof V8Array) {
                dt.put("res", V8Util.toList((V8Array)res));
            } else if (res instanceof V8Object) {
                dt.put("res", V8Util.toMap((V8Object)res));
            } else {
                dt.put("res", res);
            }
            // Released only after conversion, since dt holds converted copies and not the handle.
            if (res instanceof V8Object) {
                ((V8Object) res).release();
            }
            handler.post(() -> channel.invokeMethod("call", dt));
        } catch (Exception e) {
            handler.post(() -> channel.invokeMethod("error", e.getLocalizedMessage()));
        }
    }
}
