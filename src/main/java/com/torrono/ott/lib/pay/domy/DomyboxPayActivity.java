/*
 * Passes one order to the external cash-pay screen and reports how it ended. DomyboxPay.order()
 * starts this activity with the order fields as extras, and initData copies them. order() forwards
 * them with the cash-pay action. onActivityResult turns the returned code into a response code and
 * passes it to the pay callback before finishing.
 */
package com.torrono.ott.lib.pay.domy;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torrono.ott.lib.pay.interfaces.BasePayActivity;
import com.torrono.ott.lib.pay.interfaces.http.HttpProtocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进入支付页面
 */
public class DomyboxPayActivity extends BasePayActivity {

    private static final String TAG = DomyboxPayActivity.class.getSimpleName();

    private String mCashAmt;//交易金额，单位元,String型
    private String mProductName;//商品名称,String型
    private String mChargingName;// 计费点说明
    private int mChargingDuration;//和订单标识有关，和appendAttr配合可唯一标识一次交易(有效时长，单位时),Int型
    private String mPartnerId;//合作商伙伴号，String型
    private String mToken;//进入缴费界面的token值，String型
    private String mPackageName;//电视应用包名
    private String mAppendAttr;//(使用json格式)和订单标识有关，和chargingDuration配合可唯一标识一次交易,Json格式
    private String mOrderId;//自己的交易单号用于查询交易，缴费完成后服务器回查时会用到，String型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData also calls order(), so the external screen opens as soon as this activity is
        // created.
        initData();
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mCashAmt = intent.getStringExtra("cashAmt");
            mProductName = intent.getStringExtra("productName");
            mChargingName = intent.getStringExtra("chargingName");
            // Defaults to 0 when the extra is missing.
            mChargingDuration = intent.getIntExtra("chargingDuration", 0);
            mPartnerId = intent.getStringExtra("partnerId");
            mToken = intent.getStringExtra("token");
            mPackageName = intent.getStringExtra("packageName");
            mAppendAttr = intent.getStringExtra("appendAttr");
            mOrderId = intent.getStringExtra("orderId");
            order();
        }
    }

    @Override
    protected void order() {
        // Whichever installed app handles the action receives the request. The order id is not
        // sent as its own extra, only inside appendAttr.
        Intent intent = new Intent();
        intent.setAction("com.hiveview.pay.cashpay");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cashAmt", mCashAmt);//交易金额，单位元,String型
        intent.putExtra("productName", mProductName);//商品名称String型
        intent.putExtra("chargingName", mChargingName); // 计费点说明
        intent.putExtra("chargingDuration", mChargingDuration);//和订单标识有关，和appendAttr配合可唯一标识一次交易(有效时长，单位时),Int型
        intent.putExtra("partnerId", mPartnerId);//合作商伙伴号，String型
        intent.putExtra("token", mToken);//进入缴费界面的token值，String型
        intent.putExtra("packageName", mPackageName);//电视应用包名
        intent.putExtra("appendAttr", mAppendAttr);//(使用json格式)和订单标识有关，和chargingDuration配合可唯一标识一次交易,Json格式
        // onActivityResult matches the request code 12015 to pick out this payment's result.
        startActivityForResult(intent, 12015);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without result data no callback is made, and the activity only finishes.
        if (requestCode == 12015 && data != null) {
            String json = data.getStringExtra("payCashResult");
            /*
             * message为说明字段，code为结果码
             * 成功为N000000；
             * 取消为E000014；
             * 其它视为失败
             */
            try {
                JSONObject jsonObject = new JSONObject(json);
                String code = jsonObject.optString("code");
                String message = jsonObject.optString("message");
                // Example: {"code":"E000014"} reports 110017 as a cancel, N000000 reports 0, and
                // any other code gives 110018.
                if ("N000000".equals(code))
                    // 成功
                    callbackOrderResult(102, 0, message);
                else if ("E000014".equals(code)) {
                    // 取消
                    callbackOrderResult(102, 110017, message);
                } else {
                    // 失败
                    callbackOrderResult(102, 110018, message);
                }
            } catch (JSONException e) {
                // A result that is not valid JSON is only logged, so the caller gets no callback
                // for it.
                e.printStackTrace();
            }
        }
        // Finishing here as well closes the activity on the paths that make no callback.
        finish();
    }

    @Override
    protected void callbackOrderResult(int command, int responseCode, String content) {
        // The callback is read from DomyboxPay's static field, so this activity reports to the
        // same callback the pay object holds.
        if (DomyboxPay.mPayCallback != null) {
            // 将内部请求命令转换为回调给调用方的命令
            if (command == HttpProtocol.COMMAND_UNITED_ORDER_AUTH)
                command = 101;
            else if (command == HttpProtocol.COMMAND_UNITED_ORDER_ADD)
                command = 102;
            else if (command == HttpProtocol.COMMAND_UNITED_ORDER_CANCEL_RENEW)
                command = 103;
            else if (command == HttpProtocol.COMMAND_UNITED_ORDER_GET_STATUS)
                command = 106;
            else if (command == HttpProtocol.COMMAND_UNITED_ORDER_HISTORY_LIST)
                command = 105;
            else if (command == HttpProtocol.COMMAND_UNITED_ORDER_UNEXPIRED_LIST)
                command = 104;
            Log.i(TAG, "call back order result " + command + " : " + responseCode + " : " + mOrderId + " : " + content);
            // mOrderId is the one received in the extras, so the result is tied to the order that
            // opened this screen.
            DomyboxPay.mPayCallback.onHttpResponse(command, responseCode, mOrderId, content);
        }
        // Finishes even when no callback is set.
        finish();
    }

}
