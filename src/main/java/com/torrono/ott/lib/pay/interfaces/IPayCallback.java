package com.torrono.ott.lib.pay.interfaces;

/**
 * The outcome of a payment command: the command, its result code, the order id and the content.
 */
public interface IPayCallback {
    void onHttpResponse(int command, int responseCode, String orderId, String content);
}
