/*
 * Keeps one RxJava subscription per timer key, so a page's timeouts and intervals can be replaced,
 * cancelled one by one, or cancelled for the whole page. start disposes any earlier timer under
 * the key before subscribing, and each tick calls JsPageManager.callback(key). The map is
 * concurrent because ticks remove one-shot timers on the scheduler's thread while other threads
 * add and delete.
 */
package org.teltarel.otaku.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.teltarel.otaku.core.bridge.JsPageManager;

/**
 * Timers of the mini-app pages, by key. A timer that fires runs JsPageManager.callback(key) on
 * the engine's thread, Schedulers.single().
 */
public class TimerManager {

    private static TimerManager instance;

    private final Map<String, Timer> timers = new ConcurrentHashMap<>();

    public static TimerManager getInstance() {
        if (instance == null) {
            synchronized (TimerManager.class) {
                if (instance == null) {
                    instance = new TimerManager();
                }
            }
        }
        return instance;
    }

    /** json names the page that set the timer ("pageId"). */
    public void setTimeout(String key, String json, int delay) {
        start(key, json, Observable.timer(delay, TimeUnit.MILLISECONDS, Schedulers.single()), true);
    }

    public void setInterval(String key, String json, int delay) {
        // First tick after delay, then every delay: 500 fires at 500, 1000, 1500 ms and on until
        // disposed.
        start(key, json, Observable.interval(delay, delay, TimeUnit.MILLISECONDS, Schedulers.single()), false);
    }

    private void start(String key, String json, Observable<Long> ticks, boolean once) {
        // Reusing a key replaces the timer; the old one is disposed and cannot fire again.
        delTimer(key);
        JSONObject data = JSON.parseObject(json);
        // A null json or one without pageId leaves pageId null, and delTimerByPageId never matches
        // such a timer.
        String pageId = data == null ? null : data.getString("pageId");
        Disposable disposable = ticks.subscribe(tick -> {
            // Removed before the callback, so a timer the callback sets under the same key stays
            // in the map.
            if (once) {
                timers.remove(key);
            }
            JsPageManager.getInstance().callback(key);
        }, LogUtil::e);
        timers.put(key, new Timer(pageId, disposable));
    }

    public void delTimer(String key) {
        Timer timer = timers.remove(key);
        if (timer != null) {
            timer.disposable.dispose();
        }
    }

    public void delTimerByPageId(String pageId) {
        Iterator<Timer> iterator = timers.values().iterator();
        while (iterator.hasNext()) {
            Timer timer = iterator.next();
            // pageId must not be null; timers with a null pageId are skipped.
            if (pageId.equals(timer.pageId)) {
                timer.disposable.dispose();
                iterator.remove();
            }
        }
    }

    /**
     * Pairs the page that set a timer with its subscription.
     */
    private static class Timer {
        final String pageId;
        final Disposable disposable;

        Timer(String pageId, Disposable disposable) {
            this.pageId = pageId;
            this.disposable = disposable;
        }
    }
}
