/*
 * Stand-in for the Xiaomi game-center SDK's OnInitProcessListener (see MiCommplatform).
 */
package com.xiaomi.gamecenter.sdk;

public interface OnInitProcessListener {
    void finishInitProcess(int code, String message);
}
