/*
 * Serves two lazily created singletons over separate SharedPreferences files, otaku-miniapp and
 * FlutterSharedPreferences. Both are built from the Context that init stores weakly, so init must
 * run before either getter's first call. Each instance stores by runtime type, reads from a fresh
 * getAll snapshot, and writes with apply, so changes reach disk asynchronously.
 */
package org.teltarel.otaku.utils;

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
    private static SpUtil miniAppInstance;

    /**
     * A null context leaves any earlier reference in place.
     */
    public static void init(Context context) {
        if(context != null) {
            reference = new WeakReference<>(context);
        }
    }

    public static SpUtil getMiniAppInstance() {
        if (miniAppInstance == null) {
            // Both getters lock on SpUtil.class, so creating one instance blocks creating the
            // other.
            synchronized (SpUtil.class) {
                if (miniAppInstance == null) {
                    // reference.get() must still return a live Context here; afterwards the
                    // instance keeps its own SharedPreferences.
                    miniAppInstance = new SpUtil(reference.get(), "otaku-miniapp");
                }
            }
        }

        return miniAppInstance;
    }

    public static SpUtil getSiteInstance() {
        if (siteInstance == null) {
            synchronized (SpUtil.class) {
                if (siteInstance == null) {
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
     * Only the listed types are stored; put("k", 1.5) passes a Double, matches no branch, and
     * writes nothing.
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
        // The trailing dot separates groups: with groupName "a", key "flutter.pref.a.x" becomes
        // "x", but "flutter.pref.ab.x" is not matched.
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
