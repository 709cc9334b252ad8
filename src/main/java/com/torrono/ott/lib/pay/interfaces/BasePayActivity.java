/*
 * Abstract base for payment screens; it adds nothing to Activity beyond requiring these three
 * methods.
 */
package com.torrono.ott.lib.pay.interfaces;

import android.app.Activity;

/**
 * 支付界面：initData 读取订单，order 拉起收银台，callbackOrderResult 回调结果。
 */
public abstract class BasePayActivity extends Activity {

    protected abstract void initData();

    protected abstract void order();

    protected abstract void callbackOrderResult(int command, int responseCode, String content);
}
