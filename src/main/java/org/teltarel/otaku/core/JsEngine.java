/*
 * Wraps one J2V8 runtime tagged with an id. The constructor creates the runtime and a
 * MemoryManager, then defines global, installs a console object, registers native timer functions
 * that forward to TimerManager, and runs framework.js from assets. executeScript is the entry
 * point for running code and returns null once the runtime is released. destroy frees tracked
 * handles and then the runtime, after which scripts can no longer run.
 */
package org.teltarel.otaku.core;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.MemoryManager;

import java.io.IOException;

import org.teltarel.otaku.core.bridge.JsConsole;
import org.teltarel.otaku.utils.FileUtil;
import org.teltarel.otaku.utils.LogUtil;
import org.teltarel.otaku.utils.TimerManager;

/****
 * Js执行引擎
 */
public class JsEngine {

    private final V8 mRuntime;

    private final MemoryManager mManager;

    private final String id;

    public JsEngine(String id) {
        this.id = id;
        mRuntime = V8.createV8Runtime();
        // The manager is created before any script or console object, so the handles made
        // afterwards are tracked and released in destroy.
        mManager = new MemoryManager(mRuntime);
        addMiniAppBaseCode();
    }

    private void registerConsole() {
        if (mRuntime != null) {
            JsConsole console = new JsConsole();
            V8Object consoles = new V8Object(mRuntime);
            mRuntime.add("console", consoles);
            // Each console.log(x) or console.error(x) call in JS passes its single argument as an
            // Object to the JsConsole method of the same name.
            consoles.registerJavaMethod(console, "log", "log", new Class<?>[]{Object.class});
            consoles.registerJavaMethod(console, "error", "error", new Class<?>[]{Object.class});
        }
    }

    private void addMiniAppBaseCode() {
        // global is defined as the top-level this first, so that later code can reach the global
        // object by that name.
        executeScript("var global = this;");
        registerConsole();
        registerFunc();
        // framework.js runs last, after console and the native timer functions already exist.
        executeAssetsFileScript("framework.js");
    }

    private void registerFunc() {
        // The arguments are the timer key, a JSON string and a delay read as an int. The same key
        // is later passed to delTimer to cancel the timer.
        mRuntime.registerJavaMethod((receiver, parameters) -> {
            String key = parameters.getString(0);
            String jsonString = parameters.getString(1);
            int delay = parameters.getInteger(2);
            TimerManager.getInstance().setTimeout(key, jsonString, delay);
            return receiver;
        }, "__native__setTimeout");
        mRuntime.registerJavaMethod((receiver, parameters) -> {
            String key = parameters.getString(0);
            TimerManager.getInstance().delTimer(key);
            return receiver;
        }, "__native__clearTimeout");
        // Timeouts and intervals are both cancelled through TimerManager.delTimer by key.
        mRuntime.registerJavaMethod((receiver, parameters) -> {
            String key = parameters.getString(0);
            String jsonString = parameters.getString(1);
            int delay = parameters.getInteger(2);
            TimerManager.getInstance().setInterval(key, jsonString, delay);
            return receiver;
        }, "__native__setInterval");
        mRuntime.registerJavaMethod((receiver, parameters) -> {
            String key = parameters.getString(0);
            TimerManager.getInstance().delTimer(key);
            return receiver;
        }, "__native__clearInterval");
    }

    @SuppressWarnings({"UnusedReturnValue", "SameParameterValue"})
    private void executeAssetsFileScript(String fileName) {
        String rawJs;
        try {
            rawJs = FileUtil.getAssetsStringFile(fileName);
        } catch (IOException e) {
            LogUtil.d("加载Assets文件失败");
            // If the asset cannot be read, this is logged and an empty script runs instead, so
            // construction still completes.
            rawJs = "";
        }
        executeScript(rawJs);
    }

    public Object executeScript(String script) {
        JsConsole.getInstance().log("执行JavaScript代码");
        // Calls made after release are logged as errors and return null without reaching the
        // runtime.
        if (mRuntime != null && !mRuntime.isReleased()) {
            return mRuntime.executeScript(script);
        } else {
            JsConsole.getInstance().error("JsEngine is Released or null");
        }
        return null;
    }

    /** 获取引擎 */
    public V8 getRuntime() {
        return mRuntime;
    }

    /** 销毁引擎 */
    public void destroy() {
        // The manager's released state guards this block, so a second destroy does nothing.
        if (mManager != null && !mManager.isReleased()) {
            JsConsole.getInstance().log("JsEngine destroy");
            mRuntime.clearWeak();
            // Tracked handles are released first and the runtime last; release(false) skips J2V8's
            // report of unreleased handles.
            mManager.release();
            mRuntime.release(false);
        }
    }
}
