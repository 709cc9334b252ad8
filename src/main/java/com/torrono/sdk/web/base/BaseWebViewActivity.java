package com.torrono.sdk.web.base;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * An activity that shows one WebView: the subclass sets the layout and mWebView, then adds its
 * JavaScript objects.
 */
public abstract class BaseWebViewActivity extends Activity {
    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        initJavascriptInterface();
        BaseInteractor.setWeb(mWebView, this);
    }

    protected abstract void setLayout();

    public abstract void initJavascriptInterface();
}
