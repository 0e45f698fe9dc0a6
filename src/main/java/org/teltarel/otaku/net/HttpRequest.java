package org.teltarel.otaku.net;

import okhttp3.OkHttpClient;

public class HttpRequest {

    /** An OkHttp client builder that uses SSLSocketClient's socket factory, trust manager and hostname verifier. */
    public static OkHttpClient.Builder getClientBuilder() {
        // A new builder on every call, so a caller's extra settings reach only its own client.
        return new OkHttpClient.Builder()
                .sslSocketFactory(SSLSocketClient.getSSLSocketFactory(), SSLSocketClient.createDefaultTrustManager())
                .hostnameVerifier(SSLSocketClient.getHostnameVerifier());
    }
}
