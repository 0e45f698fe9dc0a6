/*
 * Turns a page's request parameters into an OkHttp request and reports the outcome to that page
 * through JsPageManager.onNetWorkResult, keyed by pageId and requestId. request reads the V8
 * params on the calling thread, converts header and data to plain Java with V8Util, builds the
 * request and enqueues it, so the answer comes later on an OkHttp thread. A build error, a network
 * failure and a response are the three outcomes: the first two go through fail with a null body.
 */
package org.teltarel.otaku.core.bridge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.teltarel.otaku.net.HttpRequest;
import org.teltarel.otaku.site_engine.core.V8Util;

/**
 * Sends a page's cc.request with OkHttp and answers it through JsPageManager.onNetWorkResult:
 * the response body and {"statusCode", "header"}, or a null body and {"errMsg"}.
 */
public class JsNetwork {

    /**
     * params: url, method (GET by default), header, data (the query of a GET, else the body; an
     * object or array is sent as JSON), pageId and requestId. They are read on the calling thread.
     */
    public void request(V8Object params) {
        String pageId = params.getString("pageId");
        String requestId = params.getString("requestId");
        String url = params.getString("url");
        // Upper-casing lets "get" and "GET" both take the bodiless branch below.
        String method = params.contains("method") ? params.getString("method").toUpperCase() : "GET";
        V8Object headerObject = params.contains("header") ? params.getObject("header") : null;
        Map<String, Object> header = headerObject == null ? null : V8Util.toMap(headerObject);
        Object data = params.get("data");
        // Arrays become lists, objects maps and undefined null; a value that is not a V8Object,
        // such as a string or number, passes through as it is.
        Object plain = data instanceof V8Array ? V8Util.toList((V8Array) data)
                : !(data instanceof V8Object) ? data
                : ((V8Object) data).isUndefined() ? null : V8Util.toMap((V8Object) data);

        Request request;
        try {
            Request.Builder builder = new Request.Builder();
            // Used only for a body; a header named content-type in any letter case overrides it.
            String contentType = "application/json";
            if (header != null) {
                for (Map.Entry<String, Object> entry : header.entrySet()) {
                    // Values are stringified, so a number 1 is sent as "1"; a repeated name
                    // replaces the earlier value.
                    builder.header(entry.getKey(), String.valueOf(entry.getValue()));
                    if ("content-type".equalsIgnoreCase(entry.getKey())) {
                        contentType = String.valueOf(entry.getValue());
                    }
                }
            }
            if ("GET".equals(method) || "HEAD".equals(method)) {
                // HttpUrl.get throws IllegalArgumentException for a malformed url, which the catch
                // below reports.
                HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
                if (plain instanceof Map) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) plain).entrySet()) {
                        query.addQueryParameter(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                    }
                }
                builder.url(query.build()).method(method, null);
            } else {
                // null sends an empty body, a string goes as it is, anything else as JSON, so the
                // list [1,2] becomes "[1,2]".
                String body = plain == null ? "" : plain instanceof String ? (String) plain : JSON.toJSONString(plain);
                builder.url(url).method(method, RequestBody.create(body, MediaType.get(contentType)));
            }
            request = builder.build();
        } catch (RuntimeException e) {
            fail(pageId, requestId, e);
            return;
        }

        // A new client is built for each request; enqueue returns at once.
        HttpRequest.getClientBuilder().build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(pageId, requestId, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject result = new JSONObject();
                // Any status, 404 or 500 included, counts as a response, not a failure.
                result.put("statusCode", response.code());
                JSONObject headers = new JSONObject();
                for (String name : response.headers().names()) {
                    // response.header gives the last value of a repeated header, so each name
                    // keeps one value.
                    headers.put(name, response.header(name));
                }
                result.put("header", headers);
                String body = response.body().string();
                JsPageManager.getInstance().onNetWorkResult(pageId, requestId, body, result.toJSONString());
            }
        });
    }

    /**
     * errMsg reads, for example, "request:fail timeout"; a message-less exception gives
     * "request:fail null".
     */
    private static void fail(String pageId, String requestId, Exception e) {
        JSONObject result = new JSONObject();
        result.put("errMsg", "request:fail " + e.getMessage());
        JsPageManager.getInstance().onNetWorkResult(pageId, requestId, null, result.toJSONString());
    }
}
