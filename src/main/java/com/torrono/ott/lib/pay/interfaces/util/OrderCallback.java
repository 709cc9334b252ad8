package com.torrono.ott.lib.pay.interfaces.util;

/**
 * An order listener that HuanPay.setCallback takes.
 */
public interface OrderCallback {
}
