/*
 * Converts between JSON text and Java objects with a new default Gson per call. The parse methods
 * return null for null or empty input and on any parse error. They print the stack trace instead
 * of throwing, so callers must check for null. The serializers return an empty string on failure,
 * and isJsonString checks only the outer brackets.
 */
package org.teltarel.otaku.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class GsonUtil {

    /**
     * 返回解析后的json对象
     *
     * @param json json字符串
     * @param t    class
     * @param <T>  泛型
     * @return json对象
     */
    public static <T> T parseJObject(String json, Class<T> t) {
        T res = null;
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new GsonBuilder().create();
            try {
                // A well-formed JSON null also yields null here, so null does not always mean a
                // parse error.
                res = gson.fromJson(json, t);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }


    /**
     * 返回解析后的数组
     *
     * @param json json字符串
     * @param t    class
     * @param <T>  泛型
     * @return 泛型数组
     */
    public static <T> List<T> parseJArray(String json, Class<T> t) {
        List<T> res = null;
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new GsonBuilder().create();
            JsonParser parser = new JsonParser();
            try {
                // getAsJsonArray throws when the root is not an array; the outer catch then leaves
                // res null.
                JsonArray jsonArray = parser.parse(json).getAsJsonArray();
                if (jsonArray != null) {
                    res = new ArrayList<>();
                    for (JsonElement element : jsonArray) {
                        // Each element is parsed on its own, so one bad element is skipped:
                        // "[1,"x",3]" with Integer.class gives [1, 3].
                        try {
                            T obj = gson.fromJson(element, t);
                            res.add(obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * (不排除不带@Expose的)
     * json序列化
     *
     * @param obj 被序列化的对象
     * @return json String
     */
    public static <T> String toJsonWithSerialize(T obj) {
        // An empty string marks failure; a null obj still serializes to "null".
        String json = "";

        Gson gson = new GsonBuilder()
                .create();
        try {
            json = gson.toJson(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * (不排除不带@Expose的)
     * 集合json序列化
     *
     * @param listObj 集合
     * @return json String
     */
    public static <T> String toJsonArrayWithSerialize(List<T> listObj) {
        String json = "";

        Gson gson = new GsonBuilder()
                .create();
        try {
            json = gson.toJson(listObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * （只解析带@Expose的）
     * 关于Expose注解
     *
     * @see {@link com.google.gson.annotations.Expose}
     * json序列化
     *
     * @param listObj 被序列化的集合对象
     * @return json String
     */
    public static <T> String toJsonArrayWithExpose(List<T> listObj) {
        String json = "";

        // Only fields annotated with @Expose are written, so an element with none becomes {}.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        try {
            json = gson.toJson(listObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Only the first and last characters are checked: "{x}" passes, " {}" with a leading space
     * fails, and "[1}" fails.
     */
    public static boolean isJsonString(String content) {
        return content.startsWith("{") && content.endsWith("}") ||
                content.startsWith("[") && content.endsWith("]");
    }
}
