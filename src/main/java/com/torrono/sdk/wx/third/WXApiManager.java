/*
 * Holds one shared WeChat API object and the state of pending login and payment requests.
 * registerToWX, called through Init, creates and registers the API object and keeps the context;
 * each request method then builds a WeChat request and sends it through that object, so Init must
 * run first. Login and pay store their callback and set a pending flag. onLoginResp and onPayResp,
 * given WeChat response objects, clear the flag and call back, while OnActivityResume reports a
 * fail or cancel for any request still flagged. Shares return without waiting for a result, and
 * webpage shares with an http(s) image download the thumbnail on a new thread.
 */
package com.torrono.sdk.wx.third;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.torrono.sdk.wx.tools.Util;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class WXApiManager {

    private static final String TAG = "WXApiManager";
    private static WXApiManager mInstance = null;
    /**
     * Null until registerToWX runs; every method that sends a request or checks installation uses
     * it.
     */
    private IWXAPI mWXApi;
    /**
     * Kept from registration for Glide thumbnail downloads.
     */
    private Context mContext;
    /**
     * Only the latest listener is kept, so a second WXLogin replaces the first.
     */
    private IWXLoginCallback mWXLoginCallback;
    /**
     * True from WXLogin until onLoginResp or OnActivityResume clears it.
     */
    private boolean isLogining = false;
    /**
     * True from WXPay until onPayResp or OnActivityResume clears it.
     */
    private boolean isPayining = false;
    private IWXPayCallback mWXPayCallback;

    private WXApiManager() {
        super();
    }

    /**
     * Creates the single instance lazily; the inner null check under the class lock stops two
     * threads that both saw null from each creating one.
     */
    public static WXApiManager getInstance() {
        if (mInstance == null) {
            synchronized (WXApiManager.class) {
                if (mInstance == null) {
                    mInstance = new WXApiManager();
                }
            }
        }
        return mInstance;
    }

    public void Init(Context context, String wxId) {
        registerToWX(context, wxId);
    }

    public void registerToWX(Context context, String wxId) {
        mContext = context;
        // Calling Init again replaces both the API object and the stored context.
        mWXApi = WXAPIFactory.createWXAPI(context, wxId, true);
        mWXApi.registerApp(wxId);
    }

    public void handleIntent(Intent intent, IWXAPIEventHandler listener) {
        // Passes a WeChat result intent to the listener; this needs registerToWX to have run.
        mWXApi.handleIntent(intent, listener);
    }

    //发送到微信好友和群
    public boolean ShareToWX(int scene, String openId, String title, String description, String path) {
        // The full image is sent, and a 150x150 scaled copy becomes the thumbnail. A missing or
        // undecodable image sends nothing and gives false.
        Bitmap bmp = BitmapFactory.decodeFile(path);
        if (bmp == null) {
            return false;
        }
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.title = title;
        msg.description = description;
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
        msg.thumbData = Util.bmpToByteArray(thumbBmp, false);  // 设置缩略图
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        // 0 selects the chat session and any other value the timeline, so 1 and 2 both post to the
        // timeline.
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        mWXApi.sendReq(req);
        return true;
    }

    private String buildTransaction(final String type) {
        // For example, "img" at 1234 ms gives "img1234"; a null type gives only the digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    // type 0 微信好友 1 朋友圈
    public void ShareWebpageToWX(final int type, String openId, final String webpageUrl, final String title, final String description, final String imgPath) {

        // Returns without sending, and without telling the caller, when WeChat is absent or the
        // path is null.
        if (!mWXApi.isWXAppInstalled()) {
            return;
        }

        if (imgPath == null) {
            return;
        }

        Log.i(TAG, "ShareWebpageToWX = " + imgPath);

        // 网络图片在子线程中下载缩略图
        if (imgPath.startsWith("http://") || imgPath.startsWith("https://")) {
            Thread thread = new Thread() {
                @Override
                public void run() {

                    Bitmap thumbBmp = null;
                    try {
                        // get() blocks this worker thread until Glide returns a 150x150 bitmap; if
                        // it throws, thumbBmp stays null.
                        thumbBmp = Glide.with(mContext).asBitmap()
                                .load(imgPath)
                                .submit(150, 150).get();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Runs on the worker thread, so this request goes out after ShareWebpageToWX
                    // has already returned.
                    sendPicSharedReq(type, webpageUrl, title, description, thumbBmp);
                }
            };
            thread.start();
        } else {

            File file = new File(imgPath);

            // A missing file is only logged; the share below still goes out.
            if (!file.exists()) {
                Log.i(TAG, "ShareWebpageToWX: " + imgPath + " 不存在");
            }

            // The full-size bitmap is released as soon as the thumbnail exists. An image that
            // cannot be decoded leaves the share without a thumbnail, as a failed download does.
            Bitmap bmp = BitmapFactory.decodeFile(imgPath);
            Bitmap thumbBmp = null;
            if (bmp != null) {
                thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
                bmp.recycle();
            }

            sendPicSharedReq(type, webpageUrl, title, description, thumbBmp);
        }
    }

    /**
     * Shared by the remote and local image paths; thumbBmp may be null.
     */
    private void sendPicSharedReq(int type, String webpageUrl, String title, String description, Bitmap thumbBmp) {

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);  // 设置缩略图

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // Same mapping as ShareToWX: 0 gives the chat session, and any other value gives the
        // timeline.
        req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        mWXApi.sendReq(req);
    }

    public void WXAccountLogin(String templateId) {
        Log.i(TAG, "WXAccountLogin  " + templateId);
        // Sends a subscribe-message request with fixed scene and reserved values and the given
        // template id; no callback or pending flag is kept for it.
        final SubscribeMessage.Req subscribeMsg = new SubscribeMessage.Req();
        subscribeMsg.scene = 1000;
        subscribeMsg.templateID = templateId;
        subscribeMsg.reserved = "nldmx";
        mWXApi.sendReq(subscribeMsg);
    }

    public boolean isWxInstalled() {
        return mWXApi.isWXAppInstalled();
    }

    public void WXLogin(IWXLoginCallback listener) {
        mWXLoginCallback = listener;
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_torrono_nldmx";
        req.transaction = "login";
        mWXApi.sendReq(req);
        // Set after sending, so OnActivityResume reports a fail if the app resumes before any
        // login response clears it.
        isLogining = true;
    }

    //新订单支付
    public void WXPay(AddOrderResponseBean orderBean, IWXPayCallback listener) {

        mWXPayCallback = listener;

        Log.e(TAG, "pay: bean=" + orderBean.toString());

        //如果预扣费协议钱包id为空，直接支付
        if (TextUtils.isEmpty(orderBean.getPreEntrustwebId())) {
            //支付消息
            PayReq request = new PayReq();
            request.appId = orderBean.getAppId();
            request.partnerId = orderBean.getPartnerId();
            request.prepayId = orderBean.getPrepayId();
            request.packageValue = "Sign=WXPay";
            request.nonceStr = orderBean.getNoncestr();
            request.timeStamp = orderBean.getTimestamp();
            request.sign = orderBean.getSign();
            mWXApi.sendReq(request);
        } else { //预扣费协议
            WXOpenBusinessWebview.Req req = new WXOpenBusinessWebview.Req();
            req.businessType = 12;
            HashMap<String, String> infoMap = new HashMap<>();
            infoMap.put("pre_entrustweb_id", orderBean.getPreEntrustwebId());
            req.queryInfo = infoMap;
            mWXApi.sendReq(req);
        }
        // Set on both paths, so a resume before onPayResp reports a cancel.
        isPayining = true;
    }

    public void onLoginResp(final BaseResp resp) {
        // Cleared for every response, including share responses, before the type is checked.
        isLogining = false;

        int errorCode = resp.errCode;
        // With ERR_OK, an auth response yields the code, a share response is only logged, and any
        // other type is a fail naming its code and type. Any non-OK code, whatever the type,
        // reaches the login callback as "errorCode " followed by the number.
        if (errorCode == BaseResp.ErrCode.ERR_OK) {
            if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                String code = ((SendAuth.Resp) resp).code;
                Log.i(TAG, "agree " + code);
                if (mWXLoginCallback != null) {
                    mWXLoginCallback.OnSuccess(code);
                }
            } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                Log.i(TAG, "share complete");
            } else {
                if (mWXLoginCallback != null) {
                    mWXLoginCallback.OnFail("errorCode " + errorCode + "  type=" + resp.getType());
                }
            }
        } else {
            if (mWXLoginCallback != null) {
                mWXLoginCallback.OnFail("errorCode " + errorCode);
            }
        }
    }

    public void onPayResp(final BaseResp resp) {
        // Cleared for any response, but only PayResp instances reach the callback; a response of
        // any other type calls back nothing.
        isPayining = false;
        if (mWXPayCallback == null) {
            return;
        }
        if (resp instanceof PayResp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                mWXPayCallback.OnSuccess();
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                mWXPayCallback.OnCancel();
            } else {
                // Other codes fail with the message and the code appended.
                mWXPayCallback.OnFail("支付失败" + resp.errCode);
            }
        }
    }

    public void OnActivityResume() {
        // Reports whatever is still pending at resume: a login as a fail and a payment as a
        // cancel. If the matching response handler already ran, the flags are false and nothing is
        // reported here.
        if (isLogining) {
            if (mWXLoginCallback != null) {
                mWXLoginCallback.OnFail("取消登录");
            }
            isLogining = false;
        }
        if (isPayining) {
            if (mWXPayCallback != null) {
                mWXPayCallback.OnCancel();
            }
            isPayining = false;
        }
    }

    public void openApplet(String appId, int miniprogramType, String path) {
        WXLaunchMiniProgram.Req launchMiniProgramReq = new WXLaunchMiniProgram.Req();
        launchMiniProgramReq.userName = appId;  // 填小程序原始id
        // An empty or null path leaves the path unset.
        if (!TextUtils.isEmpty(path)) {
            launchMiniProgramReq.  path = path;        //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        }
        // Only the release and test constants are kept as given; any other number opens the
        // preview type.
        if (miniprogramType == WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE) {
            launchMiniProgramReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        } else if (miniprogramType == WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST) {
            launchMiniProgramReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
        } else {
            launchMiniProgramReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
        }

        mWXApi.sendReq(launchMiniProgramReq);// 打开小程序
    }
}
