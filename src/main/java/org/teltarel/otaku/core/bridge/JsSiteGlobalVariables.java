/*
 * Exposes Java helpers to site scripts running in a V8 runtime. Toasts are forwarded through the
 * event manager, and per-site preferences are read, listed, written and deleted in the site
 * preference store. Every preference key is namespaced as "flutter.pref." + site id + "." + key
 * before it reaches the store. The synchronous getters take the site id from the current engine's
 * global "id". attachSite instead installs callback-style setPref, getPref and deletePref on the
 * runtime's global "otaku" object, using the site passed to it.
 */
package org.teltarel.otaku.core.bridge;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.MemoryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teltarel.otaku.core.JsEngine;
import org.teltarel.otaku.core.JsEngineManager;
import org.teltarel.otaku.core.event.EventManager;
import org.teltarel.otaku.utils.GsonUtil;
import org.teltarel.otaku.utils.SpUtil;

public class JsSiteGlobalVariables {

    /**
     * Packs title and type into a JSON object and posts it as a SHOW_TOAST event tagged with the
     * "___SITE___" source, so showing it is left to listeners of that event.
     */
    public void showToast(String title, Integer type) {
        JSONObject toast = new JSONObject();
        toast.put("title", title);
        toast.put("type", type);
        EventManager.getInstance().sendMessage(EventManager.EventType.SHOW_TOAST, "___SITE___", toast.toJSONString());
    }

    public Integer getEngineVersion() {
        return 13;
    }

    /**
     * Returns an empty string when the current runtime has no site id; otherwise looks up the
     * namespaced key, e.g. site "abc" and key "theme" read "flutter.pref.abc.theme".
     */
    public Object getPrefSync(String key) {
        String site = getCurrentEngine().getRuntime().getString("id");
        if(TextUtils.isEmpty(site))
            return "";
        key = "flutter.pref." + site + "." + key;
        return SpUtil.getSiteInstance().get(key);
    }

    /**
     * Reshapes the site's stored preferences into a JSON array of key/data entries, e.g. {theme:
     * 1} becomes [{"key":"theme","data":1}]; entry order follows the map's key iteration.
     */
    public String getAllPrefsSync() {
        String site = getCurrentEngine().getRuntime().getString("id");
        Map<String, Object> map = SpUtil.getSiteInstance().getAllPrefs(site);
        List<Map<String, Object>> list = new ArrayList<>();
        for (String s : map.keySet()) {
            Map<String, Object> m = new HashMap<>();
            m.put("key", s);
            m.put("data", map.get(s));
            list.add(m);
        }
        return GsonUtil.toJsonWithSerialize(list);
    }

    /**
     * When the manager reports "none" as current, it logs an error to the JS console and falls
     * back to an engine named "temp", so the sync getters still have a runtime to read the id
     * from.
     */
    private static JsEngine getCurrentEngine() {
        if("none".equals(JsEngineManager.getInstance().getCurrentEngine())) {
            JsConsole.getInstance().error("JsEngine is not work");
            return JsEngineManager.getInstance().createOrGet("temp");
        }
        return JsEngineManager.getInstance().createOrGet(JsEngineManager.getInstance().getCurrentEngine());
    }

    /**
     * Needs the runtime to already define a global "otaku" object; each callback captures the site
     * argument, so it keeps using that site whatever the runtime's "id" holds.
     */
    public static void attachSite(JsEngine jsEngine, String site) {
        V8Object o = jsEngine.getRuntime().getObject("otaku");
        o.registerJavaMethod((v8Object, v8Array) -> {
            // The scope tracks V8 handles created during the call, such as params, the callbacks
            // and their argument arrays, and releases them together at the end.
            MemoryManager scope = new MemoryManager(v8Object.getRuntime());
            V8Object params = v8Array.getObject(0);
            if(null != params) {
                String key = params.getString("key");
                Object data = params.get("data");
                // A missing key or data makes the call a silent no-op.
                if(null != key && null != data) {
                    key = "flutter.pref." + site + "." + key;
                    SpUtil.getSiteInstance().put(key, data);
                }
            }
            scope.release();
            // Each callback returns the receiver object to the script.
            return v8Object;
        }, "setPref");

        o.registerJavaMethod((v8Object, v8Array) -> {
            MemoryManager scope = new MemoryManager(v8Object.getRuntime());
            V8Object params = v8Array.getObject(0);
            if(null != params) {
                String key = params.getString("key");
                V8Object success = params.getObject("success");
                V8Object complete = params.getObject("complete");
                // success is only invoked with the stored value; if reading or calling it throws,
                // fail is called with no arguments instead.
                if(null != key && null != success) {
                    key = "flutter.pref." + site + "." + key;
                    try {
                        Object ob = SpUtil.getSiteInstance().get(key);
                        if(success instanceof V8Function) {
                            ((V8Function) success).call(v8Object, new V8Array(v8Object.getRuntime()).push(ob));
                        }
                    } catch (Exception e) {
                        V8Object fail = params.getObject("fail");
                        if(null != fail && fail instanceof V8Function) {
                            ((V8Function) fail).call(v8Object, new V8Array(v8Object.getRuntime()));
                        }
                    }
                }
                // complete runs after success or fail, and also when key or success is missing, as
                // long as params was given.
                if(null != complete && complete instanceof V8Function) {
                    ((V8Function) complete).call(v8Object, new V8Array(v8Object.getRuntime()));
                }
            }
            scope.release();
            return v8Object;
        }, "getPref");

        o.registerJavaMethod((v8Object, v8Array) -> {
            MemoryManager scope = new MemoryManager(v8Object.getRuntime());
            V8Object params = v8Array.getObject(0);
            if(null != params) {
                String key = params.getString("key");
                if(null != key) {
                    key = "flutter.pref." + site + "." + key;
                    SpUtil.getSiteInstance().delete(key);
                }
            }
            scope.release();
            return v8Object;
        }, "deletePref");
        // Releases this Java handle to the otaku object; the registered methods stay on the JS
        // side.
        o.release();

    }

}
