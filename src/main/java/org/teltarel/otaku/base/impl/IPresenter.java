package org.teltarel.otaku.base.impl;

/**
 * Presenter接口
 */
public interface IPresenter {

    /** 绑定与Presenter关联的View */
    void attachView(IView view);

    /** 从Presenter上解绑与关联的View */
    void detachView();
}
