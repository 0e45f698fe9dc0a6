package org.teltarel.otaku.presenter;

import io.flutter.embedding.engine.FlutterEngine;

import org.teltarel.otaku.base.BasePresenter;
import org.teltarel.otaku.plugin.MiniAppPlugin;
import org.teltarel.otaku.plugin.UtilPlugin;
import org.teltarel.otaku.plugin.VideoPlugin;
import org.teltarel.otaku.plugin.WebViewPlugin;
import org.teltarel.otaku.presenter.contract.MainContract;

public class MainPresenter extends BasePresenter<MainContract.View> implements MainContract.Presenter {
  @Override
  public void registerCustomPlugin(FlutterEngine flutterEngine) {
    // The plugins are added to the engine passed in, so this must run once per engine before Dart
    // code calls their channels.
    flutterEngine.getPlugins().add(new VideoPlugin());
    flutterEngine.getPlugins().add(new MiniAppPlugin());
    flutterEngine.getPlugins().add(new UtilPlugin());
    flutterEngine.getPlugins().add(new WebViewPlugin());
  }
}
