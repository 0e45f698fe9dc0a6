/*
 * Gives Flutter two video actions on CHANNEL: putting the current activity into picture-in-picture
 * mode, and handing a video link to another installed app. The activity comes from the
 * ActivityAware callbacks, which replace or clear it as the plugin is attached to and detached
 * from activities.
 */
package org.teltarel.otaku.plugin;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Rational;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.teltarel.otaku.utils.LogUtil;

/**
 * flutter视频相关功能的插件
 */
public class VideoPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    /**
     * flutter调用的channel
     */
    public static final String CHANNEL = "connect://flutter/video";

    /**
     * Set when the plugin attaches to an activity, or to the one a configuration change recreates;
     * cleared when it detaches. It is null outside those times, and entryPip checks for that before
     * using it.
     */
    private Activity activity;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        LogUtil.d("onAttachedToActivity");
        activity = activityPluginBinding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // The activity field is left as it is here; onReattachedToActivityForConfigChanges then
        // overwrites it with the recreated activity.
        LogUtil.d("onDetachedFromActivityForConfigChanges");
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
        LogUtil.d("onReattachedToActivityForConfigChanges");
        activity = activityPluginBinding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        LogUtil.d("onDetachedFromActivity");
        activity = null;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
        // Only entryPip, and openThirdPlayer when a link argument is present, are dispatched; no
        // other branch touches result.
        if ("entryPip".equals(methodCall.method)) {
            entryPip(result);
        } else if ("openThirdPlayer".equals(methodCall.method) && methodCall.hasArgument("link")) {
            openThirdPlayer(methodCall.argument("link"), result);
        }
    }

    /**
     * 进入画中画
     *
     * @param result 回调
     */
    private void entryPip(MethodChannel.Result result) {
        // PictureInPictureParams and enterPictureInPictureMode(params) need API 26 (O), so on
        // older systems the call is answered with entryPipError instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The window is requested at a fixed 16:9 aspect ratio, whatever the video's own size.
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9));
            if (activity != null) {
                activity.enterPictureInPictureMode(builder.build());
                result.success("success");
            } else {
                result.error("entryPipError", "Activity is null", "Activity is null");
            }
        } else {
            result.error("entryPipError", "系统版本过低，无法开启画中画模式", "Build.VERSION < 26");
        }
    }

    /**
     * 打开系统中已有的三方播放器然后播放目标链接视频
     *
     * @param link   目标视频链接
     * @param result 回调
     */
    private void openThirdPlayer(String link, MethodChannel.Result result) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(link), "video/*");
        activity.startActivity(intent);
        // success is sent once startActivity returns; it does not show that the other app has
        // started playback.
        result.success("success");
    }
}
