/*
 * Chooses a pay implementation for a product and exposes its init methods to JavaScript in a
 * WebView. The constructor stores the activity, channel, product and callback, then calls
 * initLutongOrderUtils. That method maps known product ids to HuanPayOrderUtilNew instances with
 * per-product key and validate-type arguments, then resets the chosen one. One shared instance is
 * created lazily through getInstance.
 */
package com.torrono.ott.lib.pay.huanpay;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torrono.ott.lib.pay.interfaces.AbstractPayInteractor;
import com.torrono.ott.lib.pay.interfaces.IPayCallback;

public class HuanPayInteractor extends AbstractPayInteractor {

    private static final String TAG = HuanPayInteractor.class.getSimpleName();

    private static HuanPayInteractor INSTANCE = null;

    /**
     * 私有化构造方法
     */
    private HuanPayInteractor(Activity act, String channelId, String productId, IPayCallback payCallback) {
        Log.i(TAG, "channelId->" + channelId + ",productId->" + productId);
        this.mAct = act;
        this.mChannelId = channelId;
        this.mProductId = productId;
        this.mPayCallback = payCallback;
        initLutongOrderUtils();
    }

    /**
     * Only the first call's arguments are used; later calls return the same instance.
     */
    public static HuanPayInteractor getInstance(Activity act, String channelId, String productId, IPayCallback payCallback) {
        if (INSTANCE == null) {
            synchronized (HuanPayInteractor.class) {
                if (INSTANCE == null) {
                    INSTANCE = new HuanPayInteractor(act, channelId, productId, payCallback);
                }
            }
        }
        return INSTANCE;
    }

    @Override
    @JavascriptInterface
    public void initLutongOrderUtils() {
        Log.i(TAG, "mProductId->" + mProductId);
        // If any stored value is missing, mPay is left unchanged.
        if (mAct == null || TextUtils.isEmpty(mChannelId) || TextUtils.isEmpty(mProductId) || mPayCallback == null) {
            return;
        }
        // Each product is matched by either its package-style id or its short id.
        if ("com.torrono.kalaok2".equals(mProductId) || "blkg".equals(mProductId)) {
            mPay = HuanPayOrderUtilNew.getInstance(mAct, mChannelId, mProductId, "KTV_APP_PAY_KEY", "HUAN121", mPayCallback);
        }
        if ("com.torrono.ott.health".equals(mProductId) || "xfjst".equals(mProductId)) {
            mPay = HuanPayOrderUtilNew.getInstance(mAct, mChannelId, mProductId, "HEALTH_APP_PAY_KEY", "HUAN120", mPayCallback);
        }
        if ("com.torrono.brainadventure".equals(mProductId) || "nldmx".equals(mProductId)) {
            mPay = HuanPayOrderUtilNew.getInstance(mAct, mChannelId, mProductId, "BRAIN_APP_PAY_KEY", "HUAN341", mPayCallback);
        }

        // reset runs whenever mPay is set, including when it was set by an earlier call and no id
        // matched this time.
        if (mPay != null) {
            mPay.reset();
        }
    }

    @Override
    @JavascriptInterface
    public void initLutongOrderUtils(String channelId, String productId) {
        Log.i(TAG, "mProductId->" + mProductId);
        // Unlike the overload without arguments, an empty channel or product id does not stop
        // execution here; an id that matches nothing leaves mPay as it was.
        if (mAct == null || mPayCallback == null) {
            return;
        }

        // Matching uses the stored mProductId and only the package-style ids.
        if ("com.torrono.kalaok2".equals(mProductId)) {
            mPay = HuanPayOrderUtilNew.getInstance(mAct, mChannelId, mProductId, "KTV_APP_PAY_KEY", "HUAN121", mPayCallback);
        }
        if ("com.torrono.ott.health".equals(mProductId)) {
            mPay = HuanPayOrderUtilNew.getInstance(mAct, mChannelId, mProductId, "HEALTH_APP_PAY_KEY", "HUAN120", mPayCallback);
        }
        if ("com.torrono.brainadventure".equals(mProductId)) {
            mPay = HuanPayOrderUtilNew.getInstance(mAct, mChannelId, mProductId, "BRAIN_APP_PAY_KEY", "HUAN341", mPayCallback);
        }

        if (mPay != null) {
            mPay.reset();
        }
    }
}
