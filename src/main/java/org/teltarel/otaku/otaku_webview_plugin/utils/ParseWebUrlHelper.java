package org.teltarel.otaku.otaku_webview_plugin.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.teltarel.otaku.utils.GsonUtil;

/**
 * Sniffs the media links of a page: loads it in an off-screen WebView and reports each media link
 * that the page requests, with its request headers; runs the given JS once the page has loaded and,
 * delayMillis later, hands over the page's HTML. One sniff at a time: main thread only.
 */
public class ParseWebUrlHelper {

    public interface OnParseWebUrlListener {
        /** method: the HTTP method of the request that asked for the link. */
        void onFindUrl(String videoUrl, String method, Map<String, List<String>> headers);

        void onError(String errorMsg);

        void onDone(String html);
    }

    /** A page that has not finished loading by then is reported as an error. */
    private static final long TIMEOUT_MILLIS = 30 * 1000;

    /** A media file name: at the end of the path, or with superSniff anywhere in the link. */
    private static final String MEDIA = "\\.(m3u8|mp4|flv|m4v|mkv|mov|webm|avi|mp3|m4a|aac)";

    private static final Pattern IN_LINK = Pattern.compile(MEDIA, Pattern.CASE_INSENSITIVE);

    private static final Pattern AT_PATH_END = Pattern.compile(MEDIA + "$", Pattern.CASE_INSENSITIVE);

    /**
     * The context passed on the first getInstance is kept, and later contexts are ignored.
     */
    private static ParseWebUrlHelper instance;

    private final Context context;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private OnParseWebUrlListener listener;

    /**
     * Posted by startParse and removed when the page finishes, a main-frame error occurs, or
     * destroy runs.
     */
    private final Runnable timeout = () -> listener.onError("Timeout");

    private WebView webView;

    private String ua;

    private int superSniff;

    private String js;

    private int delayMillis;

    private String url;

    private ParseWebUrlHelper(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized: call only on the main thread, as the class requires.
     */
    public static ParseWebUrlHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ParseWebUrlHelper(context);
        }
        return instance;
    }

    /**
     * Settings for the next startParse. superSniff 1 looks for media names anywhere in the link,
     * and an empty ua keeps WebView's own agent.
     */
    public ParseWebUrlHelper init(String ua, int superSniff, String js, int delayMillis) {
        this.ua = ua;
        this.superSniff = superSniff;
        this.js = js;
        this.delayMillis = delayMillis;
        return this;
    }

    public void setOnParseListener(OnParseWebUrlListener listener) {
        this.listener = listener;
    }

    public ParseWebUrlHelper setLoadUrl(String url) {
        this.url = url;
        return this;
    }

    boolean isMedia(String link) {
        // Any value other than 1 checks only the end of the link's path.
        if (superSniff == 1) {
            return IN_LINK.matcher(link).find();
        }
        String path = Uri.parse(link).getPath();
        return path != null && AT_PATH_END.matcher(path).find();
    }

    public void startParse() {
        // Call destroy before starting again: webView then refers only to the newest view.
        WebView view = new WebView(context);
        webView = view;
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        if (!TextUtils.isEmpty(ua)) {
            view.getSettings().setUserAgentString(ua);
        }
        view.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                // Called off the main thread: the link is handed to the listener on it.
                String link = request.getUrl().toString();
                if (isMedia(link)) {
                    Map<String, List<String>> headers = new HashMap<>();
                    for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                        // WebView gives one value per header name, so each is wrapped as a
                        // one-item list to fit the listener's type.
                        headers.put(header.getKey(), Collections.singletonList(header.getValue()));
                    }
                    handler.post(() -> listener.onFindUrl(link, request.getMethod(), headers));
                }
                // Returns WebView's default, so the page still loads every resource itself.
                return super.shouldInterceptRequest(webView, request);
            }

            @Override
            public void onPageFinished(WebView webView, String finishedUrl) {
                handler.removeCallbacks(timeout);
                if (!TextUtils.isEmpty(js)) {
                    // The script runs first, so the HTML read delayMillis later includes what it
                    // changed.
                    view.evaluateJavascript(js, null);
                }
                handler.postDelayed(() -> view.evaluateJavascript("document.documentElement.outerHTML",
                        html -> listener.onDone(GsonUtil.parseJObject(html, String.class))), delayMillis);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame failure ends the sniff. Failing images or scripts are ignored.
                if (request.isForMainFrame()) {
                    // Also drops a pending HTML read, so no onDone follows the error.
                    handler.removeCallbacksAndMessages(null);
                    listener.onError(String.valueOf(error.getDescription()));
                }
            }
        });
        // Armed before loading, so a page that never finishes still ends in onError.
        handler.postDelayed(timeout, TIMEOUT_MILLIS);
        view.loadUrl(url);
    }

    public void destroy() {
        // Drops pending timeout, link and HTML callbacks, so none reaches the listener after
        // destroy.
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }
}
