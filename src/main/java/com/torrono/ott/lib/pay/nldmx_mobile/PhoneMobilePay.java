/*
 * Reads the order-creation response and starts the native payment flow selected by
 * mPayChannelType: Alipay through AliApiManager, WeChat through WXApiManager, or Xiaomi through
 * XiaoMiApiManager. It is a lazily created singleton; constructor arguments count only on the
 * first getInstance call, and release clears the instance so the next call builds a new one. Each
 * failure path reports under COMMAND_UNITED_ORDER_ADD via callbackOrderResult or
 * callbackException, while a started payment reports later through the shared IPayCallback.
 */
package com.torrono.ott.lib.pay.nldmx_mobile;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.torrono.ott.lib.pay.interfaces.AbstractPay;
import com.torrono.ott.lib.pay.interfaces.IPayCallback;
import com.torrono.ott.lib.pay.interfaces.http.HttpProtocol;
import com.torrono.sdk.wx.third.AddOrderResponseBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 手机原生支付，使用单例模式
 */

public class PhoneMobilePay extends AbstractPay {
    private String TAG = "PhoneMobilePay";

    private static PhoneMobilePay mInstance;

    /**
     * Values compared with mPayChannelType to choose the payment SDK; any other non-empty value
     * fails with code 110028.
     */
    public static final String ALIPAY = "alipay.app.v2";
    public static final String WXPAY = "weixin.app";
    public static final String XIAOMIPAY = "xiaomi.app";

    private PhoneMobilePay(Activity act, String productID, String channelID, IPayCallback payCallback) {
        mAct = act;
        mPayCallback = payCallback;

        mProductId = productID;
        mChannelId = channelID;

    }


    /**
     * Once an instance exists, these arguments are ignored: it keeps its original activity, IDs
     * and callback until release.
     */
    public static PhoneMobilePay getInstance(Activity act, String productID, String channelID, IPayCallback payCallback) {

        if (mInstance == null) {
            synchronized (PhoneMobilePay.class) {
                if (mInstance == null) {
                    mInstance = new PhoneMobilePay(act, productID, channelID, payCallback);
                }
            }
        }

        return mInstance;
    }

    @Override
    public void reset() {
        super.reset();
        // Clears the status on top of the base reset, so a reused singleton does not carry the
        // status of an earlier order.
        mPayStatus = null;
    }

    @Override
    public void release() {
        super.release();
        mInstance = null;
    }

    @Override
    protected void processOrderNumber(String responseContent) {
        Log.i(TAG, "responseContent-->" + responseContent);
        // A null or empty response is dropped without any callback.
        if (!TextUtils.isEmpty(responseContent)) {
            try {
                JSONObject json = new JSONObject(responseContent);
                // optInt yields 0 when "code" is missing or not numeric, so a response without
                // that field takes the payment path.
                int code = json.optInt("code");
                if (code == 0) {  //支付

                    //如果有订单id
                    mOrderId = json.optString("orderId");

                    if (TextUtils.isEmpty(mOrderId)) {
                        mOrderId = "";
                        callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110028, " response params error");
                    }

                    String orderInfo = json.optString("orderInfo", "");
                    // Defaults to 0 when absent; only the Xiaomi flow uses it, as the fee value.
                    final int feeCount = json.optInt("price");

                    if (!TextUtils.isEmpty(mPayChannelType)) {
                        if (mPayChannelType.equals(ALIPAY)) {
                            // The payment runs asynchronously; its outcome reaches mPayCallback
                            // through the Alipay handler, not through this method.
                            AliApiManager.getInstance(mAct, mPayCallback).pay(orderInfo);
                        } else if (mPayChannelType.equals(WXPAY)) {
                            AddOrderResponseBean orderBean;
                            String appId = json.optString("appId");
                            String partnerId = json.optString("partnerId");
                            String prepayId = json.optString("prepayId");
                            String noncestr = json.optString("noncestr");
                            String timestamp = json.optString("timestamp");
                            String sign = json.optString("sign");
                            // Registration has to come before checkWXInstalled and pay, since both
                            // use the IWXAPI this call creates; it runs even when appId is empty.
                            WXApiManager.getInstance().registerToWX(mAct, appId);
                            if (!WXApiManager.getInstance().checkWXInstalled()) {
                                callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110029, "没有安装微信客户端！");
                            } else {

                                if (TextUtils.isEmpty(appId)) {
                                    callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110028, " response params error");
                                } else {
                                    orderBean = new AddOrderResponseBean();
                                    orderBean.setAppId(appId);
                                    orderBean.setPartnerId(partnerId);
                                    orderBean.setPrepayId(prepayId);
                                    orderBean.setNoncestr(noncestr);
                                    orderBean.setTimestamp(timestamp);
                                    orderBean.setSign(sign);
                                    WXApiManager.getInstance().pay(orderBean);

                                    // The callback is attached after sendReq; payment results
                                    // reach it later through WXApiManager.onResp.
                                    WXApiManager.getInstance().setmPayCallback(mPayCallback);
                                }
                            }
                        } else if (mPayChannelType.equals(XIAOMIPAY)) {
                            XiaoMiApiManager.getInstance().setLoginCallback(mPayCallback);
                            // If no Xiaomi account is logged in, miPay starts a login instead of
                            // paying, so the callback receives a login result of type 110 rather
                            // than a payment result.
                            XiaoMiApiManager.getInstance().miPay(mAct, feeCount, mOrderId);
                        } else {
                            callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110028, " response params error");
                        }

                    } else {
                        callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110028, " response params error");
                    }
                } else {
                    callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110028, " response params error");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mIsOrdering = false;
                callbackException(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110013, e);
            }
        }
    }

}
