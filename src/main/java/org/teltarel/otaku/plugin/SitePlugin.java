/*
 * Bridges a Flutter method channel to JavaScript engines held by JsEngineManager, each picked by
 * the string "id" argument from Dart. onMethodCall dispatches by method name. create, addCode and
 * invokeJsMethod each wrap their engine work in an Observable that runs on RxJava's single
 * scheduler and answers the channel Result on the Android main thread, so engine work from these
 * calls runs one task at a time in queue order. Their subscriptions are kept in shared fields that
 * stop disposes, and destroy removes an engine through that same scheduler.
 */
package org.teltarel.otaku.plugin;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import org.teltarel.otaku.site_engine.core.JSMethodData;
import org.teltarel.otaku.site_engine.core.JsEngine;
import org.teltarel.otaku.site_engine.core.JsEngineManager;
import org.teltarel.otaku.core.bridge.JsConsole;

public class SitePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * The Dart side must open its MethodChannel with exactly this name, or its calls never reach
     * this handler.
     */
    private final static String CHANNEL = "connect://flutter/js";

    /**
     * Only the latest subscription of each kind is kept, and a new call overwrites the previous
     * one. stop can therefore cancel only the most recent create, addCode or invokeJsMethod.
     */
    private Disposable createDisposable;
    private Disposable addCodeDisposable;
    private Disposable invokeDisposable;

    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Registering this instance as the handler routes every call on the channel to
        // onMethodCall, which the embedding invokes on the main thread.
        MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL);

        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        // Only invokeJsMethod uses args. A null or non-HashMap argument becomes an empty map, so
        // JSMethodData.create never receives null.
        HashMap<String, Object> args = null;
        Object arg = call.arguments;

        if (arg instanceof HashMap) {
            args = (HashMap<String, Object>) arg;
        }

        if (args == null) {
            args = new HashMap<>();
        }

        switch (call.method) {
            case "create": {
                String engineId = call.argument("id");
                create(engineId, result);
                break;
            }
            case "addCode": {
                String engineId = call.argument("id");
                String code = call.argument("code");
                addCode(engineId, code, result);
                break;
            }
            case "invokeJsMethod": {
                String engineId = call.argument("id");
                // The whole argument map, "id" included, is handed to JSMethodData.create to
                // extract the method and its params.
                JSMethodData methodData = JSMethodData.create(args);
                invokeJsMethod(engineId, methodData, result);
                break;
            }
            case "stop": {
                String engineId = call.argument("id");
                stop(engineId, result);
                break;
            }
            case "destroy": {
                String engineId = call.argument("id");
                destroy(engineId, result);
                break;
            }
        }
    }

    /**
     * Answers with the same engineId string once the engine call has run, or with a JsEngineError
     * carrying the throwable's localized message and message. Unlike addCode and invokeJsMethod,
     * nothing here rejects an empty or null id.
     */
    private void create(String engineId, MethodChannel.Result result) {

        createDisposable = Observable.create((ObservableOnSubscribe<String>) emitter -> {
            JsEngineManager.getInstance().createOrGet(engineId);
            emitter.onNext(engineId);
        })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> result.success(s),
                        throwable -> result.error("JsEngineError", throwable.getLocalizedMessage(),
                                throwable.getMessage()));
    }

    /**
     * Answers false without touching any engine when either the id or the code is null or empty.
     * Otherwise it runs the script on the single scheduler and answers true, or an
     * ExecuteScriptError when executeScript throws.
     */
    private void addCode(String engineId, String code, MethodChannel.Result result) {

        if (TextUtils.isEmpty(engineId) || TextUtils.isEmpty(code)) {
            result.success(false);
            return;
        }

        addCodeDisposable = Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            // Because create queues its engine call on the same single scheduler, a create sent
            // before this addCode has already run by the time this line executes.
            JsEngine engine = JsEngineManager.getInstance().createOrGet(engineId);
            try {
                engine.executeScript(code);
            } catch (Exception e) {
                emitter.onError(e);
            }

            emitter.onNext(true);
        })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> result.success(aBoolean),
                        throwable -> result.error("ExecuteScriptError", throwable.getLocalizedMessage(),
                                throwable.getMessage()));
    }

    /**
     * An empty or null id is answered at once with a JsEngineError whose details read "JsEngine's
     * id is NULL in invokeJsMethod". Otherwise the engine's string result is sent back, or an
     * InvokeJsMethodError when the call throws.
     */
    private void invokeJsMethod(String engineId, JSMethodData methodData, MethodChannel.Result result) {

        if (TextUtils.isEmpty(engineId)) {

            String errorMsg = "JsEngine's id is NULL";

            result.error("JsEngineError", errorMsg, errorMsg + " in invokeJsMethod");

            return;

        }

        invokeDisposable = Observable.create((ObservableOnSubscribe<String>) emitter -> {

            JsEngine engine = JsEngineManager.getInstance().createOrGet(engineId);

            String json = "";

            try {

                // The method name and params come from the JSMethodData built in onMethodCall, and
                // the returned string reaches Dart unchanged.
                json = engine.invokeStringMethod(methodData.getMethod(), methodData.getParams());

            } catch (Exception e) {
                emitter.onError(e);
            }

            emitter.onNext(json);
        })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> result.success(s),
                        throwable -> result.error("InvokeJsMethodError", throwable.getLocalizedMessage(),
                                throwable.getMessage()));
    }

    /**
     * The id is only logged. The latest create, addCode and invokeJsMethod subscriptions are
     * disposed whatever engine they target, and after disposal their success and error callbacks
     * no longer run.
     */
    private void stop(String engineId, MethodChannel.Result result) {

        JsConsole.getInstance().log("Stop:" + engineId);

        if (invokeDisposable != null) invokeDisposable.dispose();

        if (createDisposable != null) createDisposable.dispose();

        if (addCodeDisposable != null) addCodeDisposable.dispose();

        // Answers true even when every field is null or its work has already finished.
        result.success(true);

    }

    /**
     * A null or empty id answers false without queuing any removal.
     */
    private void destroy(String engineId, MethodChannel.Result result) {

        if (TextUtils.isEmpty(engineId)) {
            result.success(false);
            return;
        }

        // Removal is queued on the same single scheduler, so it runs after any engine work already
        // queued there, which answers first.
        Observable.create(emitter -> {
            JsEngineManager.getInstance().removeEngineById(engineId);
            emitter.onNext(true);
        })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(boo -> result.success(boo));
    }
}
