/*
 * Connects page scripts running in a V8 engine to the native side. attachPageScriptToJSCore
 * flattens a page script to one line and asks the engine to load the page. It then evaluates the
 * script inside the page object and copies the global "page" object's members onto it. Last, it
 * registers Java callbacks on the page and its "cc" object, which turn script calls into
 * EventManager messages, storage reads and writes, and network requests. The other public methods
 * go the other way: they invoke page methods with JSON arguments, evaluate expressions, remove
 * observers, deliver network results and remove pages. Every page lookup goes through getV8Page
 * and its cache, and the engine is resolved afresh by getCurrentEngine on each use.
 */
package org.teltarel.otaku.core.bridge;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.MemoryManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.teltarel.otaku.core.JsEngine;
import org.teltarel.otaku.core.JsEngineManager;
import org.teltarel.otaku.core.event.EventManager;
import org.teltarel.otaku.site_engine.core.V8Util;
import org.teltarel.otaku.utils.LogUtil;
import org.teltarel.otaku.utils.SpUtil;

public class JsPageManager {

    private static JsPageManager instance;

    /**
     * Page objects keyed by page name; entries are added and pruned only by getV8Page, whenever a
     * cached handle is found released or undefined.
     */
    private HashMap<String, V8Object> pageDictionary;

    public static JsPageManager getInstance() {
        if (instance == null) {
            synchronized (JsPageManager.class) {
                if (instance == null) {
                    instance = new JsPageManager();
                }
            }
        }
        return instance;
    }

    private JsPageManager() {
        pageDictionary = new HashMap<>();
    }

    /**
     * When the engine manager reports "none", logs an error to the script console and falls back
     * to the engine named "temp". Otherwise it uses the engine named as current, so each caller
     * gets whichever engine is current at that moment.
     */
    private JsEngine getCurrentEngine() {
        if ("none".equals(JsEngineManager.getInstance().getCurrentEngine())) {
            JsConsole.getInstance().error("JsEngine is not work");
            return JsEngineManager.getInstance().createOrGet("temp");
        } else {
            return JsEngineManager.getInstance().createOrGet(JsEngineManager.getInstance().getCurrentEngine());
        }
    }

    /**
     * Puts the script on one line: each "\n" becomes the JS line separator U+2028, which still ends
     * a line, so "//" comments and automatic semicolon insertion end where the lines did.
     */
    private String prepareScriptContent(String content) {
        return content.replace("\n", "\u2028");
    }

    // 转义用于单引号 JS 字符串字面量的内容
    private static String escapeJsString(String value) {
        // A null name passes through, and String.format then writes the literal text null into the
        // generated script.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
        // for example a'b\ becomes a\'b\\ inside the single-quoted literal.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public void attachPageScriptToJSCore(String pageName, String scriptContent) {
        // 移除换行
        scriptContent = prepareScriptContent(scriptContent);
        // The flattened script is what gets evaluated, so a line comment in the source cannot
        // swallow the code that followed it.
        attachPage(pageName, scriptContent);
    }

    /**
     * Steps run in a fixed order: load the page in the engine, look it up, evaluate the script in
     * it, merge the global page members, then register the callbacks. If the lookup returns null,
     * nothing is evaluated or registered.
     */
    private void attachPage(String pageName, String scriptContent) {
        JsEngine jsEngine = getCurrentEngine();
        // Runs before the lookup below, which fetches the page object through this.getPage.
        jsEngine.executeScript(String.format("global.loadPage('%s')", escapeJsString(pageName)));
        V8Object v8page = getV8Page(pageName);
        if (v8page != null) {
            // eval 当前页面js
            try {
                // Any exception from here on, in evaluation or in a registration, is logged by the
                // catch at the end, and the registrations after the failing step are skipped.
                v8page.executeJSFunction("__native__evalInPage", scriptContent);
                // 将page具体js的生命周期方法添加到page对象上
                V8Object tempPage = getCurrentEngine().getRuntime().getObject("page");
                tempPage.setPrototype(v8page);
                for (String key : tempPage.getKeys()) {
                    v8page.add(key, tempPage.getObject(key));
                    v8page.setPrototype(tempPage.getObject(key));
                }
                // 注册函数到javascript
                v8page.registerJavaMethod((js, parameters) -> {
                    // Reads pageId from the object it is called on plus the first argument, and
                    // hands both to onRefresh, which posts a REFRESH event. Returns the receiver,
                    // as every callback here does.
                    onRefresh(js.getString("pageId"), parameters.getString(0));
                    return js;
                }, "__native__refresh");
                // All callbacks below are registered on the page's cc object. Most read pageId
                // from the object they are called on, so each event is routed to the page that
                // made the call.
                V8Object cc = v8page.getObject("cc");
                cc.registerJavaMethod((js, parameters) -> {
                    // Handles created after this scope opens, such as params, are freed together
                    // by scope.release(), so the callback does not release them one by one.
                    MemoryManager scope = new MemoryManager(js.getRuntime());
                    String currentPageName = js.getString("pageId");
                    V8Object params = parameters.getObject(0);
                    // A call with no argument, or without a title, posts nothing.
                    if (params != null && params.contains("title")) {
                        EventManager.getInstance().sendMessage(EventManager.EventType.NAVIGATION_BAR_TITLE, currentPageName, params.getString("title"));
                    }
                    scope.release();
                    return js;
                }, "setNavigationBarTitle");

                cc.registerJavaMethod((js, parameters) -> {
                    MemoryManager scope = new MemoryManager(js.getRuntime());
                    String currentPageName = js.getString("pageId");
                    V8Object params = parameters.getObject(0);
                    // Posts only when backgroundColor is present.
                    if (params != null && params.contains("backgroundColor")) {
                        EventManager.getInstance().sendMessage(EventManager.EventType.NAVIGATION_BAR_COLOR, currentPageName, params.getString("backgroundColor"));
                    }
                    scope.release();
                    return js;
                }, "setNavigationBarColor");

                cc.registerJavaMethod((js, parameters) -> {
                    MemoryManager scope = new MemoryManager(js.getRuntime());
                    String currentPageName = js.getString("pageId");
                    V8Object params = parameters.getObject(0);
                    // Same check as setNavigationBarColor, but posts a BACKGROUND_COLOR event.
                    if (params != null && params.contains("backgroundColor")) {
                        EventManager.getInstance().sendMessage(EventManager.EventType.BACKGROUND_COLOR, currentPageName, params.getString("backgroundColor"));
                    }
                    scope.release();
                    return js;
                }, "setBackgroundColor");

                // Copies each top-level property of the argument into JSON, nested objects and
                // arrays as plain values (functions are left out). A serialization error is logged
                // and the navigation event is still sent with whatever was copied so far.
                cc.registerJavaMethod((js, parameters) -> {
                    MemoryManager scope = new MemoryManager(js.getRuntime());
                    // navigateTo
                    String currentPageName = js.getString("pageId");
                    V8Object params = parameters.getObject(0);
                    // A null argument posts no navigation event at all.
                    if (params != null) {
                        JSONObject data = new JSONObject();
                        try {
                            for (Map.Entry<String, Object> entry : V8Util.toMap(params).entrySet()) {
                                data.put(entry.getKey(), entry.getValue());
                            }
                        } catch (JSONException e) {
                            LogUtil.e(e);
                        }
                        EventManager.getInstance().sendMessage(EventManager.EventType.NAVIGATION_TO, currentPageName, data.toJSONString());
                    }
                    scope.release();
                    return js;
                }, "navigateTo");

                cc.registerJavaMethod((js, parameters) -> {
                    MemoryManager scope = new MemoryManager(js.getRuntime());
                    // 发送网络请求
                    String currentPageName = js.getString("pageId");// 当前view的key
                    // The request is only sent when an argument object is given.
                    V8Object params = parameters.getObject(0);
                    if (params != null) {
                        // The pageId and a fresh random requestId are written onto the caller's
                        // own object before it is stored and sent. The stored entry can later be
                        // matched to a response, since onNetworkResult in script is called with a
                        // request id.
                        params.add("pageId", currentPageName);
                        params.add("requestId", UUID.randomUUID().toString());// 增加 requestId 用于网络响应校对
                        // 存储传入的network信息
                        cc.getObject("requestData").add(params.getString("requestId"), params);
                        new JsNetwork().request(params);// 发送到网络请求分支处理
                    } else {
                        // A missing argument is reported to the script console and no request is
                        // made.
                        JsConsole.getInstance().error("cc.request: data is null");
                    }
                    scope.release();
                    return js;
                }, "request");

                cc.registerJavaMethod((js, parameters) -> {
                    String currentPageName = js.getString("pageId");// 当前view的key
                    // 下拉刷新
                    EventManager.getInstance().sendMessage(EventManager.EventType.START_PULL_DOWN_REFRESH, currentPageName, "");
                    return js;
                }, "startPullDownRefresh");

                cc.registerJavaMethod((js, parameters) -> {
                    String currentPageName = js.getString("pageId");// 当前view的key
                    // The first argument is read as an integer and forwarded as the event payload.
                    int data = parameters.getInteger(0);// 下拉刷新中的索引
                    // 下拉刷新完成
                    EventManager.getInstance().sendMessage(EventManager.EventType.STOP_PULL_DOWN_REFRESH, currentPageName, data);
                    return js;
                }, "stopPullDownRefresh");

                cc.registerJavaMethod((js, parameters) -> {
                    String currentPageName = js.getString("pageId");// 当前view的key
                    // 上拉加载更多
                    EventManager.getInstance().sendMessage(EventManager.EventType.START_LOAD_MORE, currentPageName, "");
                    return js;
                }, "startLoadMore");

                cc.registerJavaMethod((js, parameters) -> {
                    String currentPageName = js.getString("pageId");// 当前view的key
                    // Same as stopPullDownRefresh: the integer argument becomes the STOP_LOAD_MORE
                    // payload.
                    int data = parameters.getInteger(0);// 上拉加载更多加载完成后数据
                    // 上拉加载更多完成
                    EventManager.getInstance().sendMessage(EventManager.EventType.STOP_LOAD_MORE, currentPageName, data);
                    return js;
                }, "stopLoadMore");

                cc.registerJavaMethod((js, parameters) -> {
                    MemoryManager scope = new MemoryManager(js.getRuntime());
                    // 保存key-value到sp
                    // key (required) key, data (required) 需要存储的内容
                    V8Object data = parameters.getObject(0);
                    // Both key and data are required; if either is missing, the call does nothing
                    // and reports nothing.
                    if (data != null) {
                        String key = data.getString("key");
                        Object saveData = data.get("data");
                        if (key != null && saveData != null) {
                            SpUtil.getMiniAppInstance().put(key, saveData);
                        }
                    }

                    scope.release();
                    return js;
                }, "setStorage");

                cc.registerJavaMethod((js, parameters) -> {
                    MemoryManager scope = new MemoryManager(js.getRuntime());
                    // 获取key-value数据
                    // key (required) key, success (optional) 接口调用成功的回调函数, fail (optional) 接口调用失败的回调函数, complete (optional)
                    V8Object data = parameters.getObject(0);
                    // Callback flow: success runs only when key is given and success is a
                    // function, and it receives the stored value. An exception while reading or in
                    // success calls fail with no arguments. complete runs whenever it is a
                    // function, even without a key. For example, {key:'a', complete:f} with no
                    // success only calls f.
                    if (data != null) {
                        String key = data.getString("key");
                        V8Object success = data.getObject("success");
                        V8Object complete = data.getObject("complete");
                        if (key != null && success != null) {
                            try {
                                Object saveData = SpUtil.getMiniAppInstance().get(key);
                                if (success instanceof V8Function) {
                                    ((V8Function) success).call(js, new V8Array(getCurrentEngine().getRuntime()).push(saveData));
                                }
                            } catch (Exception e) {
                                V8Object fail = data.getObject("fail");
                                if (fail != null && fail instanceof V8Function) {
                                    ((V8Function) fail).call(js, new V8Array(getCurrentEngine().getRuntime()));
                                }
                            }
                        }
                        if (complete != null && complete instanceof V8Function) {
                            ((V8Function) complete).call(js, new V8Array(getCurrentEngine().getRuntime()));
                        }
                    }

                    scope.release();
                    return js;
                }, "getStorage");

                cc.registerJavaMethod((js, parameters) -> {
                    MemoryManager scope = new MemoryManager(js.getRuntime());
                    // showLoading
                    String currentPageName = js.getString("pageId");// 当前view的key
                    V8Object data = parameters.getObject(0);
                    if (data != null) {
                        // A missing title is sent as an empty string, so the loading event is
                        // still posted.
                        String title = data.contains("title") ? data.getString("title") : "";
                        EventManager.getInstance().sendMessage(EventManager.EventType.SHOW_LOADING, currentPageName, title);
                    }
                    scope.release();
                    return js;
                }, "showLoading");

                cc.registerJavaMethod((js, parameters) -> {
                    // hideLoading
                    String currentPageName = js.getString("pageId");// 当前view的key
                    EventManager.getInstance().sendMessage(EventManager.EventType.HIDE_LOADING, currentPageName, "");
                    return js;
                }, "hideLoading");

                cc.registerJavaMethod((js, parameters) -> {
                    MemoryManager scope = new MemoryManager(js.getRuntime());
                    // showToast
                    String currentPageName = js.getString("pageId");// 当前view的key
                    V8Object data = parameters.getObject(0);
                    if (data != null) {
                        // A toast is posted only with a title. type is added when present, giving
                        // a payload such as {"title":"Saved","type":1}.
                        if (data.contains("title")) {
                            JSONObject result = new JSONObject();
                            result.put("title", data.getString("title"));
                            if (data.contains("type")) {
                                result.put("type", data.getInteger("type"));
                            }
                            EventManager.getInstance().sendMessage(EventManager.EventType.SHOW_TOAST, currentPageName, result.toJSONString());
                        }
                    }
                    scope.release();
                    return js;
                }, "showToast");

                cc.registerJavaMethod((js, parameters) -> {
                }, "hideToast");

                cc.registerJavaMethod((js, parameters) -> {
                    MemoryManager scope = new MemoryManager(js.getRuntime());
                    // getEngineVersion
                    V8Object data = parameters.getObject(0);// 回调函数 success fail complete
                    // Uses the same success, fail and complete flow as getStorage, but needs no
                    // key; success receives the fixed value 13.
                    if (data != null) {
                        V8Object success = data.getObject("success");
                        V8Object complete = data.getObject("complete");
                        if (success != null) {
                            try {
                                if (success instanceof V8Function) {
                                    ((V8Function) success).call(js, new V8Array(getCurrentEngine().getRuntime()).push(13));
                                }
                            } catch (Exception e) {
                                V8Object fail = data.getObject("fail");
                                if (fail != null && fail instanceof V8Function) {
                                    ((V8Function) fail).call(js, new V8Array(getCurrentEngine().getRuntime()));
                                }
                            }
                        }
                        if (complete != null && complete instanceof V8Function) {
                            ((V8Function) complete).call(js, new V8Array(getCurrentEngine().getRuntime()));
                        }
                    }

                    scope.release();
                    return js;
                }, "getEngineVersion");

            } catch (Exception e) {
                LogUtil.e(e);
            }

        }
    }


    /**
     * Delivers a response to the page that issued the request. The script call runs on RxJava's
     * single scheduler thread. Errors are passed to the emitter and logged on the main thread, and
     * a successful emission is ignored.
     */
    public synchronized void onNetWorkResult(String pageName, String requestId, String responseBody, String data) {
        // 谁发送的请求，就返回给谁
        Observable.create(emitter -> {
            V8Object page;
            try {
                page = getV8Page(pageName);
                if (page != null) {
                    V8Object cc = page.getObject("cc");
                    if (cc != null) {
                        // Calls cc.onNetworkResult(requestId, responseBody, data) in script.
                        // Afterwards only the Java handle to cc is released, not the script
                        // object.
                        cc.executeJSFunction("onNetworkResult", requestId, responseBody, data);
                        cc.release();
                    }
                }
            } catch (Exception e) {
                // A missing cc or page is not an error: nothing is called and nothing is logged.
                emitter.onError(e);
            }

        }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {

                }, LogUtil::e);

    }

    /**
     * Posts the page data as a REFRESH event for that page name; getV8Page is not involved.
     */
    public synchronized void onRefresh(String pageName, String pageData) {
        EventManager.getInstance().sendMessage(EventManager.EventType.REFRESH, pageName, pageData);
    }


    /**
     * Returns the cached page if its handle is still live and defined. Otherwise it drops the
     * entry, asks the engine again and caches the result only if it is a defined, unreleased
     * object. For example, a handle released along with an old runtime is removed and replaced by
     * a fresh lookup; a lookup that yields undefined returns null and caches nothing.
     */
    private V8Object getV8Page(String pageName) {
        V8Object pageObject = pageDictionary.get(pageName);
        // 缓存page对象，url为key
        if (pageObject != null && !pageObject.isReleased() && !pageObject.isUndefined()) {
            return pageObject;
        } else {
            pageDictionary.remove(pageName);
            Object newPageObject = getPage(pageName);
            if (newPageObject instanceof V8Object && !((V8Object) newPageObject).isUndefined() && !((V8Object) newPageObject).isReleased()) {
                pageDictionary.put(pageName, (V8Object) newPageObject);
                return (V8Object) newPageObject;
            }
            return null;
        }
    }


    /**
     * Evaluates this.getPage('<name>') in the current engine, with the name escaped for the quoted
     * literal.
     */
    private Object getPage(String pageUrl) {
        return getCurrentEngine().executeScript(String.format("this.getPage('%s')", escapeJsString(pageUrl)));
    }


    /**
     * Does nothing unless methodName is non-empty and the page has that property. The page's
     * catchError receives the method itself first, then each non-empty JSON string parsed by the
     * script JSON.parse. For example, ("p","onTap","{\"x\":1}","7") leads to catchError(onTap,
     * {x:1}, 7). Any failure, including a property that is not a function, is logged.
     */
    public void callMethodInPage(String pageKey, String methodName, String... jsonParam) {
        try {
            V8Object page = getV8Page(pageKey);
            if (!TextUtils.isEmpty(methodName) && page != null && !page.isUndefined() && page.contains(methodName)) {
                V8Array jsMethodParam = new V8Array(page.getRuntime());
                V8Function method = (V8Function) page.get(methodName);
                jsMethodParam.push(method);
                for (String s : jsonParam) {
                    if (!TextUtils.isEmpty(s)) {
                        // The JSON object is looked up again for each argument and released
                        // straight after parsing.
                        V8Object parser = getCurrentEngine().getRuntime().getObject("JSON");
                        Object json = parser.executeJSFunction("parse", s);
                        parser.release();
                        // json序列化后，不同的类型，运行时类型不同，需要区别对待
                        if (json instanceof V8Array) {
                            jsMethodParam.push((V8Array) json);
                        } else if (json instanceof V8Object) {
                            jsMethodParam.push((V8Object) json);
                        } else if (json instanceof String) {
                            jsMethodParam.push((String) json);
                        } else if (json instanceof Integer) {
                            jsMethodParam.push(((Integer) json).intValue());
                        } else if (json instanceof Double) {
                            jsMethodParam.push(((Double) json).doubleValue());
                        } else if (json instanceof Boolean) {
                            jsMethodParam.push(((Boolean) json).booleanValue());
                        }
                        // The Java handle to a parsed object or array is released once the value
                        // is in the argument array.
                        if (json instanceof V8Object) {
                            ((V8Object) json).release();
                        }
                    }
                }
                // The method and the argument array are released only after catchError returns.
                page.executeVoidFunction("catchError", jsMethodParam);
                jsMethodParam.release();
                method.release();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Calls the global script function callback with the id in the current engine; failures are
     * only logged.
     */
    public void callback(String callbackId) {
        try {
            V8Array args = new V8Array(getCurrentEngine().getRuntime()).push(callbackId);
            getCurrentEngine().getRuntime().executeVoidFunction("callback", args);
            args.release();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * A missing page makes requireNonNull throw inside the try, so the failure is logged rather
     * than thrown to the caller.
     */
    public void onInitComplete(String pageName) {
        V8Object v8Page = getV8Page(pageName);
        try {
            V8Array args = new V8Array(getCurrentEngine().getRuntime());
            Objects.requireNonNull(v8Page).executeVoidFunction("__native__initComplete", args);
            args.release();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Asks the page's __native__getExpValue for an integer result. Any failure, including a
     * missing page, returns 0.
     */
    public int handleRepeat(String pageName, String id, String type, String key, boolean watch, String expression) {
        V8Object v8Page = getV8Page(pageName);
        try {
            V8Array args = new V8Array(getCurrentEngine().getRuntime()).push(id).push(type).push(key).push(watch).push(expression);
            int value = Objects.requireNonNull(v8Page).executeIntegerFunction("__native__getExpValue", args);
            args.release();
            return value;
        } catch (Exception e) {
            LogUtil.e(e);
            return 0;
        }
    }

    /**
     * Calls the same script function as handleRepeat but returns the result's text. Any failure
     * returns "", including a null result, whose toString call throws inside the try.
     */
    public String handleExpression(String pageName, String id, String type, String key, boolean watch, String expression) {
        V8Object v8Page = getV8Page(pageName);
        try {
            V8Array args = new V8Array(getCurrentEngine().getRuntime()).push(id).push(type).push(key).push(watch).push(expression);
            Object obj = Objects.requireNonNull(v8Page).executeFunction("__native__getExpValue", args);
            args.release();
            return obj.toString();
        } catch (Exception e) {
            LogUtil.e(e);
            return "";
        }
    }

    /**
     * The keys are converted to one script array and passed as a single argument, so the script
     * function receives a list rather than spread arguments.
     */
    public void removeObserver(String pageName, List<String> keys) {
        V8Object v8Page = getV8Page(pageName);
        try {
            V8Array ids = V8Util.toV8Array(getCurrentEngine().getRuntime(), keys);
            V8Array args = new V8Array(getCurrentEngine().getRuntime()).push(ids);
            Objects.requireNonNull(v8Page).executeVoidFunction("__native__removeObserver", args);
            args.release();
            ids.release();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Only runs global.removePage in the engine; pageDictionary is not changed here.
     */
    public void removePage(String pageName) {
        try {
            getCurrentEngine().executeScript(String.format("global.removePage('%s')", escapeJsString(pageName)));
        } catch (Exception e) {
            LogUtil.e(e);
        }

    }
}
