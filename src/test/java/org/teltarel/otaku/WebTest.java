/*
 * Tests the app's two WebView method channels under Robolectric, where no page ever really loads.
 * A call comes from Dart through the messenger, and `open` waits until the handler has given a new
 * WebView its client. The test then plays the page by hand: it calls that client's callbacks (page
 * finished, errors, intercepted requests) and answers the JavaScript evaluation with HTML encoded
 * as JSON. A local HttpServer echoes each POST body and keeps the last request's headers in a
 * shared field, so the OkHttp path can be checked end to end. Idling the paused main looper moves
 * the clock forward for delays and timeouts without real waiting.
 */
package org.teltarel.otaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.teltarel.otaku.ui.WebViewActivity;

/** The web channels: Robolectric's WebView loads nothing, so each test plays the page through its clients. */
@Config(shadows = WebTest.TrackedWebView.class)
public class WebTest extends AppTestCase {

    /**
     * Channel names for the X5 and system handlers; most web tests loop over both so each channel
     * is held to the same behaviour.
     */
    private static final String X5 = "connect://flutter/webview";
    private static final String SYSTEM = "otaku_webview_plugin";
    /**
     * The quotes and the ampersand make the HTML survive only if the JSON string the WebView
     * answers is decoded correctly.
     */
    private static final String HTML = "<html><body><p class=\"a\">Hi & \"bye\"</p></body></html>";

    /** ShadowWebView that keeps the last WebView given a client (the X5 WebView's is the system one inside). */
    @Implements(WebView.class)
    public static class TrackedWebView extends ShadowWebView {
        /**
         * Volatile so that the polling in open sees the newest WebView as soon as a client is set.
         */
        static volatile WebView last;
        @RealObject WebView real;

        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            super.setWebViewClient(client);
            // Recorded after super, so when open picks this WebView up its shadow already holds
            // the client that client() returns.
            last = real;
        }
    }

    private WebView view;
    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread; each request overwrites
     * it, so it only ever holds the latest request's headers.
     */
    private volatile Headers posted;

    @After
    public void stopServer() {
        // Stops with no grace period so the port is freed at once; server stays null in tests that
        // never start it.
        if (server != null) server.stop(0);
    }


    /** Calls Dart's way and waits for the page's WebView that the call makes. */
    private Reply open(String channel, String method, Object arguments) {
        // Snapshot taken before the call, so a WebView left over from an earlier request can't end
        // the wait; each call must therefore create a new WebView and set its client, or waitFor
        // never sees a change.
        WebView before = TrackedWebView.last;
        Reply reply = new Reply();
        messenger.invokeFromDart(channel, method, arguments, reply);
        waitFor(() -> TrackedWebView.last != before);
        view = TrackedWebView.last;
        return reply;
    }

    private Reply request(String channel, String method, String url, Map<String, String> headers) {
        // Every request sends the same user agent and post data, and the echo server returns that
        // post data so POST tests can assert on it; the arguments travel as one JSON string, not
        // as a map.
        return open(channel, "webRequest", JSON.toJSONString(args("fullUrl", url, "method", method,
                "userAgent", "OtakuTest", "postData", "q=漫画&p=1", "headers", headers)));
    }

    private WebViewClient client() {
        // Read from the shadow because Robolectric's WebView keeps the client without ever calling
        // it.
        return shadowOf(view).getWebViewClient();
    }

    private static void idle(long millis) {
        // Runs every main-thread task due within the window, so a 30 s timeout takes no real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The page has loaded: after delayMillis the code reads its HTML, which WebView answers as JSON. */
    private void load(String html, long delayMillis) {
        // view.getUrl() is what loadUrl recorded; for a POST it may be null.
        client().onPageFinished(view, view.getUrl());
        idle(delayMillis);
        // Checks that the delay has passed and that the code has asked for the page's HTML; if the
        // read had not been scheduled yet, the last evaluated script would differ.
        assertEquals("document.documentElement.outerHTML", shadowOf(view).getLastEvaluatedJavascript());
        // Gson.toJson wraps the HTML as a JSON string literal, as evaluateJavascript delivers it,
        // e.g. each quote in HTML becomes \"; the code must unescape it for the later equality
        // checks to hold.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(new Gson().toJson(html));
    }

    private static WebResourceRequest resource(String url, String method, boolean mainFrame) {
        // A plain GET or POST with a fixed Referer header and no redirect or gesture; the sniff
        // test expects that Referer to come back in a sniffed link's headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Referer", "http://127.0.0.1/"); }
        };
    }

    private static WebResourceError error(String description) {
        return new WebResourceError() {
            // Only the description reaches the reply text; the code is a fixed host-lookup value.
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return description; }
        };
    }

    /** A page server on 127.0.0.1 that answers each POST with its body. */
    private String startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posted = exchange.getRequestHeaders();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Echoes the raw form body inside a page, so the post data q=...&p=1 comes back as
            // <html><body>q=...&p=1</body></html>.
            byte[] page = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
            // Giving the exact length lets the client read the body to its end and then see the
            // exchange closed.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The "/" context matches every path, so /search is served by the handler above.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/search";
    }

    /** The page's part of a POST: WebView asks its client for the main frame, which goes through OkHttp. */
    private String postMainFrame(String url) throws Exception {
        // For a main-frame POST to the loaded URL the client must return a response; a null here
        // would fail at getData. The body is read whole and decoded as UTF-8.
        WebResourceResponse response = client().shouldInterceptRequest(view, resource(url, "POST", true));
        try (InputStream data = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            data.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    @Test
    public void openWebViewShowsTheTitleAndLoadsTheUrl() {
        // openWebView answers the boolean true, while the other openers answer the string
        // "success".
        assertEquals(true, success(X5, "openWebView", args("url", "http://127.0.0.1/page", "title", "Hello")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the activity is built from it by hand to
        // check what it shows.
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Hello", browser.getSupportActionBar().getTitle());
        // setup() created the activity's WebView and set its client, so TrackedWebView.last is
        // that WebView.
        assertEquals("http://127.0.0.1/page", shadowOf(TrackedWebView.last).getLastLoadedUrl());
        assertTrue(TrackedWebView.last.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void openersStartTheirIntentsAndReply() {
        Reply video = call(X5, "openVideoActivity", args("url", "http://127.0.0.1/v.mp4", "title", "V"));
        // The video activity can't start here, and the error reply uses the method name as its
        // error code.
        assertEquals("openVideoActivity", video.errorCode);
        assertEquals("Can't load video activity", video.errorMessage);

        assertEquals("success", success(X5, "openSystemWebView", args("url", "http://127.0.0.1/")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/", intent.getDataString());
        // Both channels offer these two openers; each must start an intent whose data URI has its
        // own scheme.
        for (String channel : new String[] {X5, SYSTEM}) {
            assertEquals("success", success(channel, "openQQFeedback", null));
            assertEquals("mqqwpa", shadowOf(activity).getNextStartedActivity().getData().getScheme());
            assertEquals("success", success(channel, "openQQGroup", null));
            assertEquals("mqqopensdkapi", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        }
        // With this set, Robolectric refuses intents that no activity resolves, so the opener
        // falls back to answering a message string instead of "success".
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("当前设备未安装QQ客户端", success(SYSTEM, "openQQFeedback", null));
    }

    @Test
    public void openWeChatMiniAppSendsTheRequestThroughTheSdk() {
        assertEquals("success", success(X5, "openWeChatMiniApp", args("appId", "wx0123456789abcdef",
                "userName", "gh_0123456789ab", "path", "pages/index", "miniprogramType", "1")));
        // The SDK logs a signature check failure in the test app; finding that line shows the
        // request reached the SDK's send step.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").toString()
                .contains("sendReq failed for wechat app signature check failed"));
    }

    /** GET loads the url with the caller's headers and user agent; POST goes through OkHttp; both answer the HTML. */
    private void answersThePagesHtmlForGetAndPost(String channel) throws Exception {
        // One extra header is enough to show that caller headers go to loadUrl.
        Reply get = request(channel, "GET", "http://127.0.0.1/a", Collections.singletonMap("X-Test", "1"));
        assertEquals("http://127.0.0.1/a", shadowOf(view).getLastLoadedUrl());
        assertEquals("1", shadowOf(view).getLastAdditionalHttpHeaders().get("X-Test"));
        assertEquals("OtakuTest", view.getSettings().getUserAgentString());
        assertFalse(view.getContext() instanceof Activity); // it outlives a recreated activity
        // The page's HTML is read 1000 ms after the page finishes, and that HTML becomes the GET
        // reply.
        load(HTML, 1000);
        waitFor(() -> get.done);
        assertEquals(HTML, get.value);

        String url = startServer();
        Reply post = request(channel, "POST", url, Collections.emptyMap());
        // postMainFrame performs the OkHttp fetch from the echo server; feeding its HTML back as
        // the page's content makes the reply equal the echoed body.
        load(postMainFrame(url), 1000);
        waitFor(() -> post.done);
        assertEquals("<html><body>q=漫画&p=1</body></html>", post.value);
        // With no caller headers the POST carries these defaults: form content type, no-cache and
        // Keep-Alive 300.
        assertEquals("application/x-www-form-urlencoded", posted.getFirst("Content-Type"));
        assertEquals("no-cache", posted.getFirst("Cache-Control"));
        assertEquals("300", posted.getFirst("Keep-Alive"));
        // The page's own POSTs (in-page ajax, a form to another address) go through the WebView.
        assertEquals(null, client().shouldInterceptRequest(view, resource(url, "POST", false)));
        // Only a main-frame POST to exactly the requested URL is intercepted; adding "?page=2"
        // makes it a different address, so the WebView loads it itself.
        assertEquals(null, client().shouldInterceptRequest(view, resource(url + "?page=2", "POST", true)));
    }

    @Test
    public void x5WebRequestAnswersThePagesHtmlForGetAndPost() throws Exception {
        answersThePagesHtmlForGetAndPost(X5);
    }

    @Test
    public void systemWebRequestAnswersThePagesHtmlForGetAndPost() throws Exception {
        answersThePagesHtmlForGetAndPost(SYSTEM);
    }

    @Test
    public void callerHeadersReplaceTheDefaultsInThePost() throws Exception {
        String url = startServer();
        for (String channel : new String[] {X5, SYSTEM}) {
            // A single caller header replaces the whole default set, so Cache-Control and
            // Keep-Alive disappear; the reply is not awaited, since only the headers sent are
            // checked.
            request(channel, "POST", url, Collections.singletonMap("X-Token", "t1"));
            postMainFrame(url);
            assertEquals("t1", posted.getFirst("X-Token"));
            assertEquals(null, posted.getFirst("Cache-Control"));
            assertEquals(null, posted.getFirst("Keep-Alive"));
        }
    }

    @Test
    public void aMainFrameErrorOrHttp500EndsTheRequestButASubResourceErrorDoesNot() {
        for (String channel : new String[] {X5, SYSTEM}) {
            String url = "http://127.0.0.1/a";
            Reply failed = request(channel, "GET", url, Collections.emptyMap());
            // A sub-resource failure (isForMainFrame false) must be ignored; the 50 ms pause gives
            // a wrong reply time to arrive before the check.
            client().onReceivedError(view, resource(url + "/x.js", "GET", false), error("net::ERR_NAME_NOT_RESOLVED"));
            pass(50);
            assertFalse(failed.done);
            client().onReceivedError(view, resource(url, "GET", true), error("net::ERR_NAME_NOT_RESOLVED"));
            waitFor(() -> failed.done);
            // The reply is "Network Error " followed by the error's description.
            assertEquals("Network Error net::ERR_NAME_NOT_RESOLVED", failed.value);

            Reply http500 = request(channel, "GET", url, Collections.emptyMap());
            // For an HTTP error the reason phrase, not the status number, follows "Network Error".
            client().onReceivedHttpError(view, resource(url, "GET", true), new WebResourceResponse("text/html",
                    "UTF-8", 500, "Internal Server Error", Collections.emptyMap(), null));
            waitFor(() -> http500.done);
            assertEquals("Network Error Internal Server Error", http500.value);

            // A POST whose main frame fails before any URL is committed (getUrl() is null).
            Reply postFailed = request(channel, "POST", url, Collections.emptyMap());
            client().onReceivedError(view, resource(url, "POST", true), error("net::ERR_CONNECTION_REFUSED"));
            waitFor(() -> postFailed.done);
            assertEquals("Network Error net::ERR_CONNECTION_REFUSED", postFailed.value);
        }
    }

    @Test
    public void webRequestTimesOutAfter30sAndStopAjaxDropsIt() {
        for (String channel : new String[] {X5, SYSTEM}) {
            Reply stopped = request(channel, "GET", "http://127.0.0.1/a", Collections.emptyMap());
            // stopAjax drops the pending request without ever replying, so stopped stays
            // unanswered even after the next request's full 30 s.
            call(channel, "stopAjax", null);
            Reply waiting = request(channel, "GET", "http://127.0.0.1/b", Collections.emptyMap());
            // 29 s plus the 1 s below put the timeout at exactly 30 s; the 50 ms pause lets an
            // early reply show up before the check.
            idle(29_000);
            pass(50);
            assertFalse(waiting.done);
            idle(1_000);
            waitFor(() -> waiting.done);
            assertEquals("Timeout", waiting.value);
            assertFalse(stopped.done);
        }
    }

    private Reply sniff(String url, String js) {
        // The sniff runs its js when the page finishes, reads the HTML delayMillis (2000 ms)
        // later, and identifies itself with the ua given.
        return open(SYSTEM, "webSniff", args("url", url, "superSniff", 0, "ua", "Sniffer", "js", js, "delayMillis", 2000));
    }

    @Test
    public void webSniffAnswersTheMediaLinksWithTheirHeadersAndTheHtml() {
        Reply reply = sniff("http://127.0.0.1/play", "play()");
        assertEquals("Sniffer", view.getSettings().getUserAgentString());
        assertFalse(view.getContext() instanceof Activity);
        // A media link is answered with null so the WebView still fetches it, but the link is
        // recorded with its method and headers.
        assertEquals(null, client().shouldInterceptRequest(view, resource("http://127.0.0.1/v/index.m3u8?t=1", "GET", false)));
        // app.js is not a media link, so the resource list stays at one entry.
        client().shouldInterceptRequest(view, resource("http://127.0.0.1/app.js", "GET", false));
        client().onPageFinished(view, "http://127.0.0.1/play");
        assertEquals("play()", shadowOf(view).getLastEvaluatedJavascript());
        // After 2000 ms the HTML is requested, and the reply is sent one further second after the
        // HTML arrives.
        idle(2000);
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(new Gson().toJson(HTML));
        idle(1000);
        waitFor(() -> reply.done);
        JSONObject json = JSON.parseObject((String) reply.value);
        assertEquals(HTML, json.getString("html"));
        assertEquals(1, json.getJSONArray("resource").size());
        JSONObject link = json.getJSONArray("resource").getJSONObject(0);
        assertEquals("http://127.0.0.1/v/index.m3u8?t=1", link.getString("link"));
        assertEquals("GET", link.getString("method"));
        // Header values come back as arrays of strings.
        assertEquals("[\"http://127.0.0.1/\"]", link.getJSONObject("headers").getString("Referer"));
    }

    @Test
    public void webSniffAnswersTheTimeoutWhenThePageNeverFinishes() {
        Reply reply = sniff("http://127.0.0.1/slow", "");
        // The page never finishes, so after 30 s the reply is a JSON object with a message and an
        // empty resource list.
        idle(30_000);
        waitFor(() -> reply.done);
        assertEquals("{\"msg\":\"嗅探超时\",\"resource\":[]}", reply.value);
    }

    @Test
    public void onlyOneSniffRunsAtATime() {
        Reply first = sniff("http://127.0.0.1/one", "");
        WebView firstView = view;
        // The first sniff's HTML is delivered but the extra second before its reply is never
        // idled, so first stays unanswered.
        load(HTML, 2000);
        // Starting a second sniff destroys the first sniff's WebView, and the first reply is never
        // sent.
        Reply second = sniff("http://127.0.0.1/two", "");
        assertTrue(shadowOf(firstView).wasDestroyCalled());
        load("<html>two</html>", 2000);
        idle(1000);
        waitFor(() -> second.done);
        assertEquals("<html>two</html>", JSON.parseObject((String) second.value).getString("html"));
        assertFalse(first.done);
    }
}
