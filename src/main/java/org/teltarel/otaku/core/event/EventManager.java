/*
 * Singleton that forwards page events to one Android Handler. Each send wraps the page id and
 * payload in a JSONObject and posts it with the event's ordinal as the message code; init must
 * have supplied the handler first.
 */
package org.teltarel.otaku.core.event;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import org.teltarel.otaku.utils.LogUtil;

public class EventManager {

  /**
   * 事件类型
   */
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

  /**
   * Stays null until init runs, so calling sendMessage before init throws NullPointerException.
   */
  private Handler handler = null;
  private static EventManager instance;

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

  public void sendMessage(EventType event, String pageId, Object obj) {
    JSONObject data = new JSONObject();
    try {
      data.put("pageId", pageId);
      data.put("obj", obj);
    } catch (JSONException e) {
      LogUtil.e(e);
    }
    Message msg = Message.obtain();
    // The code is the enum position, e.g. SHOW_TOAST is 12, so reordering or inserting constants
    // changes the codes a receiver sees.
    msg.what = event.ordinal();
    msg.obj = data;
    handler.sendMessage(msg);
  }
}
