/*
 * Stand-in for the Xiaomi game-center SDK's OnPayProcessListener (see MiCommplatform).
 */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code, String orderId);
}
