/*
 * Turns any value handed to it into a small JSON record and posts it as a DEBUG_LOG event under
 * the "___SITE___" key. Records from log carry a "log" field and type 1, and are also written to
 * the debug log. Records from error carry an "error" field and type 0, and are only posted. One
 * lazily created instance is shared through getInstance.
 */
package org.teltarel.otaku.core.bridge;

import com.alibaba.fastjson.JSONObject;

import org.teltarel.otaku.core.event.EventManager;
import org.teltarel.otaku.utils.LogUtil;

public class JsConsole {

    private static JsConsole instance;

    public void log(Object object) {
        JSONObject jsonObject = new JSONObject();
        // A null argument is sent as the text "null" rather than being dropped.
        String log = object == null ? "null" : object.toString();
        jsonObject.put("log", log);
        jsonObject.put("type", 1);// log
        LogUtil.d(jsonObject.toJSONString());
        EventManager.getInstance().sendMessage(EventManager.EventType.DEBUG_LOG, "___SITE___", jsonObject.toJSONString());
    }

    public void error(Object object) {
        JSONObject jsonObject = new JSONObject();
        // Same null handling as log.
        String log = object == null ? "null" : object.toString();
        jsonObject.put("error", log);
        jsonObject.put("type", 0);// error
        EventManager.getInstance().sendMessage(EventManager.EventType.DEBUG_LOG, "___SITE___", jsonObject.toJSONString());
    }


    public static JsConsole getInstance() {
        if (instance == null) {
            synchronized (JsConsole.class) {
                if (instance == null) {
                    instance = new JsConsole();
                }
            }
        }
        return instance;
    }

}
