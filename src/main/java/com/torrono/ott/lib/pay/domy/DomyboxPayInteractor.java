/*
 * Exposes the payment operations to a WebView's JavaScript through one shared instance. It
 * normalises the product id, mapping package names through OrderConstants. It then picks a partner
 * code for that product and gets the DomyboxPay singleton as mPay. Most methods post their call to
 * mPay onto the activity's UI thread, since JavaScript interface methods run off the main thread.
 * The order starts, the one-argument status query and isLutongOrdered call mPay directly.
 */
package com.torrono.ott.lib.pay.domy;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.torrono.ott.lib.pay.interfaces.AbstractPayInteractor;
import com.torrono.ott.lib.pay.interfaces.IPayCallback;
import com.torrono.ott.lib.pay.interfaces.constant.OrderConstants;

public class DomyboxPayInteractor extends AbstractPayInteractor {

    private static DomyboxPayInteractor mInstance;

    private DomyboxPayInteractor(Activity activity, String channelId, String productId, IPayCallback payCallback) {
        mAct = activity;
        mChannelId = channelId;
        mPayCallback = payCallback;
        // The product id is normalised before initLutongOrderUtils runs, because that method
        // matches on mProductId.
        mProductId = getProductId(productId);
        initLutongOrderUtils();
    }

    /**
     * productId 填入产品的productId,也可直接填入以 com.torrono 开头的应用包名，自动转换
     */
    public static DomyboxPayInteractor getInstance(Activity activity, String channelId, String productId, IPayCallback payCallback) {
        // After the first call the arguments are not used. Nothing in this class clears mInstance,
        // so the activity, channel, product and callback keep their first values.
        if (mInstance == null) {
            synchronized (DomyboxPayInteractor.class) {
                if (mInstance == null) {
                    mInstance = new DomyboxPayInteractor(activity, channelId, productId, payCallback);
                }
            }
        }
        return mInstance;
    }

    @Override
    @JavascriptInterface
    public void initLutongOrderUtils() {
        // 根据 mProductId 选择对应的 appCode 创建 mPay 实例
        mPay = null;
        // Each test is a separate if, so a later match would overwrite an earlier one. Only
        // xfjst_sj gets the second partner code, and nldmx matches any id that contains it.
        if (mProductId.equals("xfjst")) {
            mPay = DomyboxPay.getInstance(mAct, "your_partner_id_1", mProductId, mChannelId, mPayCallback);
        }
        if (mProductId.equals("xfjst_sj")) {
            mPay = DomyboxPay.getInstance(mAct, "your_partner_id_2", mProductId, mChannelId, mPayCallback);
        }
        if (mProductId.equals("ggly")) {
            mPay = DomyboxPay.getInstance(mAct, "your_partner_id_1", mProductId, mChannelId, mPayCallback);
        }
        if (mProductId.equals("blkg")) {
            mPay = DomyboxPay.getInstance(mAct, "your_partner_id_1", mProductId, mChannelId, mPayCallback);
        }
        if (mProductId.equals("lmwc")) {
            mPay = DomyboxPay.getInstance(mAct, "your_partner_id_1", mProductId, mChannelId, mPayCallback);
        }
        if (mProductId.equals("ysj")) {
            mPay = DomyboxPay.getInstance(mAct, "your_partner_id_1", mProductId, mChannelId, mPayCallback);
        }
        if (mProductId.equals("dreg")) {
            mPay = DomyboxPay.getInstance(mAct, "your_partner_id_1", mProductId, mChannelId, mPayCallback);
        }
        if (mProductId.contains("nldmx")) {
            mPay = DomyboxPay.getInstance(mAct, "your_partner_id_1", mProductId, mChannelId, mPayCallback);
        }
        // 重置 mPay，准备生成新的订单
        mPay.reset();
    }

    @Override
    @JavascriptInterface
    public void initLutongOrderUtils(String channelCode, String productId) {
        // 根据 mProductId 选择对应的 appCode 创建 mPay 实例
        mPay = null;
        // The partner code is chosen from the stored mProductId, not from the productId argument.
        // The arguments only replace the product and channel passed to DomyboxPay. Once the
        // DomyboxPay singleton exists it does not use channelCode, so only productId and the
        // partner code take effect.
        if (mProductId.equals("xfjst")) {
            mPay = DomyboxPay.getInstance(mAct, "your_partner_id_1", productId, channelCode, mPayCallback);
        } else if (mProductId.equals("xfjst_sj")) {
            mPay = DomyboxPay.getInstance(mAct, "your_partner_id_2", productId, channelCode, mPayCallback);
        } else if (mProductId.equals("ggly")) {
            mPay = DomyboxPay.getInstance(mAct, "your_partner_id_1", productId, channelCode, mPayCallback);
        } else if (mProductId.equals("blkg")) {
            mPay = DomyboxPay.getInstance(mAct, "your_partner_id_1", productId, channelCode, mPayCallback);
        } else if (mProductId.equals("lmwc")) {
            mPay = DomyboxPay.getInstance(mAct, "your_partner_id_1", productId, channelCode, mPayCallback);
        } else if (mProductId.equals("ysj")) {
            mPay = DomyboxPay.getInstance(mAct, "your_partner_id_1", productId, channelCode, mPayCallback);
        } else if (mProductId.equals("dreg")) {
            mPay = DomyboxPay.getInstance(mAct, "your_partner_id_1", productId, channelCode, mPayCallback);
        } else if (mProductId.contains("nldmx")) {
            mPay = DomyboxPay.getInstance(mAct, "your_partner_id_1", productId, channelCode, mPayCallback);
        }
        // 重置 mPay，准备生成新的订单
        mPay.reset();
    }

    private String getProductId(String productId) {
        // Example: a package name starting with com.torrono is looked up in OrderConstants and
        // replaced by the product id found. If nothing is found, or the id has another form (null
        // included), it is returned as given.
        if (productId != null && productId.startsWith("com.torrono")) {
            String apkProductId = OrderConstants.getProductID(productId);
            if (apkProductId != null) {
                return apkProductId;
            }
        }
        return productId;
    }

    @Override
    @JavascriptInterface
    public void releaseLutongOrder() {
        if (mAct != null) {
            // Posted to the UI thread because JavaScript interface calls arrive on a background
            // thread; mPay is tested when the task runs, not when it is posted.
            mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPay != null)
                        mPay.release();
                }
            });
        }
    }

    @Override
    @JavascriptInterface
    public void startLutongCheckPermisson(String userId) {
        if (mAct != null) {
            mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPay != null)
                        mPay.checkPermisson(userId);
                }
            });
        }
    }

    @Override
    @JavascriptInterface
    public void startLutongOrder(String userId, String orderParams, int orderCount) {
        // Runs on the calling thread, unlike most methods here.
        if (mAct != null && mPay != null) {
            mPay.orderProduct(mAct, userId, orderParams, orderCount);
        }
    }

    @Override
    @JavascriptInterface
    public void startLutongOrder(String orderParams) {
        if (mAct != null && mPay != null) {
            mPay.orderProduct(mAct, orderParams);
        }
    }

    @Override
    @JavascriptInterface
    public void startSimpleQueryOrderStatus() {
    }

    @Override
    @JavascriptInterface
    public void getOrderUnexpiredList(String userId) {
        if (mAct != null) {
            mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPay != null)
                        mPay.getOrderUnexpiredList(mAct, userId);
                }
            });
        }
    }

    @Override
    @JavascriptInterface
    public void getOrderHistoryList(String userId, int current, int pageSize) {
        if (mAct != null) {
            mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPay != null)
                        mPay.getOrderHistoryList(mAct, userId, current, pageSize);
                }
            });
        }
    }

    @Override
    @JavascriptInterface
    public void getOrderList(String userId, int current, int pageSize) {
        if (mAct != null) {
            mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPay != null)
                        mPay.getOrderHistoryList(mAct, userId, current, pageSize);
                }
            });
        }
    }

    @Override
    @JavascriptInterface
    public void queryOrderStatus(String orderId) {
        if (mAct != null) {
            mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPay != null)
                        mPay.queryOrderStatus(orderId);
                }
            });
        }
    }

    @Override
    @JavascriptInterface
    public void cancelOrder(String userId) {
        if (mAct != null) {
            mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPay != null)
                        mPay.cancelOrder(mAct, userId);
                }
            });
        }
    }

    @Override
    @JavascriptInterface
    public boolean isLutongOrdered(String userId) {
        // Returns false when no pay instance exists, instead of throwing.
        return mPay != null && mPay.isOrdered(userId);
    }

    @Override
    @JavascriptInterface
    public void startSimpleQueryOrderStatus(String orderId) {
        // Unlike queryOrderStatus, runs the query on the calling thread and only when an activity
        // is present.
        if (mAct != null && mPay != null) {
            mPay.queryOrderStatus(orderId);
        }
    }
}
