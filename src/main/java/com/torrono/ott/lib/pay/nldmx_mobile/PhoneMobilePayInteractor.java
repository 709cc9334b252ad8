/*
 * Exposes two JavaScript-callable methods that point mPay at the shared PhoneMobilePay and reset
 * it for a new order. The interactor is a lazily created singleton whose constructor runs the
 * first initialisation with its own fields.
 */
package com.torrono.ott.lib.pay.nldmx_mobile;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.torrono.ott.lib.pay.interfaces.AbstractPayInteractor;
import com.torrono.ott.lib.pay.interfaces.IPayCallback;

public class PhoneMobilePayInteractor extends AbstractPayInteractor {
    private static PhoneMobilePayInteractor mInstance;

    private PhoneMobilePayInteractor(Activity act, String channelId, String productId, IPayCallback payCallback) {
        mAct = act;
        mChannelId = channelId;
        mProductId = productId;
        mPayCallback = payCallback;

        initLutongOrderUtils();
    }

    public static PhoneMobilePayInteractor getInstance(Activity act, String channelId, String productId, IPayCallback payCallback) {
        if (mInstance == null) {
            synchronized (PhoneMobilePayInteractor.class) {
                if (mInstance == null)
                    mInstance = new PhoneMobilePayInteractor(act, channelId, productId, payCallback);
            }
        }
        return mInstance;
    }

    @JavascriptInterface
    @Override
    public void initLutongOrderUtils() {
        // PhoneMobilePay is a singleton, so this returns any existing instance unchanged, ignoring
        // the current activity, IDs and callback; reset still clears its per-order state.
        mPay = null;
        mPay = PhoneMobilePay.getInstance(mAct, mProductId, mChannelId, mPayCallback);
        mPay.reset();
    }

    @JavascriptInterface
    @Override
    public void initLutongOrderUtils(String channelId, String productId) {
        mPay = null;
        // PhoneMobilePay takes the product ID before the channel ID; the new IDs apply only if no
        // PhoneMobilePay exists yet.
        mPay = PhoneMobilePay.getInstance(mAct, productId, channelId, mPayCallback);
        mPay.reset();
    }
}
