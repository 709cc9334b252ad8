package com.torrono.brainadventure.plugin.pay.mobile;

import android.app.Activity;

import com.torrono.ott.lib.pay.interfaces.IPayCallback;

/**
 * vivo sign-in. SKELETON: the payment issue writes its bodies.
 */
public class VivoApiManager {
    private static final VivoApiManager INSTANCE = new VivoApiManager();

    public static VivoApiManager getInstance() {
        return INSTANCE;
    }

    public void setCallback(Activity activity, IPayCallback callback) {
    }

    public void requestAuthCode() {
    }
}
