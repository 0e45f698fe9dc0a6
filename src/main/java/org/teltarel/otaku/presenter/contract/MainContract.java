/*
 * Declares the contract between the main view and its presenter, which registers custom plugins on
 * a Flutter engine.
 */
package org.teltarel.otaku.presenter.contract;

import io.flutter.embedding.engine.FlutterEngine;

import org.teltarel.otaku.base.impl.IPresenter;
import org.teltarel.otaku.base.impl.IView;

public interface MainContract {

  interface View extends IView {}

  interface Presenter extends IPresenter {
    void registerCustomPlugin(FlutterEngine flutterEngine);
  }
}
