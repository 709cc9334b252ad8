/*
 * Shows one web page as an overlay on a host activity, opened and closed by static calls. open
 * parses flags and posts _open to the UI thread, which builds a WebView inside a FrameLayout,
 * hands it to the activity's AddView, configures it and loads the URL. close posts _close, which
 * detaches and destroys the view and nulls the static references so the next open builds a new
 * one. All state is static, so at most one overlay exists at a time, and keys reach the page only
 * when the host forwards them to dispatchKeyEvent.
 */
package com.torrono.sdk.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.torrono.sdk.web.base.BaseInteractor;
import com.torrono.sdk.web.base.WebKeyEventUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NLDMXWebView {
    private static final String TAG = "NLDMXWebView";
    /**
     * Last URL reported by onPageStarted.
     */
    static String curLoadUrl;
    /** The page Unity opened: only its origin is loaded in the view that has the "Android" bridge. */
    static Uri homeUri;
    static CommonInteractor mCommonInteractor;
    static WebView m_webView;
    static FrameLayout m_frameLayout;
    static NLDMXWebView m_view;
    /**
     * Activity from the latest open; initWebViewSettings, external links and executeOnMainThread
     * dereference it, so open must have run first, while close just returns when it is null.
     */
    private static Activity m_activity;

    public static void open(final Activity activity, final String url, final String params) {
        // These defaults stay when params is not valid JSON: no remote debugging and a transparent
        // background.
        boolean debug = false;
        boolean backgroundTransparent = true;
        try {
            JSONObject jsonObject = new JSONObject(params);
            debug = jsonObject.optBoolean("debug", false);
            backgroundTransparent = jsonObject.optBoolean("backgroundTransparent", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final boolean debugFlag = debug;
        final boolean backgroundTransparentFlag = backgroundTransparent;

        // WebView must be created and driven on the UI thread, so the work is posted there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                _open(activity, url, debugFlag, backgroundTransparentFlag);
            }
        });
    }

    static void _open(Activity activity, String url, boolean debug, boolean backgroundTransparent) {
        // Updated on every call, even when a view already exists and the rest is skipped.
        m_activity = activity;

        // 1. 添加webview
        if (m_webView == null) {
            // Only the first open builds a view; a later open before close keeps the current page
            // and ignores its URL and flags.
            m_webView = new WebView(activity);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            m_webView.setFitsSystemWindows(true);

            m_webView.setLayoutParams(lp);
            // Adds 50 pixels of horizontal padding on each side; the values are in pixels, not dp.
            m_webView.setPadding(50, 0, 50, 0);
            Log.i(TAG, " webview left : " + m_webView.getPaddingLeft()+
                    " right : " + m_webView.getPaddingRight());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            m_frameLayout = new FrameLayout(activity);
            m_frameLayout.setLayoutParams(layoutParams);
            m_frameLayout.addView(m_webView);

            // The host activity must implement INLDMXWebView, or this cast throws
            // ClassCastException.
            INLDMXWebView NLDMXWebView_ViewGroup = (INLDMXWebView) (activity);
            NLDMXWebView_ViewGroup.AddView(m_frameLayout, lp);

            // setWebContentsDebuggingEnabled applies to every WebView in the process.
            if (debug && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            m_view = new NLDMXWebView();
            // Must come after m_activity is assigned above, since the settings read its cache
            // directory and package name.
            initWebViewSettings(backgroundTransparent);
            mCommonInteractor = new CommonInteractor();
            m_webView.addJavascriptInterface(mCommonInteractor, "Android");
            if (!TextUtils.isEmpty(url)) {
                // Set only for a non-empty URL; while it is null, every link leaves for the system
                // browser.
                homeUri = Uri.parse(url);
                m_webView.loadUrl(url);
            }
            BaseInteractor.setWeb(m_webView, activity);
        }
    }


    public static void close() {
        if (m_activity == null) {
            return;
        }

        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                _close();
            }
        });
    }

    static void _close() {
        Log.i(TAG, "_close: m_activity=>" + m_activity + ", m_frameLayout=>" + m_frameLayout + ", m_webView=>" + m_webView);
        ((INLDMXWebView)m_activity).RemoveView(m_frameLayout);
        if (m_webView != null) {
            m_webView.stopLoading();
            // Swapping in a blank document and clearing history drops the current page before the
            // view is destroyed.
            m_webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            m_webView.clearHistory();

            if (m_frameLayout != null) {
                m_frameLayout.removeView(m_webView);
                m_frameLayout = null;
            }
            // destroy runs only after the view is removed from its parent; the nulled fields let
            // the next open build afresh.
            m_webView.destroy();
            m_webView = null;
            mCommonInteractor = null;
            m_view = null;
        }
    }

    @SuppressLint("InlinedApi")
    static void initWebViewSettings(boolean backgroundTransparent) {
        Log.i(TAG, "onInitWebViewSettings: ---------------------------");
        if (m_webView == null || m_webView.getSettings() == null) {
            return;
        }
        WebSettings webset = m_webView.getSettings();
        webset.setJavaScriptEnabled(true);
        webset.setBlockNetworkImage(false);
        webset.setSupportZoom(true);
        webset.setBuiltInZoomControls(false);
        webset.setUseWideViewPort(true);
        webset.setLoadWithOverviewMode(true);
        webset.setDomStorageEnabled(true);
        webset.setDatabaseEnabled(true);
        webset.setAllowFileAccess(true);
        webset.setAppCacheEnabled(true);
        // Allows 8 * 1024 * 1024 = 8,388,608 bytes of application cache, stored in the app's cache
        // directory below.
        webset.setAppCacheMaxSize(8 * 1024 * 1024);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // HTTP subresources on an HTTPS page are blocked.
            webset.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Below KitKat, images wait until onPageFinished turns automatic loading back on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webset.setLoadsImagesAutomatically(false);
        } else {
            webset.setLoadsImagesAutomatically(true);
        }
        String appCacheDir = m_activity.getApplicationContext().getCacheDir().getAbsolutePath();
        webset.setAppCachePath(appCacheDir);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webset.setDatabasePath("/data/data/" + m_activity.getPackageName() + "/databases/");
        }
        m_webView.setHorizontalScrollBarEnabled(false);
        m_webView.setVerticalScrollBarEnabled(false);

        if (backgroundTransparent) {
            m_webView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            m_webView.setBackgroundColor(Color.WHITE);
        }
        Log.i(TAG, " backgroundTransparent is : " + backgroundTransparent);
        m_webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, " url is : " + url);
                Uri uri = Uri.parse(url);
                if (homeUri != null && TextUtils.equals(uri.getScheme(), homeUri.getScheme())
                        && TextUtils.equals(uri.getHost(), homeUri.getHost()) && uri.getPort() == homeUri.getPort()) {
                    view.loadUrl(url);
                } else {
                    // another origin opens in the system browser, away from the bridge
                    try {
                        m_activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Always true: the view never navigates by itself, and each URL goes either
                // through loadUrl above or to another app.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(TAG, "onPageStarted: " + url);
                curLoadUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (m_webView != null && m_webView.getSettings() != null) {
                    // Pairs with the pre-KitKat setting in initWebViewSettings; on later versions
                    // this is already true.
                    if (!m_webView.getSettings().getLoadsImagesAutomatically()) {
                        m_webView.getSettings().setLoadsImagesAutomatically(true);
                    }
                }
                Log.i(TAG, "onPageFinished: " + url);
            }
        });
    }

    /**
     * Returns whether the key counts as consumed; false, for a missing view or a view with no URL
     * yet, lets the host process it normally.
     */
    public static boolean dispatchKeyEvent(KeyEvent event) {
        if (m_webView == null) {
            return false;
        }

        Log.e(TAG, "dispatchKeyEvent: " + event.getKeyCode() + "   ,  " + event.getAction());

        if (TextUtils.isEmpty(m_webView.getUrl())) {
            return false;
        }

        final int keyCode = event.getKeyCode();

        // Only ACTION_DOWN reaches the page; every ACTION_UP returns false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if(KeyEvent.KEYCODE_BACK == event.getKeyCode()){

                Log.e(TAG, "mWebKeyListener keyCode:" + keyCode);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", "backEvent");
                    jsonObject.put("data", "");
                    // The back key tells the page through
                    // callbackFromNative({"type":"backEvent","data":""}) and then still falls
                    // through to the key script below.
                    BaseInteractor.execute(m_webView, "callbackFromNative('" + jsonObject.toString() + "');");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Volume, mute and home stay with the system.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||// 增大音量
                    keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||// 减小音量
                    keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ||// 静音
                    keyCode == KeyEvent.KEYCODE_HOME) {
                return false;
            } else {
                String js = WebKeyEventUtil.getJsCodeFromKeyEvent(keyCode, event, false);
                // With no script for this key, a virtual key event is fired instead and the key
                // counts as consumed.
                if (TextUtils.isEmpty(js)) {
                    BaseInteractor.execute(m_webView, WebKeyEventUtil.getFireVirtualKeyEventJs(keyCode));
                    return true;
                } else {
                    return BaseInteractor.execute(m_webView, js);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * 在UI线程执行js
     *
     * @param webView
     * @param js webView执行的js脚本
     */
    static void executeOnMainThread(final WebView webView, final String js) {
        // Lets callers on other threads run script; needs m_activity from an earlier open.
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                BaseInteractor.execute(webView, js);
            }
        });
    }
}
