/*
 * Stand-in for the Xiaomi game-center SDK's signed-in account (see MiCommplatform: nobody signs in).
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo {
}
