/*
 * Receives the login outcome: the auth code on success, otherwise a message.
 */
package com.torrono.sdk.wx.third;

public interface IWXLoginCallback {
    void OnSuccess(String code);

    void OnFail(String msg);
}
