/*
 * Tests the mini-app JavaScript engine through MiniAppPlugin's channel. Each test creates an
 * engine, attaches a page script that assigns `page`, then calls lifecycle methods and page events
 * from Dart. Results are read back from the events sent to Dart on the miniapp basic channel: each
 * is parsed from JSON and picked by its EventType ordinal. console.log arrives as DEBUG_LOG
 * events, and logs() pulls out their texts, so most checks compare the order of logs. Other checks
 * look at SharedPreferences, a local echo HTTP server and JsEngineManager's registry.
 */
package org.teltarel.otaku.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.teltarel.otaku.AppTestCase;
import org.teltarel.otaku.core.JsEngineManager;
import org.teltarel.otaku.core.event.EventManager.EventType;

/** The mini-app engine through MiniAppPlugin, as the app registers it. */
public class MiniAppTest extends AppTestCase {

    private static final String JS = MiniAppPlugin.CHANNEL;


    /** Creates engine id and attaches a page whose script is the definition given. */
    private void page(String id, String pageId, String definition) {
        assertEquals("success", success(JS, "create", args("id", id)));
        // The definition is wrapped as "page = ...;", so it must be a JavaScript object
        // expression.
        assertEquals("success", success(JS, "attachPage", args("pageId", pageId, "script", "page = " + definition + ";")));
    }

    private void event(String pageId, String event, String data) {
        assertEquals("success", success(JS, "event", args("pageId", pageId, "event", event, "data", data)));
    }

    /** The events sent to Dart on the mini-app channel, of the type given, in order. */
    private List<JSONObject> events(EventType type) {
        List<JSONObject> events = new ArrayList<>();
        // sent presumably lists every message sent so far, in order, so a later call sees the
        // earlier events again.
        for (Message message : sent("connect://flutter/miniapp/basic")) {
            JSONObject event = JSON.parseObject((String) message.arguments);
            // The type field is the EventType ordinal, so the enum order must match what the
            // engine sends.
            if (event.getIntValue("type") == type.ordinal()) {
                events.add(event);
            }
        }
        return events;
    }

    /** The console.log texts so far. */
    private List<String> logs() {
        List<String> logs = new ArrayList<>();
        for (JSONObject event : events(EventType.DEBUG_LOG)) {
            // A DEBUG_LOG message is itself a JSON string and is parsed a second time for its log
            // field.
            String log = JSON.parseObject(event.getString("message")).getString("log");
            // The engine's own messages, with either fixed prefix, are dropped so the list holds
            // only the page's console.log texts.
            if (log != null && !log.startsWith("JsEngine") && !log.startsWith("执行")) {
                logs.add(log);
            }
        }
        return logs;
    }

    @Test
    public void createAndDestroyAnEngine() {
        // The line comment must end at its newline and not swallow the rest of the script, and
        // setTimeout must already exist as a global function in a new engine.
        page("engine", "engine-page", "{ // a comment ends at its line's end\n onLoad: function () { console.log(typeof setTimeout); }}");
        assertEquals("success", success(JS, "onLoad", args("pageId", "engine-page", "args", "{}")));
        assertEquals(Arrays.asList("function"), logs());
        assertEquals("success", success(JS, "destroy", args("id", "engine")));
        // Destroying the engine removes it from the manager's registry.
        assertNull(JsEngineManager.getInstance().getEngineById("engine"));
    }

    @Test
    public void aPageLifeRunsThePageOwnFunctions() {
        page("life", "life-page", "{data: {}, onLoad: function (args) { console.log('load ' + args.from); },"
                + " onReady: function () { console.log('ready'); },"
                + " onPullDownRefresh: function () { console.log('refresh'); },"
                + " onLoadMore: function () { console.log('more'); },"
                + " onUnload: function () { console.log('unload'); }}");
        success(JS, "onLoad", args("pageId", "life-page", "args", "{\"from\":\"home\"}"));
        // initComplete runs the page's onReady.
        success(JS, "initComplete", args("pageId", "life-page"));
        success(JS, "onPullDownRefresh", args("pageId", "life-page"));
        success(JS, "onLoadMore", args("pageId", "life-page"));
        success(JS, "onUnload", args("pageId", "life-page"));
        assertEquals(Arrays.asList("load home", "ready", "refresh", "more", "unload"), logs());
        // After onUnload the engine no longer knows the page, so getPage yields undefined.
        assertTrue(JsEngineManager.getInstance().createOrGet("life").executeScript("getPage('life-page')")
                .toString().equals("undefined"));
    }

    @Test
    public void emptyArgumentsAreRefused() {
        // Each empty argument is refused with a message naming it, even though no page "p" was
        // ever attached.
        assertEquals("pageId is empty", call(JS, "attachPage", args("pageId", "", "script", "x")).errorMessage);
        assertEquals("script is empty", call(JS, "attachPage", args("pageId", "p", "script", "")).errorMessage);
        assertEquals("args is empty", call(JS, "onLoad", args("pageId", "p", "args", "")).errorMessage);
        assertEquals("componentId is empty", call(JS, "handleExpression", args("pageId", "p", "id", "",
                "type", "text", "key", "k", "watch", true, "expression", "1")).errorMessage);
    }

    @Test
    public void expressionsAreWatchedUntilRemoved() {
        page("exp", "exp-page", "{data: {count: 1, items: [1, 2, 3], other: 0},"
                + " add: function (d) { this.setData({count: this.data.count + d.n}); },"
                + " touch: function () { this.setData({other: 9}); }}");
        // With watch true the component is kept for refreshes; its first value is computed now,
        // 'count ' + 1.
        assertEquals("count 1", success(JS, "handleExpression", args("pageId", "exp-page", "id", "title",
                "type", "text", "key", "text", "watch", true, "expression", "'count ' + count")));
        // handleRepeat answers the length of the list as the string "3".
        assertEquals("3", success(JS, "handleRepeat", args("pageId", "exp-page", "id", "list",
                "type", "repeat", "key", "items", "watch", false, "expression", "items")));

        // touch changes only `other`, which no watched expression reads, so it brings no refresh;
        // add takes count from 1 to 3 and brings the one REFRESH.
        event("exp-page", "touch", "{}");
        event("exp-page", "add", "{\"n\":2}");
        waitFor(() -> events(EventType.REFRESH).size() == 1);
        JSONObject refresh = events(EventType.REFRESH).get(0);
        assertEquals("exp-page", refresh.getString("pageId"));
        // The REFRESH message is a JSON array of the changed components with their new values.
        assertEquals("count 3", JSON.parseArray(refresh.getString("message")).getJSONObject(0).getString("value"));

        assertEquals("success", success(JS, "removeObserver", args("pageId", "exp-page", "ids", Arrays.asList("title"))));
        // count now becomes 5, but with the observer removed no second REFRESH follows; the 100 ms
        // pause gives one time to arrive.
        event("exp-page", "add", "{\"n\":2}");
        pass(100);
        assertEquals(1, events(EventType.REFRESH).size());
    }

    @Test
    public void ccCallsBecomeEvents() {
        // Each this.cc call is turned into its own event type carrying its argument.
        page("cc", "cc-page", "{show: function () { var cc = this.cc; console.log('log'); console.error('bad');"
                + " cc.setNavigationBarTitle({title: 'T'}); cc.setNavigationBarColor({backgroundColor: '#111'});"
                + " cc.setBackgroundColor({backgroundColor: '#222'}); cc.navigateTo({url: 'next', query: {id: 3}});"
                + " cc.startPullDownRefresh(); cc.stopPullDownRefresh(1); cc.startLoadMore(); cc.stopLoadMore(2);"
                + " cc.showLoading({title: 'L'}); cc.hideLoading(); cc.showToast({title: 'hi', type: 1}); }}");
        event("cc-page", "show", "{}");
        // The toast is the last call, so waiting for it also covers the earlier events.
        waitFor(() -> events(EventType.SHOW_TOAST).size() == 1);
        assertEquals("T", events(EventType.NAVIGATION_BAR_TITLE).get(0).getString("message"));
        assertEquals("#111", events(EventType.NAVIGATION_BAR_COLOR).get(0).getString("message"));
        assertEquals("#222", events(EventType.BACKGROUND_COLOR).get(0).getString("message"));
        JSONObject navigate = JSON.parseObject(events(EventType.NAVIGATION_TO).get(0).getString("message"));
        assertEquals("next", navigate.getString("url"));
        assertEquals(3, navigate.getJSONObject("query").getIntValue("id"));
        // Start calls send an empty message; stop calls send their number as a string.
        assertEquals("", events(EventType.START_PULL_DOWN_REFRESH).get(0).getString("message"));
        assertEquals("1", events(EventType.STOP_PULL_DOWN_REFRESH).get(0).getString("message"));
        assertEquals("", events(EventType.START_LOAD_MORE).get(0).getString("message"));
        assertEquals("2", events(EventType.STOP_LOAD_MORE).get(0).getString("message"));
        assertEquals("L", events(EventType.SHOW_LOADING).get(0).getString("message"));
        assertEquals(1, events(EventType.HIDE_LOADING).size());
        assertEquals("cc-page", events(EventType.SHOW_TOAST).get(0).getString("pageId"));
        assertEquals("{\"title\":\"hi\",\"type\":1}", events(EventType.SHOW_TOAST).get(0).getString("message"));
        // console.error yields no log field, yet its text still appears in a DEBUG_LOG event.
        assertEquals(Arrays.asList("log"), logs());
        assertTrue(events(EventType.DEBUG_LOG).toString().contains("bad"));
    }

    @Test
    public void storageKeepsValuesAndTellsTheEngineVersion() {
        page("store", "store-page", "{save: function () { var cc = this.cc; cc.setStorage({key: 'name', data: 'otaku'});"
                + " cc.getStorage({key: 'name', success: function (v) { console.log('got ' + v); },"
                + " complete: function () { console.log('done'); }});"
                + " cc.getEngineVersion({success: function (v) { console.log('version ' + v); }}); }}");
        event("store-page", "save", "{}");
        // No wait is needed: the storage callbacks have run by the time the event call returns,
        // success before complete.
        assertEquals(Arrays.asList("got otaku", "done", "version 13"), logs());
        // setStorage writes to the "otaku-miniapp" SharedPreferences under the given key.
        assertEquals("otaku", activity.getSharedPreferences("otaku-miniapp", 0).getString("name", null));
    }

    @Test
    public void requestsAnswerTheirOwnCallbacks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // Echoes the query, method and body as JSON; double quotes in the body become single
            // quotes so the JSON stays valid.
            byte[] body = ("{\"query\":\"" + exchange.getRequestURI().getQuery() + "\",\"method\":\""
                    + exchange.getRequestMethod() + "\",\"body\":\""
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("\"", "'")
                    + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            // GET data becomes the query string (read back decoded as "q=a b"); a 'post' is sent
            // with its data as a JSON body and comes back as method POST.
            page("net", "net-page", "{get: function () { this.cc.request({url: '" + url + "', data: {q: 'a b'},"
                    + " success: function (r) { console.log(r.statusCode + ' ' + r.data.method + ' ' + r.data.query); },"
                    + " complete: function () { console.log('get done'); }}); },"
                    + " post: function () { this.cc.request({url: '" + url + "', method: 'post', data: {n: 1},"
                    + " success: function (r) { console.log(r.data.method + ' ' + r.data.body); } }); },"
                    + " broken: function () { this.cc.request({url: 'http://127.0.0.1:1/none',"
                    + " success: function () { console.log('wrong'); }, fail: function (e) { console.log('failed'); },"
                    + " complete: function () { console.log('broken done'); }}); }}");
            event("net-page", "get", "{}");
            // Each request is awaited before the next one is sent, so the log order doesn't depend
            // on which reply comes back first.
            waitFor(() -> logs().size() == 2);
            event("net-page", "post", "{}");
            waitFor(() -> logs().size() == 3);
            event("net-page", "broken", "{}");
            waitFor(() -> logs().size() == 5);
            assertEquals(Arrays.asList("200 GET q=a b", "get done", "POST {'n':1}", "failed", "broken done"), logs());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void timersFireUntilClearedOrUnloaded() {
        // The 20 ms timeout passes 'fired' to its callback; the 10 ms timeout is cleared before it
        // runs; the 30 ms interval clears itself at tick 2; the 1000 ms interval runs until
        // something stops it.
        page("timer", "timer-page", "{onLoad: function () { var self = this; self.ticks = {};"
                + " setTimeout(function (word) { console.log('timeout ' + word); }, 20, 'fired');"
                + " clearTimeout(setTimeout(function () { console.log('cleared'); }, 10));"
                + " self.ticks.id = setInterval(function () { self.ticks.n = (self.ticks.n || 0) + 1;"
                + " console.log('tick ' + self.ticks.n); if (self.ticks.n === 2) { clearInterval(self.ticks.id); } }, 30);"
                + " setInterval(function () { console.log('forever'); }, 1000); }}");
        success(JS, "onLoad", args("pageId", "timer-page", "args", "{}"));
        waitFor(() -> logs().contains("tick 2"));
        // Unloading at tick 2, about 60 ms in, comes before the 1000 ms interval fires; the 1200
        // ms pause shows the unload cancelled it.
        success(JS, "onUnload", args("pageId", "timer-page"));
        pass(1200);
        assertEquals(Arrays.asList("timeout fired", "tick 1", "tick 2"), logs());
        assertFalse(logs().contains("cleared"));
    }
}
