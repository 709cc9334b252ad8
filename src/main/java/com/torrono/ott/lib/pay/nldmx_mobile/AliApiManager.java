/*
 * Runs an Alipay payV2 call on a new background thread and sends the result map back through a
 * Handler, which maps status codes onto the shared IPayCallback. Only one instance exists: later
 * getInstance calls replace the activity but never the callback, so the callback from the first
 * call stays in use.
 */
package com.torrono.ott.lib.pay.nldmx_mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.torrono.ott.lib.pay.interfaces.IPayCallback;

import java.util.Map;

public class AliApiManager {

    private static AliApiManager INSTANCE;
    private Activity mActivity;
    private IPayCallback mPayCallback;

    private AliApiManager(Activity activity, IPayCallback payCallback) {
        this.mActivity = activity;
        this.mPayCallback = payCallback;
    }

    public static AliApiManager getInstance(Activity activity, IPayCallback payCallback){
        if (INSTANCE == null) {
            synchronized (AliApiManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AliApiManager(activity, payCallback);
                }
            }
        } else {
            INSTANCE.mActivity = activity;
        }
        return INSTANCE;
    }

    public static final int SDK_PAY_FLAG = 1;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     * 建议商户依赖异步通知
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息

                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (mPayCallback != null) {
                        // Only two statuses reach the callback: "6001" becomes (103, 6001) and
                        // "9000" becomes (102, 0). Any other status, for example "4000", produces
                        // no callback at all.
                        if (TextUtils.equals(resultStatus, "6001")) {
                            mPayCallback.onHttpResponse(103, 6001, "", "用户取消支付");
                        }
                        if (TextUtils.equals(resultStatus, "9000")) {
                            mPayCallback.onHttpResponse(102, 0, "", "success");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public void pay(final String orderInfo){
        this.pay(orderInfo, handler);
    }

    /**
     * 支付宝支付业务
     *
     * @param orderInfo
     */
    private void pay(final String orderInfo, final Handler handler) {

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // payV2 blocks until the payment flow returns, which is why it runs on its own
                // thread instead of the caller's.
                PayTask alipay = new PayTask(mActivity);
                Map<String, String> result = alipay.payV2(orderInfo, true);

                // A null handler discards the result; the public pay always passes the handler
                // field.
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

}
