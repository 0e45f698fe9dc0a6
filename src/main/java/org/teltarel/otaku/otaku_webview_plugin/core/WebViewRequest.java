/*
 * Loads a page in an off-screen WebView and returns its rendered HTML as an Observable of one
 * string. On subscription the WebView is built on the main thread, configured from RequestData and
 * loaded by GET or POST. Each onPageFinished schedules readHtml, which polls the page's outerHTML
 * until it is non-empty. The shared hasSent flag lets the first of readHtml, the error callbacks
 * or the title check emit, and a 30-second timer emits whatever content is held. Failures are
 * emitted as "Network Error ..." strings, not through onError.
 */
package org.teltarel.otaku.otaku_webview_plugin.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.lang.ref.WeakReference;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.teltarel.otaku.bean.RequestData;
import org.teltarel.otaku.net.HttpRequest;

public class WebViewRequest {
    private static WebViewRequest instance;
    /**
     * Weak reference to the application context, used to build each WebView.
     */
    WeakReference<Context> context;

    /**
     * The first caller's application context is kept for the life of the process; later contexts
     * are ignored.
     */
    public static WebViewRequest getInstance(Context context) {
        if (instance == null) {
            synchronized (WebViewRequest.class) {
                if (instance == null) {
                    instance = new WebViewRequest(context);
                }
            }
        }
        return instance;
    }

    private WebViewRequest(Context context) {
        this.context = new WeakReference<>(context.getApplicationContext());
    }

    public Observable<String> getAjaxString(RequestData data) {
        return Observable.create((ObservableEmitter<String> emitter) -> {
            // Content starts as "Timeout", which the timer emits when the HTML was never read.
            Web web = new Web("Timeout");
            // WebView must be created and driven on the UI thread, so all work goes through this
            // main-looper handler, which also runs the polling and the timer.
            Handler handler = new Handler(Looper.getMainLooper());
            // A one-element array lets the lambdas and anonymous callbacks flip the same flag; the
            // first path to emit sets it and the others skip.
            boolean[] hasSent = new boolean[]{false};
            handler.post(() -> {
                WebView view = new WebView(context.get());
                view.getSettings().setJavaScriptEnabled(true);
                //设置UA
                view.getSettings().setUserAgentString(data.getUserAgent());
                view.getSettings().setDomStorageEnabled(true);// 开启 DOM storage API 功能
                view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 设置 缓存模式
                view.getSettings().setBlockNetworkImage(false);//允许显示网络图片
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Lets an https page load http subresources; the setting exists only from API
                    // 21.
                    view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }
                // The returned instance is unused; the call only makes sure the cookie manager
                // exists before loading.
                CookieManager.getInstance();
                // 访问url的方法类型
                String fullUrl = data.getFullUrl();
                String method = data.getMethod();
                Runnable readHtml = new Runnable() {
                    @Override
                    public void run() {
                        // evaluateJavascript delivers the value JSON-encoded. A returned quoted
                        // literal such as "<p>a\nb</p>" therefore loses its first and last
                        // character (the quotes), then unescapeJson turns \n into a real newline.
                        view.evaluateJavascript(web.js, r -> {
                            if (!TextUtils.isEmpty(r)) {
                                web.content = StringEscapeUtils.unescapeJson(r.substring(1, r.length() - 1));
                                // Content is refreshed on every successful read, but emitted only
                                // once; later reads still destroy the view.
                                if (!hasSent[0]) {
                                    emitter.onNext(web.content);
                                    emitter.onComplete();//完成
                                    hasSent[0] = true;
                                }
                                view.destroy();
                                handler.removeCallbacks(this);
                            } else {
                                // An empty result retries after 1000 ms until HTML arrives or the
                                // timer removes this callback.
                                handler.postDelayed(this, 1000);
                            }
                        });
                    }
                };
                // After onComplete the RxJava 2 create emitter reports itself disposed. This
                // branch therefore runs only when nothing completed within 30000 ms and the
                // subscriber is still attached, emitting "Timeout" unless HTML was read.
                handler.postDelayed(() -> {
                    if (!emitter.isDisposed()) {
                        handler.removeCallbacks(readHtml);
                        emitter.onNext(web.content);
                        emitter.onComplete();//完成
                        view.destroy();
                    }
                }, 30 * 1000);
                // 监听加载变化结果，拿到响应的源码
                view.setWebViewClient(new WebViewClient() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        // Only the main-frame POST to fullUrl (the request itself) is replayed
                        // through OkHttp, with the request's post data; the page's own POSTs go
                        // through the WebView.
                        if (request != null && request.getUrl() != null && request.getMethod().equalsIgnoreCase("post")
                                && request.isForMainFrame() && fullUrl.equals(request.getUrl().toString())) {
                            // Form encoding is the default unless RequestData supplies its own
                            // content type.
                            MediaType contentType = MediaType.get("application/x-www-form-urlencoded");
                            if (!TextUtils.isEmpty(data.getContentType())) {
                                contentType = MediaType.get(data.getContentType());
                            }
                            OkHttpClient client = HttpRequest.getClientBuilder().build();
                            RequestBody body = RequestBody.create(data.getPostData(), contentType);
                            // The caller's headers replace these defaults wholesale when there is
                            // at least one; the two sets are not merged.
                            Headers headers = Headers.of("Keep-Alive", "300",
                                    "Connection", "Keep-Alive",
                                    "Cache-Control", "no-cache");
                            if(data.getHeaders().size()>0){
                                headers=Headers.of(data.getHeaders());
                            }
                            Request postRequest = new Request.Builder().url(fullUrl)
                                    .post(body)
                                    .headers(headers)
                                    .build();
                            WebResourceResponse response;
                            try {
                                Response resp = client.newCall(postRequest).execute();
                                // The body is streamed as text/html in the RequestData encoding
                                // whatever type the server sent. On any exception the response has
                                // a null stream.
                                response = new WebResourceResponse("text/html", data.getEncode(), resp.body().byteStream());
                            } catch (Exception e) {
                                response = new WebResourceResponse("text/html", data.getEncode(), null);
                            }
                            return response;
                        }
                        return super.shouldInterceptRequest(view, request);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Each page finish schedules another read one second later, giving scripts
                        // time to change the DOM.
                        handler.postDelayed(readHtml, 1000);
                    }

                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        // Only a main-frame error on the requested URL (or before any URL is
                        // committed) ends the request early.
                        if (request.isForMainFrame() && (view.getUrl() == null || view.getUrl().equals(data.getFullUrl()))) {
                            if (!hasSent[0]) {
                                emitter.onNext("Network Error " + error.getDescription());
                                emitter.onComplete();
                                hasSent[0] = true;
                            }
                        }
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        super.onReceivedHttpError(view, request, errorResponse);
                        // Only status 500 ends the request; other HTTP errors let the load and the
                        // HTML read continue.
                        if (errorResponse.getStatusCode() == 500 && (view.getUrl() == null || view.getUrl().equals(data.getFullUrl()))) {
                            if (!hasSent[0]) {
                                emitter.onNext("Network Error " + errorResponse.getReasonPhrase());
                                emitter.onComplete();
                                hasSent[0] = true;
                            }
                        }
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        handler.cancel(); //证书错误时停止加载页面内容
                    }
                });
                view.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);

                        // Below API 23 the request-based onReceivedError override above is not
                        // called, so errors are detected by matching text in the page title.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                                (title.contains("404") || title.contains("500") || title.contains("Error") || title.contains("找不到网页") || title.contains("网页无法打开"))) {
                            if (!hasSent[0]) {
                                emitter.onNext("Network Error");
                                emitter.onComplete();
                                hasSent[0] = true;
                            }
                        }
                    }
                });
                // Only POST (in any case) uses postUrl, which sends postData but not the
                // RequestData headers. Every other method loads as GET with those headers.
                switch (method.toUpperCase()) {
                    case "POST":
                        view.postUrl(fullUrl, data.getPostData());
                        break;
                    case "GET":
                    default:
                        view.loadUrl(fullUrl, data.getHeaders());
                        break;
                }
            });
        });
    }

    /**
     * Mutable holder shared by readHtml and the timer: the script to evaluate and the latest
     * content read.
     */
    class Web {
        String js = "document.documentElement.outerHTML";
        String content;

        Web(String content) {
            this.content = content;
        }
    }

}
