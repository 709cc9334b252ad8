/*
 * A manager is made for an activity and, optionally, a WebView or an IAndroidUnity, which decide
 * where results go. showPayDialog lets the user pick a channel and calls pay. pay adds the pay
 * type and channel to the order JSON, marks this manager as the one paying and starts the
 * library's order. Every answer, a parse failure included, goes through report, and release ends
 * this manager's part in the current payment.
 */
package com.torrono.brainadventure.plugin.pay.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.WebView;

import com.torrono.brainadventure.plugin.util.Config;
import com.torrono.brainadventure.plugin.web.IAndroidUnity;
import com.torrono.ott.lib.pay.interfaces.AbstractPay;
import com.torrono.ott.lib.pay.interfaces.IPayCallback;
import com.torrono.ott.lib.pay.nldmx_mobile.PhoneMobilePay;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The old plugin's payment dispatcher: pays through the library's phone payment (PhoneMobilePay) and
 * reports the result as {"type":"payOrderRes","data":{command,code,orderId,msg}} to the page of its
 * WebView (callbackFromNative), or to Unity (UnityInfoMonitor) when there is none.
 */
public class PayManager {
    private static final String TAG = "PayManager";
    /**
     * Index-matched with PAY_NAMES: the dialog's position selects both, so the two arrays must
     * keep the same order and length.
     */
    private static final String[] PAY_TYPES = {PhoneMobilePay.WXPAY, PhoneMobilePay.ALIPAY, PhoneMobilePay.XIAOMIPAY};
    private static final String[] PAY_NAMES = {"微信支付", "支付宝支付", "小米支付"};

    // The library runs one payment at a time and its channels keep the first callback they get:
    // they all get this one, which reports to the manager that paid last.
    private static PayManager sPaying;
    private static final IPayCallback CALLBACK = new IPayCallback() {
        @Override
        public void onHttpResponse(int command, int responseCode, String orderId, String content) {
            if (sPaying != null) {
                sPaying.report(command, responseCode, orderId, content);
            }
        }
    };

    private final Activity mActivity;
    private WebView mWebView;
    private IAndroidUnity mAndroidUnity;
    private AbstractPay mPay;

    public PayManager(Activity activity) {
        this(activity, null, null);
    }

    public PayManager(Activity activity, WebView webView, IAndroidUnity androidUnity) {
        mActivity = activity;
        mWebView = webView;
        mAndroidUnity = androidUnity;
    }

    /**
     * 选择支付方式后支付
     */
    public void showPayDialog(final String data) {
        // The dialog is built on the UI thread, so showPayDialog may be called from another
        // thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mActivity)
                        .setTitle("选择支付方式")
                        .setItems(PAY_NAMES, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pay(PAY_TYPES[which], data);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * payType: weixin.app, alipay.app.v2 or xiaomi.app (PhoneMobilePay answers any other with 110028);
     * data: the order (productId, orderType...)
     */
    public void pay(String payType, String data) {
        Log.i(TAG, "pay " + payType + " " + data);
        // Set before the library call, so the shared CALLBACK already reaches this manager if the
        // answer comes back at once.
        sPaying = this;
        try {
            // data must be a JSON object; anything else goes to the catch below.
            JSONObject order = new JSONObject(data);
            order.put("payType", payType);
            order.put("channelId", Config.mChannel);
            mPay = PhoneMobilePay.getInstance(mActivity, order.optString("productId"), Config.mChannel, CALLBACK);
            // The library's static callback is pointed at CALLBACK as well as the one passed to
            // getInstance.
            AbstractPay.mPayCallback = CALLBACK;
            mPay.orderProduct(mActivity, Config.mUserId, order.toString(), 1);
        } catch (JSONException e) {
            // A bad order is reported like a library result: command 102, code 110013, no order
            // id, and the exception text as msg.
            report(102, 110013, "", e.toString());
        }
    }

    public void release() {
        if (mPay != null) {
            mPay.release();
        }
        mPay = null;
        // Only the manager that paid last clears sPaying, so releasing an older manager does not
        // cut off a newer payment's reports.
        if (sPaying == this) {
            sPaying = null;
        }
    }

    private void report(int command, int responseCode, String orderId, String content) {
        try {
            JSONObject output = new JSONObject();
            output.put("command", command);
            output.put("code", responseCode);
            output.put("orderId", orderId);
            output.put("msg", content);
            // Command 102 with code 110013 gives
            // {"type":"payOrderRes","data":{"command":102,"code":110013,"orderId":"","msg":"..."}}.
            final String json = new JSONObject().put("type", "payOrderRes").put("data", output).toString();
            Log.i(TAG, "pay result " + json);
            if (mWebView != null) {
                // WebView calls must run on the UI thread, and the thread the callback arrives on
                // is not fixed here.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:callbackFromNative('" + json + "');");
                    }
                });
            } else if (mAndroidUnity != null) {
                mAndroidUnity.execUnityMethod("UnityInfoMonitor", json);
            } else {
                UnityPlayer.UnitySendMessage("unity", "UnityInfoMonitor", json);
            }
        } catch (JSONException e) {
            // A JSON error is only logged; nothing is reported then.
            e.printStackTrace();
        }
    }
}
