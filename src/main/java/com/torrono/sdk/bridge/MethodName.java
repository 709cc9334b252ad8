/*
 * Holds the string keys Unity passes as the method argument to UnityBridge.SafeCall, which the
 * bridge also uses as the message name on its replies. Each value equals its constant's name, and
 * matching is exact and case-sensitive.
 */
package com.torrono.sdk.bridge;

/**
 * 与 Unity 交互接口的方法名
 */
public class MethodName {

    public static final String OpenWebView = "OpenWebView";
    public static final String OpenWeb = "OpenWeb";
    public static final String CloseWebView = "CloseWebView";
    public static final String CloseWeb = "CloseWeb";

    public static final String InstallAPK = "InstallAPK";
    
    public static final String InfoToH5 = "InfoToH5";
    public static final String NewIntent = "NewIntent";

    public static final String ExitApk = "ExitApk";
    public static final String GetEntry = "GetEntry";

    /**
     * SafeCall sends SetUUID to SaveUUID and SetDC to SaveDC. The Get, Set and Clear pairs take a
     * prefix argument that picks which stored value they touch.
     */
    public static final String GetUUID = "GetUUID";
    public static final String SetUUID = "SetUUID";
    public static final String ClearUUID = "ClearUUID";
    public static final String GetDC = "GetDC";
    public static final String SetDC = "SetDC";
    public static final String ClearDC = "ClearDC";

    public static final String GetDeviceInfo = "GetDeviceInfo";
    public static final String SaveImageToAlbum = "SaveImageToAlbum";

    public static final String SelectImageDialog = "SelectImageDialog";

    public static final String SetMisVolume = "SetMisVolume";
    public static final String GetMisVolume = "GetMisVolume";
    /**
     * AddMisVolumeListener is also the tag on every later volume-change message, not just a
     * one-time acknowledgement.
     */
    public static final String AddMisVolumeListener = "AddMisVolumeListener";
    public static final String RemoveMisVolumeListener = "RemoveMisVolumeListener";

    public static final String OpenSetting = "OpenSetting";
    public static final String GetPermissionStatus = "GetPermissionStatus";
    public static final String ChangePermission = "ChangePermission";
    /**
     * RequestPermission is also the tag on results that ChangePermission starts.
     */
    public static final String RequestPermission = "RequestPermission";

    public static final String ChangeOrientation = "ChangeOrientation";
    public static final String IsNotchScreen = "IsNotchScreen";

    public static final String GetChannel = "GetChannel";
}
