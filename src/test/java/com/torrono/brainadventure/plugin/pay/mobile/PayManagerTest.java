package com.torrono.brainadventure.plugin.pay.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.torrono.brainadventure.plugin.MainActivity;
import com.torrono.brainadventure.plugin.util.Config;
import com.torrono.test.Trade;
import com.torrono.test.UnityLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The old bridge's pay calls, made as CommonBridge.Pay / vivoGetUserInfo and WebInteractor's payOrder make them. */
@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {
    private static final String ORDER = "{\"productId\":\"nldmx\",\"orderType\":\"month\"}";

    @Before
    public void start() throws Exception {
        Trade.setUp();
        Robolectric.buildActivity(MainActivity.class).setup();
        Config.mChannel = "mobile";
        Config.mUserId = Trade.newUser();
    }

    /** The data of the n-th payOrderRes Unity got. */
    private static JSONObject unityResult(int n) throws Exception {
        Trade.await(() -> UnityLog.messages().size() >= n);
        List<String> all = UnityLog.messages();
        String msg = all.get(n - 1);
        JSONObject reply = new JSONObject(msg.substring(msg.indexOf(' ') + 1));
        assertEquals("unity.UnityInfoMonitor payOrderRes", msg.substring(0, msg.indexOf(' ')) + " " + reply.getString("type"));
        return reply.getJSONObject("data");
    }

    @Test
    public void weixinWithoutWeChatReportsToUnity() throws Exception {
        new PayManager(MainActivity.instance).pay("weixin.app", ORDER);
        JSONObject data = unityResult(1);
        assertEquals(102, data.getInt("command"));
        assertEquals(110029, data.getInt("code"));
        assertEquals("没有安装微信客户端！", data.getString("msg"));
        assertEquals(true, data.getString("orderId").matches("T\\d+"));
    }

    @Test
    public void alipayCancelReachesPage() throws Exception {
        WebView web = new WebView(MainActivity.instance);
        new PayManager(MainActivity.instance, web, null).pay("alipay.app.v2", ORDER);
        Trade.await(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("javascript:callbackFromNative('{\"type\":\"payOrderRes\",\"data\":"
                + "{\"command\":103,\"code\":6001,\"orderId\":\"\",\"msg\":\"用户取消支付\"}}');", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void dialogOffersLibraryChannelsAndXiaomiLoginIsRefused() throws Exception {
        new PayManager(MainActivity.instance).showPayDialog(ORDER);
        Trade.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"微信支付", "支付宝支付", "小米支付"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(2);
        JSONObject data = unityResult(1);
        assertEquals(110, data.getInt("command"));
        assertEquals(-1, data.getInt("code"));
    }

    @Test
    public void channelsWithoutLibraryPaymentFail() throws Exception {
        PayManager manager = new PayManager(MainActivity.instance);
        manager.pay("oppo.app", ORDER);
        manager.pay("vivo", ORDER);
        assertEquals("不支持的支付方式：oppo.app", unityResult(1).getString("msg"));
        assertEquals(110028, unityResult(2).getInt("code"));
        assertEquals("不支持的支付方式：vivo", unityResult(2).getString("msg"));
    }

    @Test
    public void vivoSignInReportsNotSignedInToUnity() throws Exception {
        VivoApiManager.getInstance().setCallback(MainActivity.instance, MainActivity.mCallback);
        VivoApiManager.getInstance().requestAuthCode();
        assertEquals("unity.UnityInfoMonitor {\"type\":\"vivoGetUserInfoRes\",\"data\":"
                + "{\"code\":-1,\"msg\":\"vivo account not signed in\"}}", UnityLog.messages().get(0));
    }
}
