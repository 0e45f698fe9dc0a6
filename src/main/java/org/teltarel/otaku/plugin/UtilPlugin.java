/*
 * Exposes four string compression helpers to Dart. Each case passes the "value" argument to
 * DeflaterUtil or GzipUtil and answers with the helper's return value, computed synchronously on
 * the thread that delivers the call.
 */
package org.teltarel.otaku.plugin;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.teltarel.otaku.utils.DeflaterUtil;
import org.teltarel.otaku.utils.GzipUtil;

public class UtilPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public static final String CHANNEL = "connect://flutter/util";

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);

        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "zipString": {
                // zipString and unzipString both use DeflaterUtil, and gzipString and ungzipString
                // both use GzipUtil, so each packing call has its unpacking counterpart in the
                // same helper.
                result.success(DeflaterUtil.zipString(call.argument("value")));
                break;
            }
            case "unzipString": {
                result.success(DeflaterUtil.unzipString(call.argument("value")));
                break;
            }
            case "gzipString": {
                result.success(GzipUtil.compress(call.argument("value")));
                break;
            }
            case "ungzipString" : {
                result.success(GzipUtil.uncompress(call.argument("value")));
                break;
            }
            default:
                // Unknown method names get notImplemented, which Dart sees as a missing plugin
                // method.
                result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

    }
}
