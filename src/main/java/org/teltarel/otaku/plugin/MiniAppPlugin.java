/*
 * Answers Flutter method-channel calls that drive a JavaScript mini-app runtime: creating and
 * removing engines by id, attaching page scripts, page lifecycle hooks, UI events, and expression
 * and repeat evaluation. onMethodCall routes each call by name to a private handler. Every handler
 * has the same shape: an Observable checks the arguments, calls the JsEngineManager, JsPageManager
 * or TimerManager singleton, and emits a string. That work runs on RxJava's single shared
 * background thread, so calls are processed one at a time in arrival order. The reply is posted on
 * the Android main thread, either as success or as an error with code "-1".
 */
package org.teltarel.otaku.plugin;

import android.text.TextUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.teltarel.otaku.core.JsEngineManager;
import org.teltarel.otaku.core.bridge.JsPageManager;
import org.teltarel.otaku.utils.TimerManager;

/**
 * flutter调用js层的插件
 */
public class MiniAppPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * flutter调用的channel
     */
    public static final String CHANNEL = "connect://flutter/miniapp/js";

    /**
     * Template for every validation error, so String.format(ERROR_MSG, "pageId") yields "pageId is
     * empty"; the handlers send that text as both the error message and its details.
     */
    private static final String ERROR_MSG = "%s is empty";

    private static final String ERROR_DETAILS = "%s is empty in %s";

    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // Each attach creates a channel on the engine's messenger and makes this instance its
        // handler, so Flutter calls on CHANNEL arrive at onMethodCall.
        MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    public void onDetachedFromEngine(FlutterPluginBinding binding) {

    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Dispatches on the method name alone and does no argument checking; each handler
        // validates its own keys, and matching is case-sensitive.
        switch (call.method) {
            case "onLoad":
                onLoad(call, result);
                break;
            case "onUnload":
                onUnload(call, result);
                break;
            case "event":
                event(call, result);
                break;
            case "handleExpression":
                handleExpression(call, result);
                break;
            case "handleRepeat":
                handleRepeat(call, result);
                break;
            case "onPullDownRefresh":
                onPullDownRefresh(call, result);
                break;
            case "onLoadMore":
                onLoadMore(call, result);
                break;
            case "initComplete":
                initComplete(call, result);
                break;
            case "removeObserver":
                removeObserver(call, result);
                break;
            case "create":
                create(call, result);
                break;
            case "destroy":
                destroy(call, result);
                break;
            case "attachPage":
                attachPage(call, result);
                break;
            default:
                // Any name not listed above is reported to Flutter as not implemented rather than
                // as an error.
                result.notImplemented();
        }
    }

    /**
     * 初始化小程序引擎
     */
    private void create(MethodCall call, MethodChannel.Result result) {
        // Validation and the manager call both happen inside subscribe. A failed check reported
        // through emitter.onError reaches the error callback below. So does an exception thrown
        // there, such as a ClassCastException when an argument has a different type from the
        // variable it is assigned to. Either way Flutter receives result.error.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Only the presence of the key is tested; unlike the page handlers, there is no
                // emptiness check, so whatever value id holds is handed to createOrGet.
                if (call.hasArgument("id")) {
                    String id = call.argument("id");
                    // createOrGet reuses an engine that already exists for this id, so a repeated
                    // create call is answered with "success" again.
                    JsEngineManager.getInstance().createOrGet(id);
                    emitter.onNext("success");
                } else {
                    emitter.onError(new Throwable(String.format(ERROR_MSG, "id")));
                }
            }
        }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    // observeOn has moved this callback to the main thread, which is where Flutter
                    // expects channel replies to be made.
                    result.success(r);
                }, e -> {
                    // For the plain Throwables built above, getLocalizedMessage and getMessage
                    // return the same text, so message and details are identical, for example "id
                    // is empty".
                    result.error("-1", e.getLocalizedMessage(), e.getMessage());
                });
    }

    /**
     * 添加到页面到JSCore
     */
    private void attachPage(MethodCall call, MethodChannel.Result result) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Both keys must be present. A present key whose value is null or "" then fails
                // the TextUtils.isEmpty checks, pageId first, so only the first problem found is
                // reported.
                if (call.hasArgument("pageId") && call.hasArgument("script")) {
                    String pageId = call.argument("pageId");
                    String script = call.argument("script");
                    if (TextUtils.isEmpty(pageId)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId")));
                    } else if (TextUtils.isEmpty(script)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "script")));
                    } else {
                        // The success reply only means that attachPageScriptToJSCore returned
                        // without throwing.
                        JsPageManager.getInstance().attachPageScriptToJSCore(pageId, script);
                        emitter.onNext("success");
                    }
                } else {
                    emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId or script")));
                }
            }
        }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    result.success(r);
                }, e -> {
                    result.error("-1", e.getLocalizedMessage(), e.getMessage());
                });
    }

    /**
     * 页面初始化
     */
    private void onLoad(MethodCall call, MethodChannel.Result result) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                if (call.hasArgument("pageId") && call.hasArgument("args")) {
                    String pageId = call.argument("pageId");
                    // args is read as a single String, so Flutter must send the load arguments
                    // already serialized to text; a map or any other type throws on this line and
                    // comes back as an error reply.
                    String args = call.argument("args");

                    // TextUtils.isEmpty treats null and "" alike, so a key sent with a null value
                    // is rejected here the same way as an empty one.
                    if (TextUtils.isEmpty(pageId)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId")));
                    } else if (TextUtils.isEmpty(args)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "args")));
                    } else {
                        JsPageManager.getInstance().callMethodInPage(pageId, "onLoad", args);
                        emitter.onNext("success");
                    }
                } else {
                    emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId or args")));
                }
            }
        }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    result.success(r);
                }, e -> {
                    result.error("-1", e.getLocalizedMessage(), e.getMessage());
                });
    }

    /**
     * 页面销毁
     */
    private void onUnload(MethodCall call, MethodChannel.Result result) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                if (call.hasArgument("pageId")) {
                    String pageId = call.argument("pageId");
                    if (TextUtils.isEmpty(pageId)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId")));
                    } else {
                        // The page's timers are dropped first, then its onUnload hook is called,
                        // and only after that is the page removed from JsPageManager. Calling
                        // removePage before the hook would ask callMethodInPage to reach a page
                        // that has already been removed.
                        TimerManager.getInstance().delTimerByPageId(pageId);
                        JsPageManager.getInstance().callMethodInPage(pageId, "onUnload");
                        JsPageManager.getInstance().removePage(pageId);
                        emitter.onNext("success");
                    }
                } else {
                    emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId")));
                }
            }
        }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    result.success(r);
                }, e -> {
                    result.error("-1", e.getLocalizedMessage(), e.getMessage());
                });
    }

    /**
     * 方法执行
     */
    private void event(MethodCall call, MethodChannel.Result result) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // All three keys are required, and each value must be a non-empty string. event is
                // not a fixed hook: the name Flutter sends is used as the page method to call,
                // with data as its argument.
                if (call.hasArgument("pageId") && call.hasArgument("event") && call.hasArgument("data")) {
                    String pageId = call.argument("pageId");
                    String event = call.argument("event");
                    String data = call.argument("data");
                    if (TextUtils.isEmpty(pageId)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId")));
                    } else if (TextUtils.isEmpty(event)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "event")));
                    } else if (TextUtils.isEmpty(data)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "data")));
                    } else {
                        // data is passed as one string argument, the same way onLoad passes args.
                        JsPageManager.getInstance().callMethodInPage(pageId, event, data);
                        emitter.onNext("success");
                    }
                } else {
                    emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId, event or data")));
                }
            }
        }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    result.success(r);
                }, e -> {
                    result.error("-1", e.getLocalizedMessage(), e.getMessage());
                });
    }

    /**
     * 下拉刷新
     */
    private void onPullDownRefresh(MethodCall call, MethodChannel.Result result) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                if (call.hasArgument("pageId")) {
                    String pageId = call.argument("pageId");
                    if (TextUtils.isEmpty(pageId)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId")));
                    } else {
                        // Only a pageId is needed, and the page hook is called without any
                        // argument.
                        JsPageManager.getInstance().callMethodInPage(pageId, "onPullDownRefresh");
                        emitter.onNext("success");
                    }
                } else {
                    emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId")));
                }
            }
        }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    result.success(r);
                }, e -> {
                    result.error("-1", e.getLocalizedMessage(), e.getMessage());
                });

    }

    /**
     * 上拉加载更多
     */
    private void onLoadMore(MethodCall call, MethodChannel.Result result) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                if (call.hasArgument("pageId")) {
                    String pageId = call.argument("pageId");
                    if (TextUtils.isEmpty(pageId)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId")));
                    } else {
                        // As with onPullDownRefresh, Flutter sends nothing beyond the pageId, and
                        // the hook receives no data from this side.
                        JsPageManager.getInstance().callMethodInPage(pageId, "onLoadMore");
                        emitter.onNext("success");
                    }
                } else {
                    emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId")));
                }
            }
        }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    result.success(r);
                }, e -> {
                    result.error("-1", e.getLocalizedMessage(), e.getMessage());
                });
    }

    /**
     * flutter初始化完毕
     */
    private void initComplete(MethodCall call, MethodChannel.Result result) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                if (call.hasArgument("pageId")) {
                    String pageId = call.argument("pageId");
                    if (TextUtils.isEmpty(pageId)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId")));
                    } else {
                        // Goes through onInitComplete rather than callMethodInPage, so
                        // JsPageManager decides what happens for the page at this point; no JS
                        // hook name is supplied here.
                        JsPageManager.getInstance().onInitComplete(pageId);
                        emitter.onNext("success");
                    }
                } else {
                    emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId")));
                }
            }
        }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    result.success(r);
                }, e -> {
                    result.error("-1", e.getLocalizedMessage(), e.getMessage());
                });
    }

    /**
     * 处理属性计算所得表达式
     */
    private void handleExpression(MethodCall call, MethodChannel.Result result) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // All six keys must be present before any value is read. A missing key produces
                // one combined message naming all six. Empty values are reported one at a time, in
                // the order pageId, id, type, key, watch, expression.
                if (call.hasArgument("pageId")
                        && call.hasArgument("id")
                        && call.hasArgument("type")
                        && call.hasArgument("key")
                        && call.hasArgument("watch")
                        && call.hasArgument("expression")) {
                    String pageId = call.argument("pageId");
                    String id = call.argument("id");
                    String type = call.argument("type");
                    String key = call.argument("key");
                    // watch is read as a Boolean, so it is checked against null instead of with
                    // TextUtils.isEmpty. A value that is not a boolean throws on this line and
                    // becomes an error reply.
                    Boolean watch = call.argument("watch");
                    String expression = call.argument("expression");
                    if (TextUtils.isEmpty(pageId)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId")));
                    } else if (TextUtils.isEmpty(id)) {
                        // The message calls the "id" argument componentId, so "componentId is
                        // empty" refers to the id key.
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "componentId")));
                    } else if (TextUtils.isEmpty(type)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "type")));
                    } else if (TextUtils.isEmpty(key)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "key")));
                    } else if (watch == null) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "watch")));
                    } else if (TextUtils.isEmpty(expression)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "expression")));
                    } else {
                        // The manager's String result is itself the reply. RxJava 2 does not allow
                        // null in onNext: a null return is turned into a NullPointerException and
                        // reaches Flutter as an error, not as a null success.
                        emitter.onNext(
                                JsPageManager.getInstance().handleExpression(pageId, id, type, key, watch, expression));
                    }
                } else {
                    emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId, id, type, key, watch or expression")));
                }
            }
        }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    result.success(r);
                }, e -> {
                    result.error("-1", e.getLocalizedMessage(), e.getMessage());
                });
    }

    /**
     * 处理组件重复
     */
    private void handleRepeat(MethodCall call, MethodChannel.Result result) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                if (call.hasArgument("pageId")
                        && call.hasArgument("id")
                        && call.hasArgument("type")
                        && call.hasArgument("key")
                        && call.hasArgument("watch")
                        && call.hasArgument("expression")) {
                    String pageId = call.argument("pageId");
                    String id = call.argument("id");
                    String type = call.argument("type");
                    String key = call.argument("key");
                    Boolean watch = call.argument("watch");
                    String expression = call.argument("expression");

                    // The checks and their messages are the same as in handleExpression; only the
                    // handling of the result differs.
                    if (TextUtils.isEmpty(pageId)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId")));
                    } else if (TextUtils.isEmpty(id)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "componentId")));
                    } else if (TextUtils.isEmpty(type)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "type")));
                    } else if (TextUtils.isEmpty(key)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "key")));
                    } else if (watch == null) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "watch")));
                    } else if (TextUtils.isEmpty(expression)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "expression")));
                    } else {
                        // String.valueOf turns whatever handleRepeat returns into text, so Flutter
                        // always receives a String; a result of 3, for example, is sent as "3".
                        emitter.onNext(String.valueOf(
                                JsPageManager.getInstance().handleRepeat(pageId, id, type, key, watch, expression)));
                    }
                } else {
                    emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId, id, type, key, watch or expression")));
                }
            }
        }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    result.success(r);
                }, e -> {
                    result.error("-1", e.getLocalizedMessage(), e.getMessage());
                });
    }

    /**
     * 移除观察者
     */
    private void removeObserver(MethodCall call, MethodChannel.Result result) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                if (call.hasArgument("pageId")
                        && call.hasArgument("ids")) {
                    String pageId = call.argument("pageId");
                    // Only a null list is rejected; an empty list is passed to removeObserver
                    // unchanged.
                    List<String> ids = call.argument("ids");
                    if (TextUtils.isEmpty(pageId)) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId")));
                    } else if (ids == null) {
                        emitter.onError(new Throwable(String.format(ERROR_MSG, "ids")));
                    } else {
                        // The whole list goes to the manager in one call, and the reply is
                        // "success" once that call returns.
                        JsPageManager.getInstance().removeObserver(pageId, ids);
                        emitter.onNext("success");
                    }
                } else {
                    emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId or ids")));
                }
            }
        }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    result.success(r);
                }, e -> {
                    result.error("-1", e.getLocalizedMessage(), e.getMessage());
                });
    }

    /**
     * 销毁小程序引擎
     */
    private void destroy(MethodCall call, MethodChannel.Result result) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                if (call.hasArgument("id")) {
                    String id = call.argument("id");
                    // The reply is "success" as soon as removeEngineById returns; nothing here
                    // checks whether an engine with that id existed.
                    JsEngineManager.getInstance().removeEngineById(id);
                    emitter.onNext("success");
                } else {
                    emitter.onError(new Throwable(String.format(ERROR_MSG, "pageId")));
                }
            }
        }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    result.success(r);
                }, e -> {
                    result.error("-1", e.getLocalizedMessage(), e.getMessage());
                });
    }
}
