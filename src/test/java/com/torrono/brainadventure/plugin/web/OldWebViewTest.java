/*
 * Robolectric tests of the H5 overlay that Unity opens through CommonBridge.openWebByView, which
 * is held in the static NLDMXWebView.m_webView, and of the calls its page makes on the "Android"
 * interface. open() stands in for Unity with a proxy IAndroidUnity that records each call as "name
 * arg"; it then makes the host service unbindable, runs initSDK, opens the page and idles the main
 * looper so the posted view work is done. The tests drive the view's client, key events and
 * interface directly, then check the loaded javascript: URLs, the recorded Unity calls and whether
 * m_webView has been cleared. open() and noHost() are also called from the pay and bridge tests.
 */
package com.torrono.brainadventure.plugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.torrono.brainadventure.plugin.BaseConfig;
import com.torrono.brainadventure.plugin.MainActivity;
import com.torrono.brainadventure.plugin.common.CommonBridge;
import com.torrono.brainadventure.plugin.dailog.LoadingDialog;
import com.torrono.brainadventure.plugin.util.Config;
import com.torrono.test.WeChat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The old H5 overlay opened by Unity through CommonBridge, and the page's calls on its "Android" object. */
@RunWith(RobolectricTestRunner.class)
public class OldWebViewTest {
    static final String URL = "http://h5.example/game";
    MainActivity activity;
    CommonBridge bridge = new CommonBridge();
    List<String> unity = new ArrayList<>();

    /** As on a device without the host app: binding its service fails. */
    public static void noHost() {
        // The component is declared unbindable on the Robolectric application, so any attempt to
        // bind it fails.
        shadowOf(activityApp()).declareComponentUnbindable(new android.content.ComponentName(
                "com.torrono.brainadventure", "com.torrono.ott.base.common.service.HostService"));
    }

    private static android.app.Application activityApp() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Opens the overlay the way Unity does: hand in its IAndroidUnity, then openWebByView. */
    public static WebView open(MainActivity activity, List<String> unity) {
        // Each call is recorded as its first argument, a space, then its second. isTest answers
        // "True" and every other call answers "done", which execUnityMethod then hands back to the
        // page.
        new JsExecutor().setAndroidUnity((IAndroidUnity) Proxy.newProxyInstance(IAndroidUnity.class.getClassLoader(),
                new Class<?>[]{IAndroidUnity.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object p, Method m, Object[] a) {
                        unity.add(a[0] + " " + a[1]);
                        return "isTest".equals(a[0]) ? "True" : "done";
                    }
                }));
        noHost();
        new CommonBridge().initSDK();
        new CommonBridge().openWebByView(URL);
        // The overlay is opened through posted work, so the looper is idled before m_webView is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return NLDMXWebView.m_webView;
    }

    @Before
    public void start() {
        // m_webView is static, so it is cleared here to keep a view from an earlier test from
        // being reused.
        NLDMXWebView.m_webView = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    String page(WebView web) {
        // Idles first so that posted loadUrl calls have landed before the last URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void openMessagesBackKeyAndClose() {
        WebView web = open(activity, unity);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(URL, shadow.getLastLoadedUrl());
        // The first Unity call is isTest, with an empty second argument.
        assertEquals("isTest ", unity.get(0));
        // A LoadingDialog shows while the page loads, and it is dismissed once onPageFinished has
        // run and the looper is idled.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadow.getJavascriptInterface("Player") instanceof PlayerInteractor);
        assertTrue(shadow.getJavascriptInterface("Effect") instanceof EffectInteractor);
        shadow.getWebViewClient().onPageStarted(web, URL, null);
        shadow.getWebViewClient().onPageFinished(web, URL);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // data is itself a JSON string, so its inner quotes are escaped twice.
        String info = "{\"type\":\"baseInfo\",\"data\":\"{\\\"channel\\\":\\\"c1\\\",\\\"userId\\\":\\\"u1\\\"}\"}";
        bridge.infoToH5(info);
        // infoToH5 passes the message to the page as a quoted JS string, and the channel from a
        // baseInfo message is also stored in Config.mChannel.
        assertEquals("javascript:callbackFromNative(" + org.json.JSONObject.quote(info) + ");", page(web));
        assertEquals("c1", Config.mChannel);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the game's page is shown, the back key is consumed and sent to the page as
        // backEvent.
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals("javascript:callbackFromNative('{\"type\":\"backEvent\",\"data\":\"\"}');", page(web));
        web.loadUrl("http://other.example/");
        shadow.setCanGoBack(true);
        shadow.getWebViewClient().onPageStarted(web, "http://other.example/", null);
        activity.dispatchKeyEvent(back); // another site: the web view goes back, the page is not told
        assertEquals("http://other.example/", page(web));
        WebInteractor android = (WebInteractor) shadow.getJavascriptInterface("Android");
        // Once the domain is set to other.example, back is sent to the page again.
        android.setUrlDomain("other.example");
        activity.dispatchKeyEvent(back);
        assertTrue(page(web).contains("backEvent"));
        BaseConfig.TESTDOMAIN = "test.h5.example";

        // closeWebView also does its work through posted work, so m_webView becomes null only
        // after the looper idles.
        bridge.closeWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(NLDMXWebView.m_webView);
    }

    @Test
    public void onlyTheGamesPagesOpenInTheBridgedView() {
        WebView web = open(activity, unity);
        // The view never allows mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Both links return true. A same-host link loads in the bridged view, while another host
        // is handed to an external activity with the URL as its data, and the view keeps its page.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://h5.example/level2"));
        assertEquals("http://h5.example/level2", page(web));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.com/"));
        assertEquals("http://h5.example/level2", page(web));
        assertEquals("https://www.example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageCallsOnAndroid() throws Exception {
        WebView web = open(activity, unity);
        WebInteractor android = (WebInteractor) shadowOf(web).getJavascriptInterface("Android");
        android.log("hello from page");
        // log writes to logcat under the WebInteractor tag.
        assertEquals("hello from page", ShadowLog.getLogsForTag("WebInteractor").get(0).msg);
        assertEquals("done", android.execUnityMethod("score", "9"));
        // Messages that have a type reach Unity's UnityInfoMonitor unchanged; the recorded list
        // shows that the one without a type is not passed on.
        android.sendMessageToNative("{\"type\":\"baseInfo\",\"data\":1}");
        android.sendMessageToNative("{\"type\":\"share\"}");
        android.sendMessageToNative("{\"data\":1}");
        assertEquals("[isTest , score 9, UnityInfoMonitor {\"type\":\"baseInfo\",\"data\":1}, UnityInfoMonitor {\"type\":\"share\"}]",
                unity.toString());
        assertFalse(android.checkWXInstalled());

        // screenShot saves under an nldmx folder and returns the path; a name that climbs out of
        // the folder with ../ gets null instead.
        String shot = android.screenShot("a.png");
        assertTrue(new File(shot).isFile());
        assertTrue(shot.endsWith("/nldmx/a.png"));
        assertNull(android.screenShot("../b.png"));
        List<BaseReq> sent = WeChat.present();
        android.openApplet("gh_1", 1, "pages/a");
        // The page's share calls add to the same WX request list that the bridge's calls do.
        android.ShareToWX(0, "", shot);
        android.ShareWebpageToWX(1, "", URL, "t", "d", shot);
        assertEquals("pages/a", ((WXLaunchMiniProgram.Req) sent.get(0)).path);
        assertTrue(((SendMessageToWX.Req) sent.get(1)).message.mediaObject instanceof WXImageObject);
        assertEquals(URL, ((WXWebpageObject) ((SendMessageToWX.Req) sent.get(2)).message.mediaObject).webpageUrl);

        // finishSelf reports closeWebView to Unity and clears m_webView; finishActivity, called on
        // a reopened view, clears it as well.
        android.finishSelf();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("UnityInfoMonitor {\"type\":\"closeWebView\"}", unity.get(unity.size() - 1));
        assertNull(NLDMXWebView.m_webView);
        web = open(activity, unity);
        ((WebInteractor) shadowOf(web).getJavascriptInterface("Android")).finishActivity();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(NLDMXWebView.m_webView);
        // With no Unity listener set, execUnityMethod returns its fixed fallback text instead of
        // reaching Unity.
        JsExecutor.mListener = null;
        assertEquals("SDK无法调用Unity", android.execUnityMethod("score", "9"));
    }
}
