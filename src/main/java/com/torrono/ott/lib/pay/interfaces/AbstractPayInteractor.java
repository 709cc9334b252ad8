/*
 * Bridges an H5 page to an AbstractPay: the methods exposed to the page's JavaScript forward each
 * call to mPay. Results return asynchronously through the pay callback, not as return values. Most
 * calls are posted to the activity's UI thread and are dropped when mAct or mPay is null.
 * isLutongOrdered alone answers synchronously on the calling thread. Subclasses supply the two
 * init methods.
 */
package com.torrono.ott.lib.pay.interfaces;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * H5 的支付接口：每个方法把页面的调用交给 mPay 的订单流程，结果经 mPayCallback 回调。
 */
public abstract class AbstractPayInteractor {

    protected Activity mAct;
    protected String mChannelId;
    protected String mProductId;
    protected IPayCallback mPayCallback;
    protected AbstractPay mPay;

    @JavascriptInterface
    public abstract void initLutongOrderUtils();

    @JavascriptInterface
    public abstract void initLutongOrderUtils(String channelId, String productId);

    @JavascriptInterface
    public void releaseLutongOrder() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mPay stays set after release, so a later startLutongOrder can reuse it with the
                // interactor's activity.
                mPay.release();
            }
        });
    }

    @JavascriptInterface
    public void startLutongCheckPermisson(String userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPay.checkPermisson(userId);
            }
        });
    }

    @JavascriptInterface
    public void startLutongOrder(String userId, String orderParams, int orderCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPay.orderProduct(mAct, userId, orderParams, orderCount);
            }
        });
    }

    @JavascriptInterface
    public void startLutongOrder(String orderParams) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPay.orderProduct(mAct, orderParams);
            }
        });
    }

    /**
     * 查询当前订单的状态
     */
    @JavascriptInterface
    public void startSimpleQueryOrderStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The order id is read when the task runs on the UI thread, so it is the pay
                // object's id at that moment, possibly null.
                mPay.queryOrderStatus(mPay.mOrderId);
            }
        });
    }

    @JavascriptInterface
    public void startSimpleQueryOrderStatus(String orderId) {
        // Delegates to queryOrderStatus, which does the UI-thread post itself.
        queryOrderStatus(orderId);
    }

    @JavascriptInterface
    public void getOrderUnexpiredList(String userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPay.getOrderUnexpiredList(mAct, userId);
            }
        });
    }

    @JavascriptInterface
    public void getOrderHistoryList(String userId, int current, int pageSize) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPay.getOrderHistoryList(mAct, userId, current, pageSize);
            }
        });
    }

    @JavascriptInterface
    public void getOrderList(String userId, int current, int pageSize) {
        // Same request as getOrderHistoryList, which handles the thread hop.
        getOrderHistoryList(userId, current, pageSize);
    }

    @JavascriptInterface
    public void queryOrderStatus(String orderId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPay.queryOrderStatus(orderId);
            }
        });
    }

    @JavascriptInterface
    public void cancelOrder(String userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPay.cancelOrder(mAct, userId);
            }
        });
    }

    @JavascriptInterface
    public boolean isLutongOrdered(String userId) {
        // Answers on the JavaScript thread from the last auth result; false when no pay object
        // exists.
        return mPay != null && mPay.isOrdered(userId);
    }

    /**
     * 页面在 JS 线程调用，订单流程在主线程进行
     */
    private void runOnUiThread(Runnable task) {
        // Without an activity or pay object the task is silently dropped, so the page receives no
        // callback at all.
        if (mAct != null && mPay != null) {
            mAct.runOnUiThread(task);
        }
    }
}
