/*
 * Base activity that ties a presenter to the activity lifecycle. onCreate gets the presenter from
 * the subclass, runs the subclass setup, then binds this activity as the presenter's view;
 * onDestroy unbinds it.
 */
package org.teltarel.otaku.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.teltarel.otaku.base.impl.IPresenter;
import org.teltarel.otaku.base.impl.IView;

/**
 * Activity基类
 */
public abstract class BaseCustomActivity<T extends IPresenter> extends AppCompatActivity implements IView {

    protected T mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter exists before onActivityCreate runs, so setup code can use it. The view is
        // attached only after setup finishes.
        mPresenter = initInjector();
        onActivityCreate();
        attachView();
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
        // initInjector may return null, in which case attaching and detaching are skipped.
        if (mPresenter != null) mPresenter.attachView(this);
    }

    private void detachView() {
        if (mPresenter != null) mPresenter.detachView();
    }

}
