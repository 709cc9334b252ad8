/*
 * Checks the WeChat features reached from Unity through WXUnityBridge.SafeCall: init, the install
 * check, login, pay, subscribe, mini program launch, and image and webpage shares. Requests handed
 * to WeChat are captured through the WeChat test helper once wechatPresent() has run. WeChat's
 * answers are replayed by sending a response bundle through MMessageActV2 to WXEntryActivity or
 * WXPayEntryActivity, and the replies are read from UnityLog. The static WXApiManager instance is
 * cleared by reflection before and after each test. Pausing and resuming MainActivity is how a
 * login or pay that never got an answer is cancelled.
 */
package com.torrono.sdk.wx.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.torrono.brainadventure.plugin.MainActivity;
import com.torrono.brainadventure.plugin.wxapi.WXEntryActivity;
import com.torrono.brainadventure.plugin.wxapi.WXPayEntryActivity;
import com.torrono.ott.lib.pay.interfaces.IPayCallback;
import com.torrono.sdk.wx.WX;
import com.torrono.sdk.wx.third.WXApiManager;
import com.torrono.test.UnityLog;
import com.torrono.test.WeChat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** WeChat from Unity (part B): the start, then SafeCall as Unity calls it; WeChat answers through the entry activities. */
@RunWith(RobolectricTestRunner.class)
public class WXUnityBridgeTest {
    /**
     * Kept so tests can pause and resume MainActivity, which runs its onResume check for
     * unanswered requests.
     */
    private ActivityController<MainActivity> start;
    private MainActivity activity;
    /** Requests handed to WeChat, kept once wechatPresent() has run. */
    private List<BaseReq> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Called here as well as after each test, so the first test also starts with no manager.
        newProcess();
        start = Robolectric.buildActivity(MainActivity.class).setup();
        activity = start.get();
    }

    /** The manager is one per process: each test starts with none, and leaves nothing pending for the next. */
    @After
    public void newProcess() throws Exception {
        // Sets the private static mInstance to null through reflection, so the next use creates a
        // new manager.
        Field one = WXApiManager.class.getDeclaredField("mInstance");
        one.setAccessible(true);
        one.set(null, null);
    }

    /**
     * A new bridge is made for every call. The returned WXCallResult's success flag is checked
     * where the bridge logs nothing.
     */
    private static WXCallResult call(String func, String content) {
        return new WXUnityBridge().SafeCall(func, content);
    }

    private static JSONObject reply(String method) throws Exception {
        return UnityLog.lastResult(method);
    }

    private static void init() {
        // The app id registered here is the same appid the replayed answers carry in their content
        // URI.
        call("WX_WXInit", "{\"wxId\":\"wx5f1d\"}");
    }

    private void wechatPresent() throws Exception {
        sent = WeChat.present();
    }

    /** WeChat's answer, sent to the entry activity through the SDK's own message channel. */
    private Activity answer(Class<? extends Activity> entry, BaseResp resp) {
        // The response is written into a bundle with the SDK's token key and sent through
        // MMessageActV2 to the entry class, as WeChat would send it.
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=wx5f1d";
        args.bundle = bundle;
        // send reports true once the start intent has been issued. The intent is then taken from
        // the shadow and used to build the entry activity, which handles the answer in its setup.
        assertTrue(MMessageActV2.send(activity, args));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    private String png(int w, int h) throws Exception {
        // Every call writes the same share.png in the cache directory, so a later call overwrites
        // the image.
        File file = new File(activity.getCacheDir(), "share.png");
        OutputStream out = new FileOutputStream(file);
        try {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file.getPath();
    }

    @Test
    public void initThenInstalledAnswersFalse() throws Exception {
        init();
        // After init alone WeChat is absent, so the check still succeeds with code 0 and reports
        // isInstall false.
        call("WX_IsWXInstalled", "");
        JSONObject r = reply("WX_IsWXInstalled");
        assertEquals(0, r.getInt("code"));
        assertFalse(r.getJSONObject("data").getBoolean("isInstall"));
    }

    @Test
    public void unknownNameFails() {
        // Unlike UnityBridge, an unknown name here gives only success false and logs no reply.
        assertFalse(call("WX_Nothing", "{}").success);
        assertTrue(UnityLog.messages().isEmpty());
    }

    @Test
    public void loginAnswerGivesCodeToUnity() throws Exception {
        init();
        wechatPresent();
        assertTrue(call("WX_WXLogin", "").success);
        // Login sends a SendAuth request with the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "081aBc";
        // The entry activity finishes itself after handling the answer, and the response's code
        // reaches Unity as thirdId.
        assertTrue(answer(WXEntryActivity.class, resp).isFinishing());
        JSONObject r = reply("WX_WXLogin");
        assertEquals(0, r.getInt("code"));
        assertEquals("081aBc", r.getJSONObject("data").getString("thirdId"));

        start.pause().resume(); // answered: nothing pending
        // The answered login is no longer pending, so the resume logs nothing and only the one
        // reply exists.
        assertEquals(1, UnityLog.messages().size());

        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        answer(WXEntryActivity.class, resp);
        // A denied answer gives a message made from the SDK error code, here -4 for
        // ERR_AUTH_DENIED.
        assertEquals("errorCode -4", reply("WX_WXLogin").getString("message"));
    }

    @Test
    public void pendingLoginAndPayCancelOnResume() throws Exception {
        // Calls WX.Init directly instead of WX_WXInit; the login is sent before wechatPresent, so
        // nothing captures or answers it.
        WX.Init(activity, "wx5f1d");
        call("WX_WXLogin", ""); // the real SDK: WeChat absent, nothing answers
        wechatPresent();
        call("WX_WXPay", "{\"appId\":\"wx5f1d\",\"prepayId\":\"wx2017\"}");
        // The resume cancels both unanswered requests, each with its own fixed message.
        start.pause().resume();
        assertEquals("取消登录", reply("WX_WXLogin").getString("message"));
        assertEquals("支付取消", reply("WX_WXPay").getString("message"));
        // A second resume adds nothing, so each pending request is cancelled only once: two
        // messages in all.
        start.pause().resume();
        assertEquals(2, UnityLog.messages().size());
    }

    @Test
    public void payAnswersOkAndCancelled() throws Exception {
        init();
        wechatPresent();
        call("WX_WXPay", "{\"appId\":\"wx5f1d\",\"partnerId\":\"1900\",\"prepayId\":\"wx2017\","
                + "\"noncestr\":\"5K8\",\"timestamp\":\"1412000000\",\"sign\":\"C380B\"}");
        // The request is built from the JSON fields: timestamp becomes timeStamp, and packageValue
        // is always set to "Sign=WXPay".
        PayReq req = (PayReq) sent.get(0);
        assertEquals("wx2017", req.prepayId);
        assertEquals("1412000000", req.timeStamp);
        assertEquals("Sign=WXPay", req.packageValue);

        final List<String> phonePay = new ArrayList<>(); // the pay library's phone payment waits for it too
        // The pay library's phone payment has its own callback on a separate WXApiManager. The
        // same pay answer reaches it as "102 0 success".
        com.torrono.ott.lib.pay.nldmx_mobile.WXApiManager.getInstance().setmPayCallback(new IPayCallback() {
            @Override
            public void onHttpResponse(int command, int code, String orderId, String content) {
                phonePay.add(command + " " + code + " " + content);
            }
        });
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        assertTrue(answer(WXPayEntryActivity.class, resp).isFinishing());
        start.pause().resume(); // answered: no cancel follows
        assertEquals(0, reply("WX_WXPay").getInt("code"));
        assertEquals("[102 0 success]", phonePay.toString());
        // The callback is removed so later answers in this test do not reach it.
        com.torrono.ott.lib.pay.nldmx_mobile.WXApiManager.getInstance().setmPayCallback(null);

        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(WXPayEntryActivity.class, resp);
        JSONObject r = reply("WX_WXPay");
        // A cancelled answer gets code -1 and the same message as the cancel on resume.
        assertEquals(-1, r.getInt("code"));
        assertEquals("支付取消", r.getString("message"));
    }

    @Test
    public void payChecks() throws Exception {
        init();
        call("WX_WXPay", "{\"appId\":\"wx5f1d\",\"prepayId\":\"wx2017\"}");
        // Before wechatPresent, pay stops at once with a fixed message and sends nothing.
        assertEquals("没有安装微信客户端！", reply("WX_WXPay").getString("message"));

        wechatPresent();
        call("WX_WXPay", "{\"prepayId\":\"wx2017\"}");
        // A missing appId is reported under that text and nothing is handed to WeChat.
        assertEquals("appId is null", reply("WX_WXPay").getString("message"));
        assertTrue(sent.isEmpty());

        // With a preEntrustwebId and no appId, pay sends a WXOpenBusinessWebview request instead,
        // with businessType 12 and the id under pre_entrustweb_id.
        call("WX_WXPay", "{\"preEntrustwebId\":\"5778aadY9nltAsZzXixCkFIGYnV2V\"}");
        WXOpenBusinessWebview.Req req = (WXOpenBusinessWebview.Req) sent.get(0);
        assertEquals(12, req.businessType);
        assertEquals("5778aadY9nltAsZzXixCkFIGYnV2V", req.queryInfo.get("pre_entrustweb_id"));
    }

    @Test
    public void accountLoginSendsTemplate() throws Exception {
        init();
        wechatPresent();
        call("WX_WXAccountLogin", "{\"templateId\":\"tmpl-7\"}");
        SubscribeMessage.Req req = (SubscribeMessage.Req) sent.get(0);
        assertEquals("tmpl-7", req.templateID);
        // The template id is copied into a SubscribeMessage request, and the scene is set to 1000.
        assertEquals(1000, req.scene);
    }

    @Test
    public void openAppletSendsMiniProgram() throws Exception {
        init();
        wechatPresent();
        call("WX_OpenApplet", "{\"userName\":\"gh_d43f\",\"path\":\"pages/index?x=1\",\"miniprogramType\":5}");
        WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) sent.get(0);
        assertEquals("gh_d43f", req.userName);
        assertEquals("pages/index?x=1", req.path);
        // The miniprogramType 5 from Unity arrives in the request as 2, so the type is mapped
        // rather than copied.
        assertEquals(2, req.miniprogramType);
    }

    @Test
    public void shareImageToFriendAndGroup() throws Exception {
        init();
        wechatPresent();
        // A 300x200 image is shared first to a friend (WXSceneSession) and then to the group
        // (WXSceneTimeline).
        String path = png(300, 200);
        call("WX_ShareToWXFriend", "{\"title\":\"t\",\"desc\":\"d\",\"path\":\"" + path + "\"}");
        assertEquals(0, reply("WX_ShareToWXFriend").getInt("code"));
        call("WX_ShareToWXGroup", "{\"path\":\"" + path + "\"}");
        assertEquals(0, reply("WX_ShareToWXGroup").getInt("code"));

        SendMessageToWX.Req friend = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
        assertTrue(friend.message.mediaObject instanceof WXImageObject);
        Bitmap thumb = BitmapFactory.decodeByteArray(friend.message.thumbData, 0, friend.message.thumbData.length);
        // The thumbnail is rescaled to a width of 150 from the 300-pixel source.
        assertEquals(150, thumb.getWidth());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) sent.get(1)).scene);

        call("WX_ShareToWXFriend", "{\"title\":\"t\"}");
        assertEquals("图片地址为空", reply("WX_ShareToWXFriend").getString("message"));
        // With invalid image data refused, decoding a missing file gives no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no image from a missing file
        call("WX_ShareToWXGroup", "{\"path\":\"" + new File(activity.getCacheDir(), "gone.png") + "\"}");
        assertEquals("图片无法读取", reply("WX_ShareToWXGroup").getString("message"));
        // Neither failed share was sent, so only the first two requests exist.
        assertEquals(2, sent.size());
    }

    @Test
    public void shareWebpageWithFileThumbAndChecks() throws Exception {
        init();
        wechatPresent();
        call("WX_ShareWebpageToWXFriend", "{\"webpageUrl\":\"https://example.org/a\",\"title\":\"t\",\"imgPath\":\"" + png(64, 64) + "\"}");
        // A local file thumbnail is read at once, and the webpage share goes to a friend as
        // WXSceneSession.
        assertEquals(0, reply("WX_ShareWebpageToWXFriend").getInt("code"));
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals("https://example.org/a", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);

        // A missing webpageUrl is checked before the image, and a missing imgPath after it; each
        // gets its own message and nothing is sent.
        call("WX_ShareWebpageToWXFriend", "{\"imgPath\":\"/x.png\"}");
        assertEquals("网页地址为空", reply("WX_ShareWebpageToWXFriend").getString("message"));
        call("WX_ShareWebpageToWXFriend", "{\"webpageUrl\":\"https://example.org/a\"}");
        assertEquals("图片地址为空", reply("WX_ShareWebpageToWXFriend").getString("message"));
        assertEquals(1, sent.size());

        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no image from a missing file
        call("WX_ShareWebpageToWXFriend", "{\"webpageUrl\":\"https://example.org/a\",\"imgPath\":\"/gone.png\"}");
        // An image path that cannot be decoded does not fail the webpage share: it is sent with
        // code 0 and no thumbData.
        assertEquals(0, reply("WX_ShareWebpageToWXFriend").getInt("code"));
        assertNull(((SendMessageToWX.Req) sent.get(1)).message.thumbData);
    }

    @Test
    public void shareWebpageToGroupLoadsHttpThumb() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A loopback HTTP server on port 0, so the system picks a free port. It serves a 400x400
        // PNG at /thumb.png, answers 404 for any other path, and records each path asked for.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> asked = new ArrayList<>();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                asked.add(ex.getRequestURI().getPath());
                boolean found = ex.getRequestURI().getPath().equals("/thumb.png");
                // A length of -1 tells HttpServer to send no body with the 404.
                ex.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
                if (found) ex.getResponseBody().write(png.toByteArray());
                ex.close();
            }
        });
        server.start();
        try {
            init();
            wechatPresent();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            for (String thumb : new String[]{"/thumb.png", "/gone.png"}) {
                call("WX_ShareWebpageToWXGroup", "{\"webpageUrl\":\"https://example.org/b\",\"imgPath\":\"" + base + thumb + "\"}");
                // The reply comes back with code 0 before the thumbnail is fetched, and the
                // request reaches WeChat later.
                assertEquals(0, reply("WX_ShareWebpageToWXGroup").getInt("code"));
                int before = sent.size();
                // Polls until a new request is captured: each round drains the main looper and
                // sleeps 25 ms, up to 200 rounds, about 5 seconds in all.
                for (int i = 0; i < 200 && sent.size() == before; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(25);
                }
            }
        } finally {
            server.stop(0);
        }
        // Both thumbnails were fetched over HTTP, in the order they were shared.
        assertEquals(List.of("/thumb.png", "/gone.png"), asked);
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        // The 400-pixel download is also scaled to a width of 150.
        assertEquals(150, thumb.getWidth());
        // A thumbnail that cannot be loaded: the share still goes, without one.
        assertNull(((SendMessageToWX.Req) sent.get(1)).message.thumbData);
    }
}
