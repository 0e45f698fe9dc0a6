/*
 * Sniffs resource URLs from a page with ParseWebUrlHelper and returns the result as one JSON
 * string. On subscription the helper is created on the main thread, and every URL it reports is
 * added to a list as a link/method/headers map. onDone waits half of delayMillis, then emits the
 * page HTML plus that list, while onError emits a fixed message with an empty resource list. The
 * helper field is shared across calls, so starting a new sniff destroys the previous helper;
 * hasSent limits each call to one emission.
 */
package org.teltarel.otaku.otaku_webview_plugin.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.teltarel.otaku.utils.GsonUtil;
import org.teltarel.otaku.otaku_webview_plugin.utils.ParseWebUrlHelper;

public class WebViewSniff {
    private static WebViewSniff instance;
    /**
     * Helper of the latest sniff, replaced on every call.
     */
    ParseWebUrlHelper helper;
    WeakReference<Context> context;

    /**
     * The first caller's application context is kept for the life of the process; later contexts
     * are ignored.
     */
    public static WebViewSniff getInstance(Context context) {
        if (instance == null) {
            synchronized (WebViewSniff.class) {
                if (instance == null) {
                    instance = new WebViewSniff(context);
                }
            }
        }
        return instance;
    }

    private WebViewSniff(Context context) {
        this.context = new WeakReference<>(context.getApplicationContext());
    }

    public Observable<String> sniff(String url, int superSniff, String ua, String js, int delayMillis) {
        return Observable.create((ObservableEmitter<String> emitter) -> {
            final List<Map<String, Object>> list = new ArrayList<>();
            Handler handler = new Handler(Looper.getMainLooper());
            boolean[] hasSent = new boolean[]{false};
            handler.post(() -> {
                // Destroys the helper from an earlier sniff before creating a new one.
                if (helper != null) {
                    helper.destroy();
                    helper = null;
                }
                helper = ParseWebUrlHelper.getInstance(context.get())
                        .init(ua, superSniff, js, delayMillis);
                helper.setOnParseListener(new ParseWebUrlHelper.OnParseWebUrlListener() {
                    @Override
                    public void onFindUrl(String videoUrl, String method, Map<String, List<String>> headers) {
                        Map<String, Object> item = new HashMap<>();
                        item.put("link", videoUrl);
                        item.put("method", method);
                        item.put("headers", headers);
                        list.add(item);
                    }

                    @Override
                    public void onError(String error) {
                        // Posted to the main handler so hasSent and helper are touched on the same
                        // thread as onDone. The resource list is empty here even if URLs were
                        // already found.
                        handler.post(() -> {
                            if (!hasSent[0]) {
                                helper.destroy();
                                emitter.onNext("{\"msg\":\"嗅探超时\",\"resource\":[]}");
                                hasSent[0] = true;
                            }
                        });
                    }

                    @Override
                    public void onDone(String html) {
                        // The delay is delayMillis / 2, e.g. 4000 gives 2000 ms, so URLs reported
                        // within that window still reach the list. The disposed check skips
                        // emission after stopAjax or a newer sniff.
                        handler.postDelayed(() -> {
                            if (!hasSent[0] && !emitter.isDisposed()) {
                                helper.destroy();
                                // LinkedHashMap keeps "html" ahead of "resource" in the serialized
                                // JSON.
                                Map<String, Object> result = new LinkedHashMap<>();
                                result.put("html", html);
                                result.put("resource", list);
                                emitter.onNext(GsonUtil.toJsonWithSerialize(result));
                                hasSent[0] = true;
                            }
                        }, delayMillis / 2);
                    }
                });
                helper.setLoadUrl(url).startParse();
            });
        });
    }
}
