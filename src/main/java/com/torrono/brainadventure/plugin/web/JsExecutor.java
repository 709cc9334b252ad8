/*
 * Base for the JavaScript bridge objects: it supplies a static helper that runs script in a
 * WebView, a log method that pages can call, and a static IAndroidUnity slot.
 */
package com.torrono.brainadventure.plugin.web;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JsExecutor {

    private static final String TAG = "JsExecutor";

    /**
     * The field is static, so setAndroidUnity on any instance replaces the listener for every
     * instance of every subclass.
     */
    public static IAndroidUnity mListener = null;

    public void setAndroidUnity(IAndroidUnity listener) {
        mListener = listener;
    }

    /**
     * 执行js
     *
     * @param webView {@link WebView}
     * @param js      js代码
     * @return 是否执行
     */
    public static boolean execute(WebView webView, String js) {
        // Returns false without touching the view for a null view or a null or empty script.
        // Otherwise it adds the scheme, so "foo();" becomes "javascript:foo();", and loads it,
        // which must happen on the UI thread.
        if (webView == null || TextUtils.isEmpty(js)) {
            return false;
        }
        if (!js.startsWith("javascript:")) {
            js = "javascript:" + js;
        }
        Log.e(TAG, "execute: js = [ " + js + "]");
        webView.loadUrl(js);
        return true;
    }

    @JavascriptInterface
    public void log(String message) {
        Log.i(TAG, "message = " + message);
    }

}
