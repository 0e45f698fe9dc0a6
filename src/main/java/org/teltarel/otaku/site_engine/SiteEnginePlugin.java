/*
 * Bridges Flutter to JavaScript engines kept per id. Dart calls on the method channel are
 * dispatched by name in onMethodCall to helpers. Each helper gets or creates the engine for the
 * given id through the JsEngineManager singleton, then runs code, registers Java callbacks,
 * invokes a function or removes the engine, and answers through the Result. onAttachedToEngine
 * must run first: it initializes SpUtil, opens the method channel and gives EventManager a handler
 * that forwards events as JSON strings over a second string channel. Engines live in the shared
 * manager, so calls with the same id reach the same runtime until destroy removes it.
 */
package org.teltarel.otaku.site_engine;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;

import org.teltarel.otaku.site_engine.core.JSMethodData;
import org.teltarel.otaku.site_engine.core.JsEngine;
import org.teltarel.otaku.site_engine.core.JsEngineManager;
import org.teltarel.otaku.site_engine.core.bridge.JsRegistryCallback;
import org.teltarel.otaku.site_engine.core.bridge.JsRegistryVoidCallback;
import org.teltarel.otaku.site_engine.core.event.EventManager;
import org.teltarel.otaku.site_engine.utils.SpUtil;

public class SiteEnginePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

  /**
   * Name of the method channel that Dart calls arrive on; the Dart side must use the same string.
   */
  private final static String CHANNEL = "connect://flutter/js";

  /**
   * Name of the string-codec channel used only to push events from EventManager to Dart.
   */
  private final static String SITE_CHANNEL = "connect://flutter/site/basic";

  /**
   * Kept so the registered JS callbacks can call back into Dart over this same channel, and so the
   * handler can be cleared on detach.
   */
  private MethodChannel channel;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    // SpUtil gets the application context before any call can arrive on the channel set up below.
    SpUtil.init(flutterPluginBinding.getApplicationContext());
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL);
    channel.setMethodCallHandler(this);
    // 配置事件推送
    BasicMessageChannel<String> mSiteChannel =
        new BasicMessageChannel<>(
            flutterPluginBinding.getBinaryMessenger(), SITE_CHANNEL, StringCodec.INSTANCE);
    // The no-argument Handler constructor binds MHandler to the looper of the thread running this
    // method, so events posted by EventManager are delivered on that thread.
    EventManager.getInstance().init(new MHandler(mSiteChannel));
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    // Arguments are read by key, and a missing key yields null, which the helpers below check only
    // for some methods.
    switch (call.method) {
      case "getPlatformVersion":
        {
          result.success("Android " + Build.VERSION.RELEASE);
          break;
        }
      case "getJSEngineVersion":
        {
          result.success(JsEngine.ENGINE_VERSION);
          break;
        }
      case "create":
        {
          String id = call.argument("id");
          create(id, result);
          break;
        }
      case "addCode":
        {
          String id = call.argument("id");
          String code = call.argument("code");
          addCode(id, code, result);
          break;
        }
      case "registryMethod":
        {
          String id = call.argument("id");
          String fn = call.argument("fn");
          registryMethod(id, fn, result);
          break;
        }
      case "registryVoidMethod":
        {
          String id = call.argument("id");
          String fn = call.argument("fn");
          registryVoidMethod(id, fn, result);
          break;
        }
      case "invokeJsMethod":
        {
          String id = call.argument("id");
          // Unlike the other cases, JSMethodData is built from the whole arguments object rather
          // than from a single key.
          JSMethodData data = JSMethodData.create(call.arguments);
          invokeJsMethod(id, data, result);
          break;
        }
      case "stop":
        {
          String id = call.argument("id");
          stop(id, result);
          break;
        }
      case "destroy":
        {
          String id = call.argument("id");
          destroy(id, result);
          break;
        }
      default:
        {
          result.notImplemented();
          break;
        }
    }
  }

  private void create(String id, MethodChannel.Result result) {
    // Replies with the id whether the engine was just built or already existed, because
    // createOrGet reuses an existing entry.
    JsEngineManager.getInstance().createOrGet(id);
    result.success(id);
  }

  private void registryVoidMethod(String id, String fn, MethodChannel.Result result) {
    JsEngine engine = JsEngineManager.getInstance().createOrGet(id);
    try {
      engine.registryVoidMethod(new JsRegistryVoidCallback(channel, id, fn), fn);
      result.success(true);
    } catch (Exception e) {
      result.error("RegistryVoidMethodError", e.getMessage(), e.toString());
    }
  }

  /**
   * Unlike the void form, the returning callback is also given the engine's runtime.
   */
  private void registryMethod(String id, String fn, MethodChannel.Result result) {
    JsEngine engine = JsEngineManager.getInstance().createOrGet(id);
    try {
      engine.registryMethod(new JsRegistryCallback(engine.getRuntime(), channel, id, fn), fn);
      result.success(true);
    } catch (Exception e) {
      result.error("RegistryMethodError", e.getMessage(), e.toString());
    }
  }

  private void addCode(String id, String sourceCode, MethodChannel.Result result) {
    // Rejecting an empty id here keeps createOrGet from building an engine under that key.
    if (TextUtils.isEmpty(id)) {
      result.error("AddCodeError", "Data is empty", "ID and code cannot be empty");
      return;
    }
    JsEngine engine = JsEngineManager.getInstance().createOrGet(id);
    try {
      // The script's own result is discarded, so Dart receives only true or an error.
      engine.executeScript(sourceCode);
      result.success(true);
    } catch (Exception e) {
      result.error("AddCodeError", e.getMessage(), e.toString());
    }
  }

  private void invokeJsMethod(
      String id, JSMethodData methodData, MethodChannel.Result result) {
    if (TextUtils.isEmpty(id)) {
      result.error(
          "JsEngineError", "JsEngine's id is NULL", "JsEngine's id is NULL in invokeJsMethod");
      return;
    }
    JsEngine engine = JsEngineManager.getInstance().createOrGet(id);
    try {
      // invokeStringMethod returns null when the runtime has been released, and Dart then receives
      // null as a success.
      String retVal =
          engine.invokeStringMethod(methodData.getMethod(), methodData.getParams());
      result.success(retVal);
    } catch (Exception e) {
      result.error("invokeJsMethodError", e.getMessage(), e.toString());
    }
  }

  /**
   * Replies true without looking up or touching any engine.
   */
  private void stop(String id, @NonNull MethodChannel.Result result) {
    result.success(true);
  }

  private void destroy(String id, MethodChannel.Result result) {
    // An empty id is answered with false rather than an error.
    if (TextUtils.isEmpty(id)) {
      result.success(false);
      return;
    }
    // Destroys the runtime and drops the map entry, so a later call with this id creates a fresh
    // engine with fresh globals.
    JsEngineManager.getInstance().removeEngineById(id);
    result.success(true);
  }

  @Override
  public void onDetachedFromEngine(
      @NonNull FlutterPlugin.FlutterPluginBinding binding) {
    // Only the method channel handler is cleared; EventManager keeps its MHandler.
    channel.setMethodCallHandler(null);
  }

  /**
   * Receives EventManager messages where msg.what is an EventType ordinal and msg.obj is a
   * JSONObject with "pageId" and "obj" keys.
   */
  static class MHandler extends Handler {

    private final BasicMessageChannel<String> mSiteChannel;

    private MHandler(BasicMessageChannel<String> channel) {
      mSiteChannel = channel;
    }

    @Override
    public void handleMessage(Message msg) {
      JSONObject body = (JSONObject) msg.obj;
      try {
        String topic = body.getString("pageId");
        String message = body.get("obj").toString();
        // Inside the try, a missing key or a what outside EventType's range throws, and the event
        // is dropped silently.
        sendMessage2Flutter(EventManager.EventType.values()[msg.what], topic, message);
      } catch (Exception ignored) {
      }
    }

    private void sendMessage2Flutter(
        EventManager.EventType type, String pageId, String message) {
      JSONObject obj = new JSONObject();
      // The test asks whether pageId is a substring of "___SITE___": "___SITE___" and "SITE" both
      // pass and "page1" is dropped. Dart receives a string like {"type":2,"message":"..."}.
      if ("___SITE___".contains(pageId)) {
        obj.put("type", type.ordinal());
        obj.put("message", message);
        mSiteChannel.send(obj.toJSONString());
      }
    }
  }
}
