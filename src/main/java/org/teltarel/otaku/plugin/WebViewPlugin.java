/*
 * Lets Dart open a page or video in an Activity, run a web request, and hand URIs or a launch
 * request to other apps. Six of the eight handled methods use the Activity stored by the attach
 * callbacks, so an Activity must be attached before they are called. webRequest subscribes to the
 * Observable from WebViewRequest on a new thread, answers on the main thread, and keeps the
 * subscription in ajaxDisposable for stopAjax to cancel. The Activity-based calls answer as soon
 * as their Intent or request is sent, not when the other screen or app finishes.
 */
package org.teltarel.otaku.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsVideo;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.teltarel.otaku.bean.RequestData;
import org.teltarel.otaku.core.bridge.JsConsole;
import org.teltarel.otaku.net.WebViewRequest;
import org.teltarel.otaku.ui.WebViewActivity;
import org.teltarel.otaku.utils.GsonUtil;
import org.teltarel.otaku.utils.LogUtil;
import org.teltarel.otaku.utils.WXLaunchMiniUtil;

public class WebViewPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    private final static String CHANNEL = "connect://flutter/webview";

    /**
     * Set in onAttachedToActivity and again when a configuration change recreates the Activity;
     * never cleared by the detach callbacks. It is null until an Activity is attached.
     */
    private Activity activity;
    /**
     * Holds only the latest webRequest subscription. Each webRequest replaces it, so stopAjax
     * cancels just the newest request.
     */
    private Disposable ajaxDisposable;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {

        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);

        channel.setMethodCallHandler(this);

    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {

    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        switch (call.method) {
            case "openWebView" : {
                String url = call.argument("url");
                String title = call.argument("title");
                openWebView(url, title, result);
                break;
            }
            case "openVideoActivity" : {
                String url = call.argument("url");
                String title = call.argument("title");
                openVideoActivity(url, title, result);
                break;
            }
            case "webRequest" : {
                // webRequest expects its arguments as a JSON string, not a map, and GsonUtil turns
                // that string into RequestData.
                RequestData requestData = GsonUtil.parseJObject((String) call.arguments,
                        RequestData.class);
                getAjaxString(requestData, result);
                break;
            }
            case "stopAjax" : {
                stopAjax();
                // Answers true whether or not a request was in flight.
                result.success(true);
                break;
            }
            case "openQQFeedback" : {
                openQQFeedback(result);
                break;
            }
            case "openQQGroup" : {
                openQQGroup(result);
                break;
            }
            case "openSystemWebView" : {
                String url = call.argument("url");
                openSystemWebView(url, result);
                break;
            }
            case "openWeChatMiniApp" : {

                String appId = call.argument("appId");
                String userName = call.argument("userName");
                String path = call.argument("path");
                String miniprogramType = call.argument("miniprogramType");

                openWeChatMiniApp(appId, userName, path, miniprogramType, result);

                break;

            }

        }

    }

    private void getAjaxString(RequestData requestData, MethodChannel.Result result) {

        // Each request gets its own new thread. Its string result goes to success, and any failure
        // goes to a WebViewError with the throwable's localized message and message.
        ajaxDisposable = WebViewRequest.getInstance().getAjaxString(requestData)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> result.success(s),
                        throwable -> result.error("WebViewError", throwable.getLocalizedMessage(),
                                throwable.getMessage()));
    }

    private void stopAjax() {

        // Disposing a subscription that has already finished or been disposed has no effect, so
        // repeated stopAjax calls change nothing.
        if (ajaxDisposable != null) {

            JsConsole.getInstance().log("Stop Ajax");

            ajaxDisposable.dispose();
        }
    }

    private void openWebView(String url, String title, MethodChannel.Result result) {
        // Passes url and title as the extras "url" and "title"; null values from Dart are stored
        // as null extras.
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
        result.success(true);
    }

    private void openVideoActivity(String url, String title, MethodChannel.Result result) {

        // When QbSdk reports it cannot load video, the call answers an error with code
        // "openVideoActivity" and opens nothing.
        if (QbSdk.canLoadVideo(activity.getApplicationContext())) {
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putInt("screenMode", 104);
            // The player is started from the application context, with the title and the fixed
            // screenMode value in the Bundle.
            TbsVideo.openVideo(activity.getApplicationContext(), url, bundle);
            result.success(true);
        } else {
            result.error("openVideoActivity", "Can't load video activity",
                    "Can't load video activity");
        }

    }

    private void openQQFeedback(MethodChannel.Result result) {

        // If no installed app handles this scheme, startActivity throws and the catch still
        // answers through success with a fixed message. Dart therefore tells the two outcomes
        // apart by comparing the string with "success".
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789"));
            activity.startActivity(intent);
            result.success("success");
        } catch (Exception e) {
            result.success("当前设备未安装QQ客户端");
        }

    }


    private void openQQGroup(MethodChannel.Result result) {

        String url = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3DGROUP_KEY_PLACEHOLDER";

        try {
            // The Intent carries only the data URI and no action, and failures are reported the
            // same way as in openQQFeedback.
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
            result.success("success");
        } catch (Exception e) {
            result.success("当前设备未安装QQ客户端");
        }

    }

    /**
     * Scans every installed package and returns true at the first one whose name equals either of
     * the two listed names. A null list gives false.
     */
    private static boolean isQQInstall(Context context) {

        boolean install = false;

        List<PackageInfo> packages = context.getPackageManager()
                .getInstalledPackages(0);

        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                String packageName = packages.get(i).packageName;
                if (packageName.equals("com.tencent.mobileqq")
                        || packageName.equals("com.tencent.tim")) {
                    install = true;
                    break;
                }
            }
        }

        return install;
    }

    private void openWeChatMiniApp(String appId, String userName, String path,
                              String miniprogramType, MethodChannel.Result result) {

        LogUtil.d(appId);
        LogUtil.d(userName);
        LogUtil.d(path);
        LogUtil.d(miniprogramType);

        // The four arguments are copied into the helper's public fields before sendReq is called,
        // and "success" is answered once sendReq returns.
        WXLaunchMiniUtil miniUtil =
                new WXLaunchMiniUtil(activity);

        miniUtil.appId = appId;
        miniUtil.userName = userName;
        miniUtil.path = path;
        miniUtil.miniprogramType = miniprogramType;

        miniUtil.sendReq();
        result.success("success");
    }

    private void openSystemWebView(String url, MethodChannel.Result result) {

        // Hands the url to whichever app handles ACTION_VIEW for it. Unlike the two openQQ
        // methods, nothing here catches a failure to start the Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
        result.success("success");

    }
}
