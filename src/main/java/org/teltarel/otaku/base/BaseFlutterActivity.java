/*
 * Flutter counterpart of the custom base activity. It creates the presenter, runs subclass setup
 * and binds the view in onCreate, and unbinds the view in onDestroy. It also registers the
 * generated Flutter plugins on the engine the activity is given.
 */
package org.teltarel.otaku.base;

import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import org.teltarel.otaku.base.impl.IPresenter;
import org.teltarel.otaku.base.impl.IView;

/****
 * FlutterActivity基类
 */
public abstract class BaseFlutterActivity<T extends IPresenter> extends FlutterActivity implements IView {

    protected T mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This follows the same order as the custom base: create the presenter, run setup, then
        // attach.
        mPresenter = initInjector();
        onActivityCreate();
        attachView();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Without this registration, generated plugins are not available to Dart code on this
        // engine.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        detachView();
    }

    /**
     * 依赖注入
     */
    public abstract T initInjector();

    /**
     * 初始化UI和数据
     */
    public abstract void onActivityCreate();

    private void attachView() {
        // A null presenter is allowed, and binding is then skipped.
        if (mPresenter != null) mPresenter.attachView(this);
    }

    private void detachView() {
        if (mPresenter != null) mPresenter.detachView();
    }

}
