package org.teltarel.otaku.bean;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A web request as Dart sends it, in JSON: {"fullUrl", "method", "userAgent", "contentType",
 * "postData", "headers", "encode"}; method defaults to GET and encode to UTF-8.
 */
public class RequestData {

    private String fullUrl;

    private String method = "GET";

    private String userAgent;

    private String contentType;

    private String postData;

    /**
     * Empty by default, so callers may iterate it when Dart sends no headers.
     */
    private Map<String, String> headers = new HashMap<>();

    private String encode = "UTF-8";

    public String getFullUrl() {
        return fullUrl;
    }

    public String getMethod() {
        return method;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getContentType() {
        return contentType;
    }

    /** The body in the request's encoding; empty when there is none. */
    public byte[] getPostData() {
        // The charset comes from encode, so "é" is two bytes in UTF-8. An unknown charset name
        // throws when a body is read.
        return postData == null ? new byte[0] : postData.getBytes(Charset.forName(encode));
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getEncode() {
        return encode;
    }
}
