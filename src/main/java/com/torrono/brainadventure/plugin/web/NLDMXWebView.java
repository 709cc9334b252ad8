/*
 * Manages one full-screen WebView for the app through static state: open builds it inside a
 * FrameLayout added to MainActivity, attaches the Android, Player and Effect bridge objects and
 * loads the url, while close tears it down. Both public entry points post to the UI thread, and
 * the underscore methods do the work there. A private instance registered with EventBus relays
 * String events to the page as callbackFromNative calls. The activity forwards key events to
 * dispatchKeyEvent, and a loading dialog stays up from open until a page finishes.
 */
package com.torrono.brainadventure.plugin.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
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

import com.torrono.brainadventure.plugin.BaseConfig;
import com.torrono.brainadventure.plugin.MainActivity;
import com.torrono.brainadventure.plugin.dailog.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class NLDMXWebView {

    /**
     * All state is static, so only one web view exists at a time; m_webView being non-null is what
     * _open and _close test.
     */
    static WebInteractor mWebInteractor;
    static EffectInteractor mEffectInteractor;
    private static final String TAG = "NLDMXWebView";

    static FrameLayout m_frameLayout;
    static WebView m_webView;

    /**
     * Exists only between _open and _close; its constructor registers it with EventBus, and _close
     * unregisters it.
     */
    static NLDMXWebView m_view;

    static LoadingDialog mLoadingDialog = null;

    public static void open(final Context ctx, final String url, final boolean bDebug) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _open(ctx, url, bDebug);
            }
        });
    }

    static void _open(Context ctx, String url, boolean bDebug) {
        // A second open while one is showing is ignored, including its url.
        if (m_webView != null) {
            return;
        }

        m_webView = new WebView(ctx);

        ViewGroup.LayoutParams vglp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        m_webView.setLayoutParams(vglp);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        m_frameLayout = new FrameLayout(ctx);
        m_frameLayout.setLayoutParams(flp);

        m_frameLayout.addView(m_webView);
        // Added with MATCH_PARENT params, so the web view fills the activity's content.
        MainActivity.instance.AddView(m_frameLayout, vglp);

        // Remote debugging is turned on only when asked for, and only on KitKat or later, where
        // the API exists.
        if (bDebug && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);

        // The WebViewClient's onPageFinished dismisses this dialog through hideLoading.
        showLoading();


        // Creating the instance registers it with EventBus, so handlerMsg receives events from
        // this point on.
        m_view = new NLDMXWebView();

        initWebViewSettings();

        // Bridges are added before loadUrl so the first page already sees the Android, Player and
        // Effect objects.
        mWebInteractor = new WebInteractor(MainActivity.instance, m_webView);
        m_webView.addJavascriptInterface(mWebInteractor, "Android");

        // The player gets the frame layout so it can place video in the same container as the web
        // view; this instance is not kept in a field.
        PlayerInteractor playerInteractor = new PlayerInteractor(MainActivity.instance, m_frameLayout, m_webView);
        m_webView.addJavascriptInterface(playerInteractor, "Player");

        mEffectInteractor = new EffectInteractor(MainActivity.instance, m_webView);
        m_webView.addJavascriptInterface(mEffectInteractor, "Effect");

        // With an empty url the view stays blank, and the loading dialog stays up until some page
        // finishes.
        if (!TextUtils.isEmpty(url)) {
            m_webView.loadUrl(url);
        }

    }

    public static void close() {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _close();
            }
        });
    }

    static void _close() {
        MainActivity.instance.RemoveView(m_frameLayout);
        if (m_webView != null) {
            // Loading is stopped, the page is blanked and history is cleared before the view is
            // detached and destroyed. The static fields are then nulled so a later open builds a
            // fresh view.
            m_webView.stopLoading();
            m_webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            m_webView.clearHistory();
            m_frameLayout.removeView(m_webView);
            m_webView.destroy();
            m_webView = null;
            m_frameLayout = null;
            // Each interactor's release runs before its field is cleared. Unregistering m_view
            // ends event delivery to handlerMsg.
            if (mWebInteractor != null)
                mWebInteractor.release();
            mWebInteractor = null;
            if (mEffectInteractor != null)
                mEffectInteractor.release();
            mEffectInteractor = null;

            EventBus.getDefault().unregister(m_view);
            m_view = null;
        }
    }

    /**
     * Holds the last url reported by onPageStarted; dispatchKeyEvent uses it to decide whether the
     * page handles back itself.
     */
    static String curLoadUrl;

    public static boolean dispatchKeyEvent(KeyEvent event) {
        // Returns false when no web view is open, telling the caller the key was not consumed.
        if (m_webView == null) {
            return false;
        }
        //添加响应事件,当点击返回键时,网页返回上一级
        Log.e(TAG, "dispatchKeyEvent: " + event.getKeyCode() + "   ,  " + event.getAction());
        // Only back-key presses are handled; key-up events and other keys fall through to return
        // false.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            try {
                JSONObject backEvent = new JSONObject();
                backEvent.put("type", "backEvent");
                backEvent.put("data", "");
                Log.e(TAG, "curLoadUrl: " + curLoadUrl);
                // A url containing the test or release domain anywhere gets
                // callbackFromNative('{"type":"backEvent","data":""}'), and that page handles back
                // itself. Other pages go back in history, or the web view is finished when there
                // is no history. The fixed JSON holds no single quote, so it stays intact inside
                // the quoted argument.
                if (curLoadUrl != null
                        && (curLoadUrl.contains(BaseConfig.TESTDOMAIN) || curLoadUrl.contains(BaseConfig.RELEASEDOMAIN)))
                    executeOnMainThread(m_webView, "callbackFromNative('" + backEvent.toString() + "');");
                else if (m_webView.canGoBack()) {
                    Log.e(TAG, "goBack: ");
                    m_webView.goBack();
                } else {
                    mWebInteractor.finishSelf();
                }
                // Every back-key press that reaches this point is reported as consumed.
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Any dialog already showing is dismissed first, so only one is on screen; the new one is kept
     * in mLoadingDialog for hideLoading.
     */
    static void showLoading() {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
                mLoadingDialog = new LoadingDialog(MainActivity.instance);
                mLoadingDialog.show();
            }
        });
    }

    static void initWebViewSettings() {
        Log.i(TAG, "onInitWebViewSettings: ---------------------------");
        if (null == m_webView || null == m_webView.getSettings())
            return;
        WebSettings settings = m_webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkImage(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);

        // 打开页面时， 自适应屏幕
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // 启用localStorage 和 sessionStorage
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        // 允许访问文件数据
        settings.setAllowFileAccess(true);

        // 设置支持离线缓存
        settings.setAppCacheEnabled(true);
        // 缓存大小 8M
        settings.setAppCacheMaxSize(8 * 1024 * 1024);

        // 不允许 Mixed Content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Before KitKat, images stay off until onPageFinished switches them on, so a page's text
        // shows before its images.
        settings.setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

        String cacheDirPath = MainActivity.instance.getApplicationContext().getCacheDir().getAbsolutePath();
        settings.setAppCachePath(cacheDirPath);

        // Before KitKat an explicit database path is set under the app's data directory for the
        // database storage enabled above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath("/data/data/" + MainActivity.instance.getPackageName() + "/databases/");
        }
        m_webView.setHorizontalScrollBarEnabled(false);//水平不显示
        m_webView.setVerticalScrollBarEnabled(false); //垂直不显示
        // Transparent, so whatever lies beneath the frame layout shows until the page draws.
        m_webView.setBackgroundColor(Color.TRANSPARENT);
        m_webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.i(TAG, " url is : " + url);
                // Only the domain itself or a subdomain stays in the web view. With a domain d,
                // both "d" and "m.d" match, but "xd" does not, because the suffix must start with
                // a dot. Any other url, or one with no host, goes to an external app through
                // ACTION_VIEW; if no app can take it, the exception is logged and nothing loads.
                // Returning true means the web view never loads the url by itself.
                String host = Uri.parse(url).getHost();
                if (host != null && (host.equals(BaseConfig.TESTDOMAIN) || host.endsWith("." + BaseConfig.TESTDOMAIN)
                        || host.equals(BaseConfig.RELEASEDOMAIN) || host.endsWith("." + BaseConfig.RELEASEDOMAIN))) {
                    webView.loadUrl(url);
                } else {
                    // 其他网站不在带有原生接口的页面中打开, 交给系统浏览器
                    try {
                        MainActivity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                // The platform default for this overload forwards the request's url to the String
                // overload, so both paths get the same host check.
                return super.shouldOverrideUrlLoading(webView, webResourceRequest);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(TAG, "onPageStarted: " + url);
                // Recorded for dispatchKeyEvent's back-key routing.
                curLoadUrl = url;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {

                // Turns images on for older versions once the page is done; on KitKat and later
                // the flag is already true, so this is skipped.
                if (m_webView != null && m_webView.getSettings() != null && !m_webView.getSettings().getLoadsImagesAutomatically()) {
                    m_webView.getSettings().setLoadsImagesAutomatically(true);
                }
                Log.i(TAG, "onPageFinished: " + url);
                hideLoading();
            }
        });
    }

    static void hideLoading() {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Returns quietly when there is no dialog, as when a later page finishes after the
                // first one has already closed it.
                if (mLoadingDialog == null) {
                    return;
                }

                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                mLoadingDialog = null;
            }
        });
    }

    /**
     * Lets any thread run script by posting to the UI thread; execute returns false if the view is
     * null, as after close.
     */
    static void executeOnMainThread(final WebView webView, final String js) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsExecutor.execute(webView, js);
            }
        });
    }

    private NLDMXWebView() {
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlerMsg(String msg) {
        Log.d(TAG, "handlerMsg() called with: msg = [" + msg + "]");
        executeOnMainThread(m_webView, "callbackFromNative(" + JSONObject.quote(msg) + ");");
    }

}
