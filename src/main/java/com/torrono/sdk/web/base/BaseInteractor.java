package com.torrono.sdk.web.base;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

public class BaseInteractor {

    private String TAG = BaseInteractor.class.getSimpleName();

    /**
     * Set by setWeb and used by execute(String). Both stay null until setWeb is called.
     */
    public static WebView mWebView;
    public static Activity mActivity;

    public static void setWeb(WebView webView, Activity activity) {
        mWebView = webView;
        mActivity = activity;
    }

    /**
     * Runs the given script in the web view on the UI thread.
     *
     * @param webView target web view
     * @param jsCode  script, with or without the "javascript:" prefix
     * @return false if no activity has been set
     */
    public static boolean execute(final WebView webView, final String jsCode) {
        Log.i("JsBase", "jsCode=" + jsCode);
        // jsCode must not be null, because startsWith is called on it before any check.
        String js = jsCode;
        // loadUrl runs a script only as a javascript: URL, so the prefix is added once if missing.
        if (!js.startsWith("javascript:")) {
            js = "javascript:" + jsCode;
        }
        // Without an activity nothing is posted, even if a web view is set. true means only that
        // the script was queued. The web view check happens later on the UI thread.
        if (mActivity != null) {
            final String sjs = js;
            // WebView methods must be called on the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("JsBase", "finalWebView =>" + webView + "sjs => " + sjs);
                    if (webView != null && !TextUtils.isEmpty(sjs)) {
                        webView.loadUrl(sjs);
                    }
                }
            });
            return true;
        }
        Log.i("JsBase", "NLContext.MainActivity is null ");
        return false;
    }

    /**
     * Runs the given script in the web view set through setWeb.
     *
     * @param jsCode script, with or without the "javascript:" prefix
     */
    public static boolean execute(String jsCode) {
        return execute(mWebView, jsCode);

    }
}
