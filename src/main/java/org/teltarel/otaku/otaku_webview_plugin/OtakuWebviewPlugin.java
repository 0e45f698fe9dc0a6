/*
 * Bridges the "otaku_webview_plugin" Flutter MethodChannel to native code. onMethodCall dispatches
 * on the method name: web requests and sniffing run as RxJava subscriptions, and their results or
 * errors are returned on the main thread. The intent-launching calls report any failure as a
 * success string. The Activity captured on attach supplies the context for the WebView singletons
 * and for starting intents, so those calls need an attached Activity. ajaxDisposable holds the
 * most recent subscription, which stopAjax or a new sniff disposes.
 */
package org.teltarel.otaku.otaku_webview_plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.teltarel.otaku.bean.RequestData;
import org.teltarel.otaku.otaku_webview_plugin.core.WebViewRequest;
import org.teltarel.otaku.otaku_webview_plugin.core.WebViewSniff;
import org.teltarel.otaku.utils.GsonUtil;

public class OtakuWebviewPlugin implements FlutterPlugin, ActivityAware, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    /**
     * Set on attach and reattach; the empty detach callbacks leave the last Activity in place.
     */
    private Activity activity;
    /**
     * Shared by webRequest and webSniff; it holds only the last subscription started.
     */
    private Disposable ajaxDisposable;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "otaku_webview_plugin");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;
            case "webRequest":
                // The arguments must be a JSON string matching RequestData, otherwise the cast or
                // parse fails here.
                String data = (String) call.arguments;
                RequestData requestData = GsonUtil.parseJObject(data, RequestData.class);
                getAjaxString(requestData, result);
                break;
            case "stopAjax":
                stopAjax();
                result.success("success");
                break;
            case "openQQFeedback":
                openQQFeedback(result);
                break;
            case "openQQGroup":
                openQQGroup(result);
                break;
            case "webSniff":
                // superSniff and delayMillis are unboxed to int, so a missing argument throws
                // NullPointerException before webSniff runs.
                webSniff(call.argument("url"), call.argument("superSniff"), call.argument("ua"), call.argument("js"), call.argument("delayMillis"), result);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * 网络请求
     *
     * @param data
     * @param result
     */
    private void getAjaxString(RequestData data, Result result) {
        // WebViewRequest reports load failures as "Network Error ..." values through onNext, so
        // Dart receives them as successes. Only thrown errors arrive as WebViewError. A running
        // subscription is replaced here without being disposed.
        ajaxDisposable = WebViewRequest.getInstance(activity)
                .getAjaxString(data)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> result.success(s), throwable -> {
                    result.error("WebViewError", throwable.getLocalizedMessage(), throwable.getMessage());
                });
    }

    private void webSniff(String url, int superSniff, String ua, String js, int delayMillis, Result result) {
        // Because the field is shared, starting a sniff also cancels a pending web request.
        if (ajaxDisposable != null) {
            ajaxDisposable.dispose();
        }
        ajaxDisposable = WebViewSniff.getInstance(activity)
                .sniff(url, superSniff, ua, js, delayMillis)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> result.success(s), throwable -> {
                    result.error("WebViewSniffError", throwable.getLocalizedMessage(), throwable.getMessage());
                });
    }

    /**
     * Disposes whichever subscription was stored last. The disposed object stays in the field, and
     * disposing it again has no further effect.
     */
    private void stopAjax() {
        if (ajaxDisposable != null) {
            ajaxDisposable.dispose();
        }
    }

    /**
     * If no app handles the URI scheme, startActivity throws. The catch then returns a
     * not-installed message as a success, not an error.
     */
    private void openQQFeedback(Result result) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789"));
            activity.startActivity(intent);
            result.success("success");
        } catch (Exception e) {
            result.success("当前设备未安装QQ客户端");
        }
    }

    /**
     * 加入QQ群
     *
     * @param result
     */
    private void openQQGroup(Result result) {
        try {
            // No action is set; the intent is resolved from its data URI alone.
            Intent intent = new Intent();
            intent.setData(Uri.parse(
                    "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3DEXAMPLE_GROUP_KEY"));
            activity.startActivity(intent);
            result.success("success");
        } catch (Exception e) {
            result.success("当前设备未安装QQ客户端");
        }
    }

    /**
     * 判断qq是否可用
     *
     * @param context
     * @return
     */
    private static boolean isQQInstall(Context context) {
        // Lists every installed package and returns true on the first match with either package
        // name, false if neither appears.
        List<PackageInfo> pinfo = context.getPackageManager()
                .getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {
            String pn = pinfo.get(i).packageName;
            if (pn.equals("com.tencent.mobileqq") || pn.equals("com.tencent.tim")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Stops the engine routing further channel calls to this object.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {

    }
}
