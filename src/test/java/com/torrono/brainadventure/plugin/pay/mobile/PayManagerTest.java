/*
 * Checks how pay orders are routed by channel and how their results reach either Unity or the
 * page. Results arrive later than the call, so the helpers block on Trade.await: unityResult waits
 * for the n-th Unity message, choose waits for the channel dialog, and pageResult waits for a new
 * callbackFromNative URL on the web view. Each test runs Trade.setUp, clears the JsExecutor
 * listener and builds MainActivity; Config.mChannel decides which payment a page order takes.
 */
package com.torrono.brainadventure.plugin.pay.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.torrono.brainadventure.plugin.MainActivity;
import com.torrono.brainadventure.plugin.common.CommonBridge;
import com.torrono.brainadventure.plugin.util.Config;
import com.torrono.brainadventure.plugin.web.JsExecutor;
import com.torrono.brainadventure.plugin.web.OldWebViewTest;
import com.torrono.brainadventure.plugin.web.WebInteractor;
import com.torrono.test.Trade;
import com.torrono.test.UnityLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The old bridge's pay calls through PayManager: CommonBridge.Pay / vivoGetUserInfo and the page's payOrder. */
@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {
    /**
     * The order the page sends; on the xiaomi_mobile channel its skuCode is copied into
     * Config.mSkuCode.
     */
    private static final String ORDER = "{\"productId\":\"nldmx\",\"orderType\":\"month\",\"skuCode\":\"sku1\"}";

    @Before
    public void start() throws Exception {
        Trade.setUp();
        JsExecutor.mListener = null;
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The data of the n-th payOrderRes Unity got. */
    private static JSONObject unityResult(final int n) throws Exception {
        // Waits until at least n messages exist, with n counted from 1.
        Trade.await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return UnityLog.messages().size() >= n;
            }
        });
        String msg = UnityLog.messages().get(n - 1);
        // The payload follows the first space. The method name before it is joined with the JSON
        // type, so a single assert checks both.
        JSONObject reply = new JSONObject(msg.substring(msg.indexOf(' ') + 1));
        assertEquals("unity.UnityInfoMonitor payOrderRes", msg.substring(0, msg.indexOf(' ')) + " " + reply.getString("type"));
        return reply.getJSONObject("data");
    }

    /**
     * Waits for any alert dialog, clicks item which (counted from 0), and returns the dialog so
     * its items can be checked.
     */
    private static AlertDialog choose(int which) throws Exception {
        Trade.await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
        return dialog;
    }

    /** The page's payOrderRes data, once the page got it. */
    private static JSONObject pageResult(final WebView web, final String before) throws Exception {
        Trade.await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The reply is marked by a change from the URL seen before the call, since the
                // view already holds earlier loads.
                return !before.equals(shadowOf(web).getLastLoadedUrl());
            }
        });
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:callbackFromNative('"));
        // The JSON sits between the first and last single quote of the javascript: URL.
        JSONObject reply = new JSONObject(js.substring(js.indexOf('\'') + 1, js.lastIndexOf('\'')));
        assertEquals("payOrderRes", reply.getString("type"));
        return reply.getJSONObject("data");
    }

    @Test
    public void unityPayOffersLibraryChannelsAndReportsToUnity() throws Exception {
        // A fresh user from Trade.newUser() is passed as clientId.
        new CommonBridge().Pay("{\"channelCode\":\"mobile\",\"clientId\":\"" + Trade.newUser() + "\","
                + "\"productId\":\"nldmx\",\"orderType\":\"month\"}");
        // Item 0 takes the first channel. With no WX client installed, the reply is command 102
        // with code 110029 and an order id of T followed by digits.
        AlertDialog dialog = choose(0);
        assertArrayEquals(new CharSequence[]{"微信支付", "支付宝支付", "小米支付"}, shadowOf(dialog).getItems());
        assertEquals("mobile", Config.mChannel);
        JSONObject data = unityResult(1);
        assertEquals(102, data.getInt("command"));
        assertEquals(110029, data.getInt("code"));
        assertEquals("没有安装微信客户端！", data.getString("msg"));
        assertTrue(data.getString("orderId").matches("T\\d+"));
    }

    @Test
    public void vivoSignInReportsNotSignedInToUnity() {
        // vivoGetUserInfo stores the app code in MainActivity.mAppCode and reports code -1 right
        // away, since no account is signed in.
        new CommonBridge().vivoGetUserInfo("app1", "http://user.example/info", "token");
        assertEquals("app1", MainActivity.mAppCode);
        assertEquals("unity.UnityInfoMonitor {\"type\":\"vivoGetUserInfoRes\",\"data\":"
                + "{\"code\":-1,\"msg\":\"vivo account not signed in\"}}", UnityLog.messages().get(0));
    }

    @Test
    public void pagePayOrderTakesTheChannelsPayment() throws Exception {
        // Opens the H5 overlay with a Unity list this test never reads, and takes the page's
        // "Android" interface.
        WebView web = OldWebViewTest.open(MainActivity.instance, new ArrayList<>());
        WebInteractor page = (WebInteractor) shadowOf(web).getJavascriptInterface("Android");
        // data holds the order as a quoted JSON string, not as a nested object.
        String payOrder = "{\"type\":\"payOrder\",\"data\":" + JSONObject.quote(ORDER) + "}";
        Config.mUserId = Trade.newUser();

        // pay types the library does not know get its own answer
        for (String channel : new String[]{"oppo_mobile", "vivo_mobile"}) {
            Config.mChannel = channel;
            String before = shadowOf(web).getLastLoadedUrl();
            page.sendMessageToNative(payOrder);
            JSONObject refused = pageResult(web, before);
            // Each of the two channels gets code 110028, with the message exactly as written,
            // including its leading space.
            assertEquals(channel, 110028, refused.getInt("code"));
            assertEquals(" response params error", refused.getString("msg"));
        }

        // xiaomi_mobile stores the skuCode before its reply arrives, and that reply is command 110
        // with code -1.
        Config.mChannel = "xiaomi_mobile";
        String before = shadowOf(web).getLastLoadedUrl();
        page.sendMessageToNative(payOrder);
        assertEquals("sku1", Config.mSkuCode);
        JSONObject xiaomi = pageResult(web, before);
        assertEquals(110, xiaomi.getInt("command"));
        assertEquals(-1, xiaomi.getInt("code"));

        // An empty channel shows the chooser; item 1 gives command 103 with code 6001 and the
        // expected cancel message.
        Config.mChannel = "";
        before = shadowOf(web).getLastLoadedUrl();
        page.sendMessageToNative(payOrder);
        choose(1);
        JSONObject alipay = pageResult(web, before);
        assertEquals(103, alipay.getInt("command"));
        assertEquals(6001, alipay.getInt("code"));
        assertEquals("用户取消支付", alipay.getString("msg"));
        page.release();
    }
}
