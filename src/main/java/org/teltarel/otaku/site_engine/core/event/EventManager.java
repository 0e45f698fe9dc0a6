/*
 * Posts app events onto a single Android Handler. The lazily created singleton has init store the
 * Handler. sendMessage packs a page id and payload into a JSON object and sends it as a Message
 * whose what field is the event's enum ordinal. init must run before sendMessage, which posts
 * through the stored handler.
 */
package org.teltarel.otaku.site_engine.core.event;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

public class EventManager {
    private static EventManager instance;
    private Handler handler = null;

    public static EventManager getInstance() {
        if (instance == null) {
            synchronized (EventManager.class) {
                if (instance == null) {
                    instance = new EventManager();
                }
            }
        }

        return instance;
    }

    private EventManager() {
    }

    public void init(Handler handler) {
        this.handler = handler;
    }

    public void sendMessage(EventType eventType, String pageId, Object obj) {
        JSONObject data = new JSONObject();

        try {
            data.put("pageId", pageId);
            data.put("obj", obj);
        } catch (JSONException e) {
            Log.e("SITE_ENGINE", Objects.requireNonNull(e.getMessage()));
        }

        Message msg = Message.obtain();
        // Receivers turn what back into an EventType with values()[what], so reordering or
        // inserting constants changes which event a sent number means.
        msg.what = eventType.ordinal();
        msg.obj = data;

        handler.sendMessage(msg);
    }

    public enum EventType {
        SOCKET,
        REFRESH,
        NAVIGATION_BAR_TITLE,
        NAVIGATION_TO,
        NAVIGATION_BAR_COLOR,
        BACKGROUND_COLOR,
        START_PULL_DOWN_REFRESH,
        STOP_PULL_DOWN_REFRESH,
        START_LOAD_MORE,
        STOP_LOAD_MORE,
        SHOW_LOADING,
        HIDE_LOADING,
        SHOW_TOAST,
        DEBUG_LOG,
    }
}
