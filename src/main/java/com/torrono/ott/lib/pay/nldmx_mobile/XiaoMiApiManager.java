/*
 * Drives the Xiaomi game-center SDK: initialisation, account login and payment by fee value, with
 * results sent to the IPayCallback set through setLoginCallback. Login results arrive as type 110
 * with the account info serialised to JSON, and payment results as type 102 with the SDK code and
 * order ID. miPay pays only when an account is already logged in; otherwise it starts an automatic
 * login and returns, and nothing here retries the payment after login. Both listeners are fields
 * shared by every call on the single instance.
 */
package com.torrono.ott.lib.pay.nldmx_mobile;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.google.gson.Gson;
import com.torrono.ott.lib.pay.interfaces.IPayCallback;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class XiaoMiApiManager {
    public static final String TAG = "XiaoMiApiManager";
    private static XiaoMiApiManager INSTANCE;
    /**
     * Set by miLogin and miPay; the login listener needs it to post its result to the UI thread
     * and drops the result while it is null.
     */
    private Activity mActivity;
    private IPayCallback mPayCallback;

    private XiaoMiApiManager() {
    }

    public static XiaoMiApiManager getInstance() {
        if (INSTANCE == null) {
            synchronized (AliApiManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new XiaoMiApiManager();
                }
            }
        }
        return INSTANCE;
    }

    public void setLoginCallback(IPayCallback payCallback) {
        mPayCallback = payCallback;
    }

    public void initXiaoMiSDK(Application app, String miAppId, String miAppKey) {
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId(miAppId);
        appInfo.setAppKey(miAppKey);
        // The listener only logs, whatever code it receives; no IPayCallback call is made for
        // initialisation.
        MiCommplatform.Init(app, appInfo, new OnInitProcessListener() {

            @Override
            public void finishInitProcess(int code, String message) {
                Log.i(TAG, "Init success");
            }

        });
        // Turns off the SDK's own alert dialogs and toasts.
        MiCommplatform.getInstance().setAlertDialogDisplay(false);
        MiCommplatform.getInstance().setToastDisplay(false);
    }

    private OnLoginProcessListener loginProcessListener = new OnLoginProcessListener() {

        @Override
        public void finishLoginProcess(final int code,
                                       final MiAccountInfo miAccountInfo) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String responseContent = "";
                        // On a non-zero code responseContent stays empty, so the callback gets the
                        // code with an empty string.
                        if (code == 0) {
                            responseContent = new Gson().toJson(miAccountInfo);
                        }
                        if (mPayCallback != null) {
                            mPayCallback.onHttpResponse(110, code, "", responseContent);
                        }
                    }
                });
            }
        }
    };

    public void miLogin(Activity activity, boolean auto) {
        if (activity != null) {
            this.mActivity = activity;
            // auto maps to mode 0 when true and 2 when false; the "mi_sdk" string and the null
            // last argument are passed to the SDK as given.
            MiCommplatform.getInstance().miLogin(activity, loginProcessListener, auto ? 0 : 2, "mi_sdk", null);
        }
    }

    /**
     *
     * @param activity
     * @param feeValue  支付的价格
     * @param orderID   订单号
     */
    public void miPay(Activity activity, final int feeValue, final String orderID) {
        if (activity != null) {
            this.mActivity = activity;
            boolean login = MiCommplatform.getInstance().isLogged();
            if (!login) {
                miLogin(activity, true);
            } else {
                // Built from the fee value and the server order ID alone, with no product code.
                MiBuyInfo miBuyInfo = createMiBuyInfo(feeValue, orderID);
                try {
                    MiCommplatform.getInstance().miUniPay(activity, miBuyInfo, payProcessListener);
                } catch (Exception e) {
                    // A failing miUniPay is only printed, so the callback receives no payment
                    // result.
                    e.printStackTrace();
                }
            }
        }
    }

    private OnPayProcessListener payProcessListener = new OnPayProcessListener() {
        @Override
        public void finishPayProcess(int code, String orderID) {
            if (mPayCallback != null) {
                // Unlike the login listener, this calls the callback directly on the SDK's
                // callback thread without posting to the UI thread.
                mPayCallback.onHttpResponse(102, code, "", orderID);
            }
        }
    };


    /**
     * 方式一：通过价格码生成miBuyInfo
     * @param productCode
     * @param orderID
     * @return
     */
    private MiBuyInfo createMiBuyInfo(String productCode, String orderID) {
        // The product-code form fixes the quantity at 1, while the fee-value form below sets no
        // quantity.
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setProductCode(productCode); //价格码
        miBuyInfo.setQuantity(1);
        miBuyInfo.setCpOrderId(orderID); //订单号
        return miBuyInfo;
    }

    /**
     * 方式二：通过价格值生成miBuyInfo
     * @param feeValue
     * @param orderID
     * @return
     */
    private MiBuyInfo createMiBuyInfo(int feeValue, String orderID) {
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setFeeValue(feeValue);
        miBuyInfo.setCpOrderId(orderID);
        return miBuyInfo;
    }
}
