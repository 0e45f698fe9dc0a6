/*
 * Exposes per-site preferences to scripts. The instance methods find the site id by reading the
 * "id" global of the current engine's runtime. attachSite instead fixes the id when it registers
 * setPref and deletePref on an engine's "otaku" object. Both paths use the shared site SpUtil
 * store under keys of the form "flutter.pref.<siteId>.<key>".
 */
package org.teltarel.otaku.site_engine.core.bridge;

import android.text.TextUtils;

import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.MemoryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teltarel.otaku.site_engine.core.JsEngine;
import org.teltarel.otaku.site_engine.core.JsEngineManager;
import org.teltarel.otaku.utils.GsonUtil;
import org.teltarel.otaku.site_engine.utils.SpUtil;

public class JsSiteGlobalVariables {

    public JsSiteGlobalVariables() {
    }

    public Integer getEngineVersion() {
        return JsEngine.ENGINE_VERSION;
    }

    /**
     * Returns "" when the runtime is released or has no site id; for site "abc" and key "token" it
     * looks up "flutter.pref.abc.token".
     */
    public Object getPrefSync(String key) {
        if (!getCurrentEngine().getRuntime().isReleased()) {
            String siteId = getCurrentEngine().getRuntime().getString("id");
            if (TextUtils.isEmpty(siteId)) {
                return "";
            } else {
                String fkey = "flutter.pref." + siteId + "." + key;
                return SpUtil.getSiteInstance().get(fkey);
            }
        }
        return "";
    }

    /**
     * Builds one {key, data} entry per stored preference and serializes the list with GsonUtil; a
     * released runtime yields the serialized empty list.
     */
    public String getAllPrefsSync() {
        List<Map<String, Object>> rst = new ArrayList<>();
        if (!getCurrentEngine().getRuntime().isReleased()) {
            String siteId = getCurrentEngine().getRuntime().getString("id");
            Map<String, Object> prefs = SpUtil.getSiteInstance().getAllPrefs(siteId);
            for (String key : prefs.keySet()) {
                Map<String, Object> pref = new HashMap<>();
                pref.put("key", key);
                pref.put("data", prefs.get(key));
                rst.add(pref);
            }
        }
        return GsonUtil.toJsonWithSerialize(rst);
    }


    /**
     * "none" means no engine is current, so an engine named "temp" is fetched, or created by
     * createOrGet, in its place.
     */
    private static JsEngine getCurrentEngine() {
        if ("none".equals(JsEngineManager.getInstance().getCurrentEngine())) {
            return JsEngineManager.getInstance().createOrGet("temp");
        } else {
            return JsEngineManager.getInstance().createOrGet(JsEngineManager.getInstance().getCurrentEngine());
        }
    }


    public static void attachSite(JsEngine engine, String siteId) {
        // Only this handle is released at the end; the methods stay registered on the script's
        // "otaku" object.
        V8Object root = engine.getRuntime().getObject("otaku");

        root.registerJavaMethod((receiver, parameters) -> {
            // The scope frees p and any other handles made during the call.
            MemoryManager scope = new MemoryManager(receiver.getRuntime());
            V8Object p = parameters.getObject(0);
            if (p != null) {
                String key = p.getString("key");
                Object data = p.get("data");
                // Both key and data must be present; a call missing either leaves the store
                // untouched.
                if (key != null && data != null) {
                    // siteId comes from attachSite, not from the current engine, so each engine
                    // writes under the site it was attached with.
                    String fkey = "flutter.pref." + siteId + "." + key;
                    SpUtil.getSiteInstance().put(fkey, data);
                }
            }
            scope.release();
            return receiver;
        }, "setPref");

        root.registerJavaMethod((receiver, parameters) -> {
            MemoryManager scope = new MemoryManager(receiver.getRuntime());
            V8Object p = parameters.getObject(0);
            if (p != null) {
                String key = p.getString("key");
                // Without a key nothing is deleted; the deleted entry uses the same key form that
                // setPref writes.
                if (key != null) {
                    String fkey = "flutter.pref." + siteId + "." + key;
                    SpUtil.getSiteInstance().delete(fkey);
                }
            }
            scope.release();
            return receiver;
        }, "deletePref");
        root.release();

    }


}
