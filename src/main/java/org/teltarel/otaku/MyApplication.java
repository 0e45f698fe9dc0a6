/*
 * Keeps the running Application reachable statically and readies SpUtil with it; getInstance
 * returns null until onCreate has run.
 */
package org.teltarel.otaku;

import android.app.Application;

import org.teltarel.otaku.utils.SpUtil;

public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SpUtil.init(this);
    }
}
