/*
 * Call names shared with Unity. SafeCall's switch matches each value, and replies sent back
 * through Unity are tagged with the same value, so changing one changes both the accepted call
 * name and the reply name.
 */
package com.torrono.sdk.wx.bridge;

public class WXMethodName {
    public static final String WXInit = "WX_WXInit";
    public static final String IsWXInstalled = "WX_IsWXInstalled";
    public static final String WXLogin = "WX_WXLogin";
    public static final String WXAccountLogin = "WX_WXAccountLogin";
    public static final String ShareToWXFriend = "WX_ShareToWXFriend";
    public static final String ShareToWXGroup = "WX_ShareToWXGroup";
    public static final String ShareWebpageToWXGroup = "WX_ShareWebpageToWXGroup";
    public static final String ShareWebpageToWXFriend = "WX_ShareWebpageToWXFriend";
    public static final String WXPay = "WX_WXPay";
    public static final String OpenApplet = "WX_OpenApplet";
}
