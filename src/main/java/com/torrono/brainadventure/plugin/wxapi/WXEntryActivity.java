package com.torrono.brainadventure.plugin.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torrono.sdk.wx.third.WXApiManager;

/**
 * WeChat answers a login or share request by starting this activity; the SDK turns the intent
 * into onResp. Needs WX.Init first.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXApiManager.getInstance().handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof PayResp) {
            WXApiManager.getInstance().onPayResp(resp);
            // a phone payment of the pay library (PhoneMobilePay) waits for the same answer
            com.torrono.ott.lib.pay.nldmx_mobile.WXApiManager.getInstance().onResp(resp);
        } else {
            WXApiManager.getInstance().onLoginResp(resp);
        }
        finish();
    }
}
