/*
 * Static entry points that forward app setup and activity resume to the shared WXApiManager
 * instance.
 */
package com.torrono.sdk.wx;

import android.content.Context;

import com.torrono.sdk.wx.third.WXApiManager;

public class WX {

    public static void Init(Context context, String wxAppID) {
        WXApiManager.getInstance().Init(context, wxAppID);
    }

    public static void OnActivityResume() {
        WXApiManager.getInstance().OnActivityResume();
    }

}
