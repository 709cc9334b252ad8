/*
 * Receives the payment outcome; cancellation is reported apart from other failures.
 */
package com.torrono.sdk.wx.third;

public interface IWXPayCallback {

    void OnSuccess();

    void OnFail(String msg);

    void OnCancel();
}
