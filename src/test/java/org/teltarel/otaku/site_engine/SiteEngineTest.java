/*
 * Tests the site engine through its channel. Code is added per site id, and invokeJsMethod calls
 * either a global function or, with the "Site::" prefix, a member of the object given to Site().
 * Registered methods send their argument to Dart as plain maps and lists, and Dart's answer drives
 * the success, fail and complete callbacks. Prefs set through otaku.* are stored in SpUtil under
 * each site's own keys. Events reach the site channel only when they are addressed to the site.
 */
package org.teltarel.otaku.site_engine;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.teltarel.otaku.AppTestCase;
import org.teltarel.otaku.site_engine.core.event.EventManager;
import org.teltarel.otaku.site_engine.utils.SpUtil;

/** The site engine through `connect://flutter/js` as the app registers it. */
public class SiteEngineTest extends AppTestCase {

    private static final String JS = "connect://flutter/js";


    private Object js(String method, Object... pairs) {
        return success(JS, method, args(pairs));
    }

    private Object invoke(String id, String method, Object... params) {
        // The params list is passed on as given; the join test checks how strings, ints, doubles,
        // booleans and null arrive.
        return js("invokeJsMethod", "id", id, "method", method, "params", Arrays.asList(params));
    }

    private Reply invokeError(String id, String method) {
        // Uses no params and keeps the whole reply so the error fields can be checked.
        return call(JS, "invokeJsMethod", args("id", id, "method", method, "params", Collections.emptyList()));
    }

    @Test
    public void answersPlatformAndEngineVersions() {
        assertEquals("Android 15", js("getPlatformVersion"));
        assertEquals(18, js("getJSEngineVersion"));
    }

    @Test
    public void scriptRunsGlobalAndSiteFunctionsUntilDestroyed() {
        assertEquals("life", js("create", "id", "life"));
        // An empty id is refused with the AddCodeError code.
        assertEquals("AddCodeError", call(JS, "addCode", args("id", "", "code", "1")).errorCode);
        assertEquals(true, js("addCode", "id", "life", "code",
                "function join(){var r=[];for(var i=0;i<arguments.length;i++)r.push(String(arguments[i]));"
                        + "return r.join('|');}Site({name:function(a,b){return id+':'+a+b;}});"));
        assertEquals("a|1|2.5|true|null", invoke("life", "join", "a", 1, 2.5, true, null));
        assertEquals("life:xy", invoke("life", "Site::name", "x", "y"));
        assertEquals(true, js("stop", "id", "life"));
        assertEquals(true, js("destroy", "id", "life"));
        // After destroy the site's functions can no longer be invoked.
        assertEquals("invokeJsMethodError", invokeError("life", "join").errorCode);
    }

    @Test
    public void siteMethodBeforeSiteIsCalledIsAnError() {
        // No create call comes before addCode for this id.
        js("addCode", "id", "nosite", "code", "function name(){return 'global';}");
        Reply reply = invokeError("nosite", "Site::name");
        assertEquals("invokeJsMethodError", reply.errorCode);
        assertEquals("找不到全局Site", reply.errorMessage);
    }

    @Test
    public void registeredMethodsSendTheirArgumentToDartAsPlainMapsAndLists() {
        assertEquals(true, js("registryMethod", "id", "reg", "fn", "ask"));
        assertEquals(true, js("registryVoidMethod", "id", "reg", "fn", "tell"));
        js("addCode", "id", "reg", "code", "ask({n:null,u:undefined,s:'x',i:2,b:true,"
                + "m:{l:[1,null,undefined,{k:[]}]},success:function(){}});tell([{a:null},'y']);tell(7);");
        waitFor(() -> sent(JS).size() == 3);
        List<Message> calls = sent(JS);
        Map<?, ?> ask = (Map<?, ?>) calls.get(0).arguments;
        // Each registered call reaches Dart as method "call" with the function name and site id
        // beside the argument in res.
        assertEquals("call ask reg", calls.get(0).method + " " + ask.get("fn") + " " + ask.get("id"));
        assertEquals(JSON.parse("{'n':null,'s':'x','i':2,'b':true,'m':{'l':[1,null,null,{'k':[]}]}}"),
                ask.get("res"));
        Map<?, ?> tell = (Map<?, ?>) calls.get(1).arguments;
        assertEquals("call tell reg", calls.get(1).method + " " + tell.get("fn") + " " + tell.get("id"));
        assertEquals(JSON.parse("[{'a':null},'y']"), tell.get("res"));
        // A value that is not an object, like 7, is sent as it is.
        assertEquals(7, ((Map<?, ?>) calls.get(2).arguments).get("res"));
    }

    @Test
    public void dartsAnswerRunsSuccessOrFailThenComplete() {
        Map<String, Object> inner = new HashMap<>();
        inner.put("b", null);
        Map<String, Object> answers = args("map", args("a", Arrays.asList(1, inner)),
                "list", Arrays.asList(1, "two", Arrays.asList(3)), "value", "plain");
        // Answers by the argument's give key: "fail" returns an error, any other key returns the
        // matching entry of answers.
        dartHandler = (call, result) -> {
            Object give = ((Map<?, ?>) call.argument("res")).get("give");
            if ("fail".equals(give)) {
                result.error("E", "bad", null);
            } else {
                result.success(answers.get(give));
            }
        };
        js("registryMethod", "id", "answer", "fn", "ask");
        js("addCode", "id", "answer", "code", "var log=[];function read(){return log.join(' ');}"
                + "function cb(k){return {give:k,success:function(r){log.push(k+'>'+JSON.stringify(r));},"
                + "fail:function(c,m,d){log.push(k+'!'+c+m+d);},complete:function(){log.push(k+'.');}};}"
                + "ask(cb('map'));ask(cb('list'));ask(cb('value'));ask(cb('fail'));");
        waitFor(() -> sent(JS).size() == 4);
        // fail gets the code, message and details, where null details join as "null"; complete
        // runs after either success or fail.
        String answered = "map>{\"a\":[1,{\"b\":null}]} map. list>[1,\"two\",[3]] list. "
                + "value>\"plain\" value. fail!Ebadnull fail.";
        assertEquals(answered, invoke("answer", "read"));

        // With no handler the call still goes out (the fifth message), but no callback runs and
        // the log stays the same.
        dartHandler = null;
        js("addCode", "id", "answer", "code", "ask(cb('none'));");
        waitFor(() -> sent(JS).size() == 5);
        assertEquals(answered, invoke("answer", "read"));
    }

    @Test
    public void prefsAreStoredPerSite() {
        String reads = "function get(k){return String(otaku.getPrefSync(k));}"
                + "function all(){return otaku.getAllPrefsSync();}function ver(){return ''+otaku.getEngineVersion();}";
        js("addCode", "id", "prefA", "code", reads
                + "otaku.setPref({key:'k',data:'v'});otaku.setPref({key:'n',data:3});otaku.setPref({key:'b',data:true});");
        js("addCode", "id", "prefB", "code", reads + "otaku.setPref({key:'n',data:4});");
        assertEquals("v 3 true", invoke("prefA", "get", "k") + " " + invoke("prefA", "get", "n")
                + " " + invoke("prefA", "get", "b"));
        // Prefs are stored under flutter.pref.<site id>.<key>, and numbers keep their type.
        assertEquals("v", SpUtil.getSiteInstance().get("flutter.pref.prefA.k"));
        assertEquals(4, SpUtil.getSiteInstance().get("flutter.pref.prefB.n"));
        Map<String, Object> all = new HashMap<>();
        for (Object pref : JSON.parseArray((String) invoke("prefA", "all"))) {
            all.put(((JSONObject) pref).getString("key"), ((JSONObject) pref).get("data"));
        }
        // getAllPrefsSync answers a JSON string: an array of {key, data} for this site's prefs
        // only.
        assertEquals(args("k", "v", "n", 3, "b", true), all);
        assertEquals("18", invoke("prefA", "ver"));

        // String(null) gives "null" for a key that site never set; prefA's "n" of 3 doesn't leak
        // into prefB's 4.
        assertEquals("null 4", invoke("prefB", "get", "k") + " " + invoke("prefB", "get", "n"));
        assertEquals("[{\"data\":4,\"key\":\"n\"}]", invoke("prefB", "all"));

        js("addCode", "id", "prefA", "code", "otaku.deletePref({key:'k'});otaku.deletePref({key:'n'});");
        assertEquals("null null 4", invoke("prefA", "get", "k") + " " + invoke("prefA", "get", "n")
                + " " + invoke("prefB", "get", "n"));
    }

    @Test
    public void siteEventsReachTheSiteChannelAndOtherPagesDoNot() {
        // Sent for page "page", so it must not reach the site channel; only the "___SITE___" event
        // does.
        EventManager.getInstance().sendMessage(EventManager.EventType.SHOW_TOAST, "page", "other");
        EventManager.getInstance().sendMessage(EventManager.EventType.DEBUG_LOG, "___SITE___", "hi");
        waitFor(() -> !sent("connect://flutter/site/basic").isEmpty());
        List<Message> events = sent("connect://flutter/site/basic");
        assertEquals(1, events.size());
        JSONObject event = JSON.parseObject((String) events.get(0).arguments);
        // The forwarded event holds just two fields, type and message, with no pageId.
        assertEquals(2, event.size());
        assertEquals(EventManager.EventType.DEBUG_LOG.ordinal(), event.getIntValue("type"));
        assertEquals("hi", event.getString("message"));
    }
}
