/*
 * Wraps the WeChat OpenSDK IWXAPI to send payment and contract-signing requests and to turn
 * payment responses into IPayCallback calls. registerToWX must run before checkWXInstalled, pay,
 * payContract or handleIntent, because each of them uses mWXApi and only registerToWX creates it.
 * The callback is stored separately and read only when onResp receives a PayResp; other response
 * types are ignored.
 */
package com.torrono.ott.lib.pay.nldmx_mobile;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torrono.ott.lib.pay.interfaces.IPayCallback;
import com.torrono.sdk.wx.third.AddOrderResponseBean;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class WXApiManager {

    private static WXApiManager mInstance;

    /**
     * Replaced on each registerToWX call, so the most recently registered app ID is the one in
     * use.
     */
    private IWXAPI mWXApi;

    private IPayCallback mPayCallback;

    private WXApiManager() {
    }
    private WXApiManager(IPayCallback payCallback) {
        this.mPayCallback = payCallback;
    }
    public void setmPayCallback(IPayCallback payCallback){
        this.mPayCallback = payCallback;
    }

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

    public void registerToWX(Context context, String appId) {
        // The third argument turns on signature checking of the WeChat app.
        mWXApi = WXAPIFactory.createWXAPI(context, appId, true);
        mWXApi.registerApp(appId);
    }

    public void handleIntent(Intent intent, IWXAPIEventHandler iwxapiEventHandler) {
        mWXApi.handleIntent(intent, iwxapiEventHandler);
    }

    public boolean checkWXInstalled() {
        boolean isSurpport = true;
        if (!mWXApi.isWXAppInstalled()) {
            Log.i("wtf", "未安装微信客户端");
            isSurpport = false;
        }
        return isSurpport;
    }

    public void onReq(BaseReq baseReq) {
        Log.i("PayActionManager", "微信请求类型=" + baseReq.getType());
    }

    /**
     * 接收支付结果
     *
     * @param baseResp
     */
    public void onResp(BaseResp baseResp) {

        if (mPayCallback != null && baseResp instanceof PayResp) {
            // Mapping: errCode 0 gives (102, 0, "success"); -2 gives (103, 6001), the same code
            // Alipay uses for a cancel; any other code, for example -1, gives (102, -1) with a
            // generic error text.
            if (baseResp.errCode == 0) {  //判定支付成功--->注意微信支付是有回调，即微信客户端支付回调信息
                mPayCallback.onHttpResponse(102, 0, "", "success");
            } else if (baseResp.errCode == -2) {  //取消支付
                mPayCallback.onHttpResponse(103, 6001, "", "用户取消支付");
            } else {
                mPayCallback.onHttpResponse(102, baseResp.errCode, "", "其他错误");
            }
        }
    }

    public void pay(AddOrderResponseBean addOrderResponseBean){
        PayReq req = new PayReq();
        req.appId = addOrderResponseBean.getAppId();
        req.partnerId = addOrderResponseBean.getPartnerId();
        req.prepayId = addOrderResponseBean.getPrepayId();
        // Fixed package value for an app payment request; every other field comes from the
        // server's order response.
        req.packageValue = "Sign=WXPay";
        req.nonceStr = addOrderResponseBean.getNoncestr();
        req.timeStamp = addOrderResponseBean.getTimestamp();
        req.sign = addOrderResponseBean.getSign();
        mWXApi.sendReq(req);
    }

    /**
     * 通过 pre_entrustweb_id 发起签约请求
     *
     * @param preEntrustWebId
     */
    public void payContract(String preEntrustWebId) {
        final WXOpenBusinessWebview.Req wxOpenBusinessWebviewRequest = new WXOpenBusinessWebview.Req();
        // The business type and the "pre_entrustweb_id" key are sent as given; onResp only reacts
        // to PayResp, so a response to this request reaches no callback.
        wxOpenBusinessWebviewRequest.businessType = 12;
        HashMap<String, String> query_info = new HashMap<>();
        query_info.put("pre_entrustweb_id", preEntrustWebId);
        wxOpenBusinessWebviewRequest.queryInfo = query_info;
        mWXApi.sendReq(wxOpenBusinessWebviewRequest);
    }
}
