package org.teltarel.otaku.ui;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.teltarel.otaku.base.BaseCustomActivity;
import org.teltarel.otaku.base.impl.IPresenter;

/**
 * The in-app browser: shows the title it is given ("title") and loads the url ("url"); links open
 * in the same screen.
 */
public class WebViewActivity extends BaseCustomActivity<IPresenter> {

    @Override
    public IPresenter initInjector() {
        // No presenter: this screen only shows a page.
        return null;
    }

    @Override
    public void onActivityCreate() {
        setTitle(getIntent().getStringExtra("title"));
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps clicked links in this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public Context getContext() {
        return this;
    }
}
