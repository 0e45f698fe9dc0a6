/*
 * Loads a request in an off-screen WebView and emits the rendered page HTML, read back through
 * JavaScript, as a single string from an Observable. All WebView work is posted to the main
 * looper. After the page finishes, a reader polls document.documentElement.outerHTML once a second
 * until it gets a non-empty result. Error callbacks emit a "Network Error" string instead, and a
 * 30-second timer emits whatever the shared Web holder contains, initially "Timeout". The hasSent
 * flag, shared by the reader and the error callbacks, keeps them from emitting twice, while a
 * main-frame POST is served by OkHttp through request interception.
 */
package org.teltarel.otaku.net;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import io.reactivex.Observable;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.text.StringEscapeUtils;

import org.teltarel.otaku.MyApplication;
import org.teltarel.otaku.bean.RequestData;

public class WebViewRequest {

    private static WebViewRequest instance;

    /**
     * Lazily creates the shared instance, taking the class lock only while none exists yet.
     */
    public static WebViewRequest getInstance() {
        if (instance == null) {
            synchronized (WebViewRequest.class) {
                if(instance == null) {
                    instance = new WebViewRequest();
                }
            }
        }
        return instance;
    }

    /**
     * Work starts on subscription; the stream yields page HTML, "Timeout", or a "Network Error"
     * message, then completes.
     */
    public Observable<String> getAjaxString(RequestData data) {
        return Observable.create((emitter) -> {
            // Starts with "Timeout" so a timeout before any successful read emits that text.
            Web web = new Web("Timeout");
            // WebView must be created and driven on the main thread, so its setup, polling and
            // timeout are all posted to this handler.
            Handler handler = new Handler(Looper.getMainLooper());
            // A one-element array lets the lambdas and callbacks set the flag; it records that the
            // reader or an error callback has already emitted.
            boolean[] hasSent = new boolean[1];
            handler.post(() -> {
                WebView webView = new WebView(MyApplication.getInstance());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setUserAgentString(data.getUserAgent());
                webView.getSettings().setDomStorageEnabled(true);
                // Caching is off, so each call fetches the page afresh.
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setBlockNetworkImage(false);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Lets an HTTPS page load HTTP sub-resources; the setting is only applied from
                    // Lollipop on.
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }
                CookieManager.getInstance();
                String url = data.getFullUrl();

                // Reads the page HTML via JS, retrying every second until it is available
                Runnable readHtml = new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(web.js, s -> {
                            if (!TextUtils.isEmpty(s)) {
                                // The callback value is a JSON string literal, so the outer quotes
                                // are cut and escapes undone, e.g. "<p>\"hi\"</p>" becomes
                                // <p>"hi"</p>.
                                web.content = StringEscapeUtils.unescapeJson(s.substring(1, s.length() - 1));
                                // The content is stored even when something else already emitted,
                                // so the timeout still sees the latest HTML.
                                if (!hasSent[0]) {
                                    emitter.onNext(web.content);
                                    emitter.onComplete();
                                    hasSent[0] = true;
                                }
                                webView.destroy();
                                // Cancels any repost of this reader that is still pending.
                                handler.removeCallbacks(this);
                            } else {
                                // An empty result reschedules the reader one second later; polling
                                // stops only on success or when the timeout removes it.
                                handler.postDelayed(this, 1000);
                            }
                        });
                    }
                };
                // Timeout after 30 seconds: emit whatever content is available
                handler.postDelayed(() -> {
                    // Checks disposal rather than hasSent[0], so after a successful emit it may
                    // still call onNext on a completed emitter; web.content then holds the last
                    // HTML or "Timeout".
                    if(!emitter.isDisposed()) {
                        // Stops the poller before emitting so it cannot run after the stream ends.
                        handler.removeCallbacks(readHtml);
                        emitter.onNext(web.content);
                        emitter.onComplete();
                        webView.destroy();
                    }
                }, 30 * 1000);

                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Extract the elements with JS shortly after the page has loaded
                        handler.postDelayed(readHtml, 1000);
                    }

                    @Override
                    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(webView, request, error);
                        // Only a main-frame failure for the requested URL (or before any URL is
                        // committed) ends the stream; sub-resource errors are ignored.
                        if(request.isForMainFrame() && (webView.getUrl() == null || webView.getUrl().equals(data.getFullUrl())) && !hasSent[0]) {
                            // The message is the error description prefixed with "Network Error ".
                            emitter.onNext("Network Error " + error.getDescription());
                            emitter.onComplete();
                            hasSent[0] = true;
                        }
                    }

                    @Override
                    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response) {
                        super.onReceivedHttpError(webView, request, response);
                        // Only status 500 on the requested page ends the stream early; other HTTP
                        // errors let the page load and be read as normal HTML.
                        if(response.getStatusCode() == 500 && (webView.getUrl() == null || webView.getUrl().equals(data.getFullUrl())) && !hasSent[0]) {
                            emitter.onNext("Network Error " + response.getReasonPhrase());
                            emitter.onComplete();
                            hasSent[0] = true;
                        }
                    }

                    @Override
                    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                        // Any certificate error cancels the load rather than proceeding.
                        sslErrorHandler.cancel();
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                        // Handle the POST of the request itself (the main frame at url) using the
                        // OkHttp client; the page's own POSTs go through the WebView.
                        if(null != request && null != request.getUrl() && request.getMethod().equalsIgnoreCase("post")
                                && request.isForMainFrame() && url.equals(request.getUrl().toString())) {
                            // Form encoding is used unless the request data names its own content
                            // type.
                            MediaType defaultMediaType = MediaType.get("application/x-www-form-urlencoded");
                            MediaType mediaType = TextUtils.isEmpty(data.getContentType()) ? defaultMediaType : MediaType.get(data.getContentType());
                            OkHttpClient okHttpClient = HttpRequest.getClientBuilder().build();
                            RequestBody body = RequestBody.create(data.getPostData(), mediaType);
                            Headers defaultHeaders = Headers.of("Keep-Alive", "300", "Connection", "Keep-Alive", "Cache-Control", "no-cache");
                            // Headers from the request data replace the defaults entirely rather
                            // than being merged with them.
                            Headers headers = data.getHeaders().size() > 0 ? Headers.of(data.getHeaders()) : defaultHeaders;
                            Request req = new Request.Builder()
                                    .url(url)
                                    .post(body)
                                    .headers(headers)
                                    .build();
                            WebResourceResponse response;
                            try {
                                // The call blocks until the server responds.
                                Response resp = okHttpClient.newCall(req).execute();
                                // The body is always labelled text/html and decoded with the
                                // request's own encoding, whatever the server sends.
                                response = new WebResourceResponse("text/html", data.getEncode(), resp.body().byteStream());
                            }catch (Exception e) {
                                // Any failure, including a network error, yields a response with
                                // no body stream instead of throwing.
                                response = new WebResourceResponse("text/html", data.getEncode(), null);
                            }
                            return response;
                        }
                        // Other requests load through the WebView as usual.
                        return super.shouldInterceptRequest(webView, request);
                    }

                });
                webView.setWebChromeClient(new WebChromeClient(){
                    @Override
                    public void onReceivedTitle(WebView webView, String s) {
                        super.onReceivedTitle(webView, s);
                        // Below Android M the request-based error callbacks above are not
                        // delivered, so error pages are spotted by their title: a title containing
                        // 404, 500, Error or either listed phrase ends the stream.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && (s.contains("404") || s.contains("500") || s.contains("Error") || s.contains("找不到网页") || s.contains("网页无法打开")) && !hasSent[0]) {
                            emitter.onNext("Network Error");
                            emitter.onComplete();
                            hasSent[0] = true;
                        }
                    }
                });
                // The method is matched case-insensitively, and anything other than POST loads as
                // a GET with the request headers.
                switch (data.getMethod().toUpperCase()){
                    case "POST":
                        // postUrl sends no custom headers; this main-frame POST is instead served
                        // by the interception above, with the request's own headers.
                        webView.postUrl(url, data.getPostData());
                        break;
                    case "GET":
                    default:
                        webView.loadUrl(url, data.getHeaders());
                        break;
                }
            });

        });
    }

    /**
     * Mutable holder shared by the reader and the timeout: js is the expression evaluated and
     * content the last HTML read.
     */
    class Web {
        /**
         * Evaluating this expression returns the whole document's HTML.
         */
        String js = "document.documentElement.outerHTML";
        String content;

        Web(String content) {
            this.content = content;
        }
    }

}
