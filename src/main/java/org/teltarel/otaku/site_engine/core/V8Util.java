package org.teltarel.otaku.site_engine.core;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts between V8 values and plain Java maps and lists, nested. Functions and undefined have no
 * Java form: they are left out of a map and read as null in a list; JS null stays null.
 */
public class V8Util {

    /**
     * Compared by identity and never returned to callers. It only marks values with no Java form.
     */
    private static final Object IGNORE = new Object();

    public static Map<String, Object> toMap(V8Object object) {
        Map<String, Object> map = new V8PropertyMap<>();
        for (String key : object.getKeys()) {
            Object value = toJava(object.get(key));
            if (value != IGNORE) {
                map.put(key, value);
            }
        }
        return map;
    }

    public static List<Object> toList(V8Array array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = toJava(array.get(i));
            // Keeps indexes in place, so [1, f, 3] gives [1, null, 3].
            list.add(value == IGNORE ? null : value);
        }
        return list;
    }

    /** The plain form of a value read from V8; the handle read is released once converted. */
    private static Object toJava(Object value) {
        Object plain = value;
        // Undefined is tested before the V8Object branch, because undefined is itself a V8Object.
        if (value instanceof V8Function || value instanceof V8Object && ((V8Object) value).isUndefined()) {
            plain = IGNORE;
        } else if (value instanceof V8Array) {
            plain = toList((V8Array) value);
        } else if (value instanceof V8Object) {
            plain = toMap((V8Object) value);
        }
        // Released only after its children are read, so each handle read here is freed exactly
        // once.
        if (value instanceof V8Object && !((V8Object) value).isUndefined()) {
            ((V8Object) value).release();
        }
        return plain;
    }

    /**
     * The caller owns the returned object and must release it.
     */
    public static V8Object toV8Object(V8 v8, Map<String, ?> map) {
        V8Object object = new V8Object(v8);
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            object.add(entry.getKey(), toV8(v8, entry.getValue()));
        }
        return object;
    }

    public static V8Array toV8Array(V8 v8, List<?> list) {
        V8Array array = new V8Array(v8);
        for (Object value : list) {
            array.push(toV8(v8, value));
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    private static Object toV8(V8 v8, Object value) {
        if (value instanceof Map) {
            return toV8Object(v8, (Map<String, ?>) value);
        } else if (value instanceof List) {
            return toV8Array(v8, (List<?>) value);
        }
        return value;
    }
}
