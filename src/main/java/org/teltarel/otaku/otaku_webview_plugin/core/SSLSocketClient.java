/*
 * Supplies TLS pieces built from platform defaults. getSSLSocketFactory initialises an SSLContext
 * with the system-store trust manager returned by createDefaultTrustManager. getHostnameVerifier
 * returns the platform's default hostname verifier, so no custom trust or hostname policy is
 * introduced here.
 */
package org.teltarel.otaku.otaku_webview_plugin.core;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLSocketClient {
    //获取这个SSLSocketFactory
    public static SSLSocketFactory getSSLSocketFactory() {
        try {
            // Exceptions from getInstance or init become RuntimeException, so a failure surfaces
            // at the caller instead of returning null.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            //传入系统默认的X509TrustManager
            sslContext.init(null, new TrustManager[]{createDefaultTrustManager()}, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    //创建X509TrustManager
    public static X509TrustManager createDefaultTrustManager() {
        // Returned as null when the factory throws (the exception is dropped) or yields no
        // X509TrustManager.
        X509TrustManager tm = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore selects the system default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    tm = (X509TrustManager) manager;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return tm;
    }

    //获取HostnameVerifier
    public static HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

}
