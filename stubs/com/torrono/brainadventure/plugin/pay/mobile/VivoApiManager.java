/*
 * Stand-in for vivo sign-in (not rebuilt): requestAuthCode never gets an auth code; it answers
 * "not signed in" through the callback: command 110 (sign-in), code NOT_SIGNED_IN.
 */
package com.torrono.brainadventure.plugin.pay.mobile;

import android.app.Activity;

import com.torrono.ott.lib.pay.interfaces.IPayCallback;

public class VivoApiManager {
    public static final int NOT_SIGNED_IN = -1;
    private static final VivoApiManager INSTANCE = new VivoApiManager();
    private Activity mActivity;
    private IPayCallback mCallback;

    public static VivoApiManager getInstance() {
        return INSTANCE;
    }

    public void setCallback(Activity activity, IPayCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void requestAuthCode() {
        if (mActivity != null && mCallback != null) {
            mCallback.onHttpResponse(110, NOT_SIGNED_IN, "", "vivo account not signed in");
        }
    }
}
