/*
 * Stand-in for the Xiaomi game-center SDK (sign-in and billing are not rebuilt): Init succeeds,
 * no user is logged in, a login is refused and a payment is never made.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.app.Application;

import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {
    /** The code of a successful init. */
    public static final int INIT_OK = 0;
    /** The code of a refused login and of a payment not made. */
    public static final int REFUSED = -1;

    private static final MiCommplatform INSTANCE = new MiCommplatform();
    private MiAppInfo mAppInfo;

    public static void Init(Application app, MiAppInfo appInfo, OnInitProcessListener listener) {
        INSTANCE.mAppInfo = appInfo;
        listener.finishInitProcess(INIT_OK, "init " + appInfo.getAppId());
    }

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public void setAlertDialogDisplay(boolean display) {
    }

    public void setToastDisplay(boolean display) {
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener, int type, String mode, Object extra) {
        listener.finishLoginProcess(REFUSED, null);
    }

    public boolean isLogged() {
        return false;
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        listener.finishPayProcess(REFUSED, buyInfo.getCpOrderId());
    }
}
