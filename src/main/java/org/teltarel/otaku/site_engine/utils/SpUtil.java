/*
 * Wraps the SharedPreferences file named FlutterSharedPreferences in a lazily created singleton.
 * init stores the Context weakly and getSiteInstance reads it back on first use, so init must come
 * first. put stores by runtime type, get and getAllPrefs read a fresh getAll snapshot, and delete
 * removes a key. Writes use apply, so they reach disk asynchronously.
 */
package org.teltarel.otaku.site_engine.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SpUtil {

    private SharedPreferences sp;

    private static WeakReference<Context> reference;
    private static SpUtil siteInstance;

    public static void init(Context context) {
        if(context != null) {
            reference = new WeakReference<>(context);
        }
    }

    public static SpUtil getSiteInstance() {
        if (siteInstance == null) {
            synchronized (SpUtil.class) {
                if (siteInstance == null) {
                    // The Context must still be reachable on this first call; afterwards the
                    // instance holds its own SharedPreferences.
                    siteInstance = new SpUtil(reference.get(), "FlutterSharedPreferences");
                }
            }
        }

        return siteInstance;
    }

    private SpUtil(Context context, String spName) {
        sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    /**
     * Values of other types, and null, are dropped without writing anything.
     */
    public void put(String key, Object object) {
        // 根据object的类型,决定存储的类型
        if (object instanceof String) {
            sp.edit().putString(key, (String) object).apply();
        } else if (object instanceof Boolean) {
            sp.edit().putBoolean(key, (Boolean) object).apply();
        } else if (object instanceof Integer) {
            sp.edit().putInt(key, (Integer) object).apply();
        } else if (object instanceof Long) {
            sp.edit().putLong(key, (Long) object).apply();
        } else if (object instanceof Float) {
            sp.edit().putFloat(key, (Float) object).apply();
        } else if (object instanceof Set) {
            sp.edit().putStringSet(key, (Set<String>) object).apply();
        }
    }

    /**
     * Returns null when the key is absent.
     */
    public Object get(String key) {
        Object value = null;
        Map<String, ?> map = sp.getAll();

        if (map.get(key) != null) {
            value = map.get(key);
        }

        return value;
    }

    public void delete(String key) {
        sp.edit().remove(key).apply();
    }

    public Map<String, Object> getAllPrefs(String groupName) {
        Map<String, ?> map = sp.getAll();
        Map<String, Object> prefs = new HashMap<>();
        // The trailing dot keeps groups apart: for groupName "site", key "flutter.pref.site.theme"
        // becomes "theme", while "flutter.pref.sites.theme" is skipped.
        String prefix = "flutter.pref." + groupName + ".";
        for(String key : map.keySet()) {
            if(key.startsWith(prefix)) {
                Object value = map.get(key);
                prefs.put(key.substring(prefix.length()), value);
            }
        }
        return prefs;
    }
}
