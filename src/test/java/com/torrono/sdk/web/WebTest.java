/*
 * Exercises the web features UnityBridge opens from Unity. OpenWeb starts a separate
 * WebViewActivity, while OpenWebView adds a WebView over MainActivity's content and keeps it in
 * NLDMXWebView.m_webView until CloseWebView. Each page gets a CommonInteractor under the
 * JavaScript name "Android". A recording IAndroidUnity set before each test captures each
 * page-to-Unity call as "method params" and returns a fixed string. Key presses and messages sent
 * to the page are checked as the JavaScript URLs loaded into the view, read back through
 * ShadowWebView.
 */
package com.torrono.sdk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrono.brainadventure.plugin.MainActivity;
import com.torrono.sdk.bridge.UnityBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Part A's web jobs: both web views opened from Unity, the page's "Android" object, keys. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private final UnityBridge bridge = new UnityBridge();
    /**
     * Page-to-Unity calls in the order they arrived, each as the method name, a space, and the
     * params JSON.
     */
    private final List<String> unity = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every call from a page goes to this object, which records the call and returns "from
        // unity: " plus the method name.
        bridge.SetAndroidUnity(new IAndroidUnity() {
            @Override
            public String execUnityMethod(String method, String params) {
                unity.add(method + " " + params);
                return "from unity: " + method;
            }
        });
    }

    private void call(String method, String args) {
        bridge.SafeCall(method, args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The JavaScript a key or message produces is loaded through the main looper, so the looper is
     * drained before the last loaded URL is read.
     */
    private static ShadowWebView page(WebView view) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(view);
    }

    private static KeyEvent down(int keyCode) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    }

    @Test
    public void openWebStartsWebViewActivityAndCloseWebEndsIt() {
        // An empty url opens nothing, so no activity is started.
        call("OpenWeb", "{\"url\":\"\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // args is a JSON string nested inside the outer JSON, hence the double escaping; it
        // carries the orientation and background options.
        call("OpenWeb", "{\"url\":\"http://h5.test/index.html\",\"args\":"
                + "\"{\\\"orientation\\\":\\\"landscape\\\",\\\"backgroundTransparent\\\":false}\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Builds the WebViewActivity from the captured intent, as the system would when the intent
        // is started.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView view = web.findViewById(com.torrono.sdk.R.id.layout_web_webView);
        ShadowWebView shadow = shadowOf(view);
        assertEquals("http://h5.test/index.html", shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("Android") instanceof CommonInteractor);
        // backgroundTransparent false gives a white background.
        assertEquals(Color.WHITE, shadow.getBackgroundColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, web.getRequestedOrientation());

        // a remote-control key becomes page JS
        shadow.pushEntryToHistory("http://h5.test/index.html");
        assertTrue(web.dispatchKeyEvent(down(KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(page(view).getLastLoadedUrl().startsWith("javascript:"));
        // The left key becomes a javascript: URL that carries 37.
        assertTrue(shadow.getLastLoadedUrl().contains("37"));

        call("CloseWeb", "");
        assertTrue(web.isFinishing());
    }

    @Test
    public void openWebViewOverlaysTheStartAndCloseWebViewRemovesIt() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // As with OpenWeb, an empty url adds no view.
        call("OpenWebView", "{\"url\":\"\"}");
        assertEquals(before, content.getChildCount());

        call("OpenWebView", "{\"url\":\"http://h5.test/overlay.html\",\"args\":\"{}\"}");
        assertEquals(before + 1, content.getChildCount());
        WebView view = NLDMXWebView.m_webView;
        assertEquals("http://h5.test/overlay.html", shadowOf(view).getLastLoadedUrl());
        // The overlay view never allows mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());

        // a link on the app's own origin opens in the view, one to another site in the browser
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Both links return true, so the view itself never follows either. The same-origin link is
        // loaded into the view, and the other site is sent to the browser as an ACTION_VIEW
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://h5.test/next.html"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://news.example/today"));
        assertEquals("http://h5.test/next.html", shadowOf(view).getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://news.example/today"), browser.getData());

        // InfoToH5: Unity's data reaches the page's callbackFromNative, "H5_" stripped once
        call("InfoToH5", "{\"method\":\"H5_onShare\",\"data\":\"{\\\"ok\\\":1}\"}");
        String js = page(view).getLastLoadedUrl();
        assertTrue(js.startsWith("javascript:callbackFromNative("));
        // The argument of callbackFromNative is a quoted JSON string. Wrapping it as {"v": ...}
        // lets JSONObject unquote it, and the inner string is then parsed as the message.
        JSONObject sent = new JSONObject(new JSONObject("{\"v\":" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "}").getString("v"));
        assertEquals("onShare", sent.getString("type"));
        assertEquals(1, sent.getJSONObject("data").getInt("ok"));

        // keys that reach the start go to the page: the back key tells it, then fires keydown 8 there
        shadowOf(view).pushEntryToHistory("http://h5.test/overlay.html");
        // The back key is consumed. It first logs a backEvent message under the JsBase tag, then
        // loads JavaScript that fires a keydown with value 8 on the page.
        assertTrue(activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_BACK)));
        assertTrue(ShadowLog.getLogsForTag("JsBase").contains(new ShadowLog.LogItem(Log.INFO, "JsBase",
                "jsCode=callbackFromNative('{\"type\":\"backEvent\",\"data\":\"\"}');", null)));
        js = page(view).getLastLoadedUrl();
        assertTrue(js, js.contains("{value: 8});   _document.dispatchEvent(event);}"));
        // The volume key is not consumed, so it returns false and is left to the system.
        assertFalse(activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_VOLUME_UP)));

        call("CloseWebView", "");
        assertEquals(before, content.getChildCount());
        // Closing removes the view from the content and clears the static reference.
        assertNull(NLDMXWebView.m_webView);
    }

    @Test
    public void pageCallsReachUnity() {
        call("OpenWebView", "{\"url\":\"http://h5.test/p.html\"}");
        CommonInteractor android = (CommonInteractor) shadowOf(NLDMXWebView.m_webView).getJavascriptInterface("Android");
        // finishSelf, finishActivity and closeWebView each send the same H5_closeWebView call with
        // empty args.
        android.finishSelf();
        android.finishActivity();
        android.closeWebView();
        assertEquals("from unity: H5_share", android.execUnityMethod("share", "{}"));
        android.sendMessageToNative("{\"type\":\"pay\",\"data\":\"p1\"}");
        // Text that is not JSON sends nothing to Unity.
        android.sendMessageToNative("not json");
        assertEquals("from unity: H5_getConfigs", android.getConfigs("apiUrl"));
        // Six calls: three closes, share, pay and getConfigs; the bad message added none. Every
        // call is prefixed with "H5_" and wrapped as {"code":0,"data":{...}}.
        assertEquals(6, unity.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("H5_closeWebView {\"code\":0,\"data\":{\"args\":\"\"}}", unity.get(i));
        }
        assertEquals("H5_share {\"code\":0,\"data\":{\"args\":\"{}\"}}", unity.get(3));
        assertEquals("H5_pay {\"code\":0,\"data\":{\"args\":\"p1\"}}", unity.get(4));
        assertEquals("H5_getConfigs {\"code\":0,\"data\":{\"key\":\"apiUrl\"}}", unity.get(5));
        // m_webView is static, so the overlay is closed to leave nothing behind for the next test.
        call("CloseWebView", "");
    }
}
