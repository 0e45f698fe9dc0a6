/*
 * Holds the view that an activity binds. The cast to T is unchecked, so a wrong view type fails
 * only where mView is used as T.
 */
package org.teltarel.otaku.base;

import org.teltarel.otaku.base.impl.IPresenter;
import org.teltarel.otaku.base.impl.IView;

/**
 * Presenter 基类
 */
public abstract class BasePresenter<T extends IView> implements IPresenter {

    T mView;

    @Override
    public void attachView(IView view) {
        mView = (T) view;
    }

    @Override
    public void detachView() {
        mView = null;
    }
}
