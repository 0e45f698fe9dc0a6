/*
 * Logging helpers: d writes a dash-framed debug line under a fixed or given tag, and e prints a
 * throwable's stack trace, skipping null.
 */
package org.teltarel.otaku.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "Test_Tag";
    public static void d(Object object){
        d(TAG, object + "");
    }

    public static void d(String tag, Object object){
        Log.d(tag, String.format("---------- %s ----------", object + ""));
    }

    public static void e(Throwable error) {
        if(error != null) {
            error.printStackTrace();
        }
    }
}
