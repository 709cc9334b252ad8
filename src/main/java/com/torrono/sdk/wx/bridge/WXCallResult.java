/*
 * Holds the result of SafeCall; success is false only for unknown method names.
 */
package com.torrono.sdk.wx.bridge;

public class WXCallResult {
    public boolean success;

    public WXCallResult() {
    }
}
