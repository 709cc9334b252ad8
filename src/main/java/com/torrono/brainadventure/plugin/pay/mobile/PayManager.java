package com.torrono.brainadventure.plugin.pay.mobile;

import android.app.Activity;
import android.webkit.WebView;

import com.torrono.brainadventure.plugin.web.IAndroidUnity;

/**
 * The old plugin's payment dispatcher. SKELETON: the payment issue writes its bodies.
 */
public class PayManager {

    public PayManager(Activity activity) {
    }

    public PayManager(Activity activity, WebView webView, IAndroidUnity androidUnity) {
    }

    public void showPayDialog(String data) {
    }

    public void pay(String payType, String data) {
    }

    public void release() {
    }
}
