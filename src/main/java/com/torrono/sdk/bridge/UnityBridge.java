/*
 * Receives calls from Unity as a method name plus a JSON argument string. SafeCall dispatches each
 * call to a private handler, which answers through Unity.SendMessageToUnitySuccess or
 * SendMessageToUnityFail using the MethodName string as the tag. Handlers read arguments with
 * org.json opt getters, so a missing key becomes an empty string or zero instead of an error.
 * Handlers act on the static NLContext.MainActivity. Some reply at once, some reply later from a
 * callback (image save and pick, volume changes, permission requests), and several never reply.
 * Malformed JSON is mostly only printed, with no reply.
 */
package com.torrono.sdk.bridge;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.torrono.sdk.NLContext;
import com.torrono.sdk.app.AppMgr;
import com.torrono.sdk.audio.AudioMgr;
import com.torrono.sdk.audio.IAudioVolumeCallback;
import com.torrono.sdk.permission.IPermissionCallback;
import com.torrono.sdk.permission.Permissions;
import com.torrono.sdk.photos.IPhotoCallback;
import com.torrono.sdk.photos.PhotoMgr;
import com.torrono.sdk.save.ISaveCallback;
import com.torrono.sdk.save.Save;
import com.torrono.sdk.tools.AccountHelper;
import com.torrono.sdk.tools.DeviceUtils;
import com.torrono.sdk.tools.NetUtils;
import com.torrono.sdk.tools.PermissionUtils;
import com.torrono.sdk.tools.StringUtils;
import com.torrono.sdk.unity.Unity;
import com.torrono.sdk.web.CommonInteractor;
import com.torrono.sdk.web.IAndroidUnity;
import com.torrono.sdk.web.NLDMXWebView;
import com.torrono.sdk.web.WebViewActivity;
import com.torrono.sdk.web.base.AndroidCallH5;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity 桥接类
 */
public class UnityBridge {

    public static final String TAG = "UnityBridge";

    /**
     * 设置 Web 与 Unity 交换接口
     * 
     * @param androidUnity 交互接口
     */
    public void SetAndroidUnity(IAndroidUnity androidUnity) {
        // Only hands the interface on to CommonInteractor; the bridge keeps no reference of its
        // own.
        Log.i(TAG, "SetAndroidUnity " + androidUnity);
        CommonInteractor.SetAndroidUnity(androidUnity);
    }

    /**
     * Dispatches on an exact, case-sensitive match of method, and a null method throws
     * NullPointerException from the string switch. jsonArgs is passed through untouched, and
     * handlers that take no arguments simply never see it.
     */
    public void SafeCall(String method, String jsonArgs) {
        switch(method) {
            case MethodName.OpenWeb: OpenWeb(jsonArgs); break;
            case MethodName.OpenWebView: OpenWebView(jsonArgs); break;
            case MethodName.CloseWeb: CloseWeb(); break;
            case MethodName.CloseWebView: CloseWebView(); break;
            case MethodName.ExitApk: ExitApk(); break;
            case MethodName.GetEntry: GetEntry(); break;
            case MethodName.GetUUID: GetUUID(jsonArgs); break;
            case MethodName.SetUUID: SaveUUID(jsonArgs); break;
            case MethodName.ClearUUID: ClearUUID(jsonArgs); break;
            case MethodName.GetDC: GetDC(jsonArgs); break;
            case MethodName.SetDC: SaveDC(jsonArgs); break;
            case MethodName.ClearDC: ClearDC(jsonArgs); break;
            case MethodName.GetDeviceInfo: GetDeviceInfo(); break;
            case MethodName.SaveImageToAlbum: SaveImageToAlbum(jsonArgs); break;
            case MethodName.SelectImageDialog: CreateSelectImageDialog(); break;
            case MethodName.SetMisVolume: SetMisVolume(jsonArgs); break;
            case MethodName.GetMisVolume: GetMisVolume(); break;
            case MethodName.AddMisVolumeListener: AddMisVolumeListener(); break;
            case MethodName.RemoveMisVolumeListener: RemoveMisVolumeListener(); break;
            case MethodName.InstallAPK: InstallAPK(jsonArgs); break;
            case MethodName.InfoToH5: InfoToH5(jsonArgs); break;
            case MethodName.GetPermissionStatus: GetPermissionStatus(jsonArgs); break;
            case MethodName.ChangePermission: ChangePermission(jsonArgs); break;
            case MethodName.RequestPermission: RequestPermission(jsonArgs); break;
            case MethodName.ChangeOrientation: ChangeOrientation(jsonArgs); break;
            case MethodName.IsNotchScreen: IsNotchScreen(); break;
            case MethodName.OpenSetting: OpenSetting(); break;
            case MethodName.GetChannel: GetChannel(); break;
            // Any name not listed, including a wrong case such as "openweb", is logged and
            // answered with a failure tagged with that same name, so the caller still gets a
            // reply.
            default: {
                Log.e(TAG, "SafeCall method=>" + method + "不支持");
                UnsupportedMethod(method);
            }
        }
    }
    /**
     * Failure text joins the name with a fixed suffix, so "Foo" is reported as "Foo 方法不支持".
     */
    private void UnsupportedMethod(String method) {
        Unity.SendMessageToUnityFail(method, method + " 方法不支持");
    }

    /**
     * 以正常页面形式打开H5页面
     *
     * @param jsonArgs
     *              String url:   url 地址
     *              String args: 其他参数
     */
    private void OpenWeb(String jsonArgs) {
        // Without a main activity there is nothing to start the page from, so the call returns
        // with no reply.
        if (NLContext.MainActivity == null) {
            return;
        }
        Log.i(TAG, "OpenWeb:" + jsonArgs);
        try {
            // Text that is not JSON throws JSONException, which is only printed. Missing url or
            // args keys become empty strings. An empty url stops the call without a reply, while
            // an empty args is still passed on.
            JSONObject json = new JSONObject(jsonArgs);
            String url = json.optString("url");
            String args = json.optString("args");
            if (StringUtils.isEmpty(url)) {
                Log.e(TAG, "OpenWeb error url 不存在");
                return;
            }
            // Activity 模式打开
            WebViewActivity.start(NLContext.MainActivity, url, args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 以 webView 模式打开H5页面
     *
     * @param jsonArgs
     *              String url:   url 地址
     *              String args: 其他参数
     */
    private void OpenWebView(String jsonArgs) {
        // Same guards and parsing as OpenWeb. The only difference is that the page is shown
        // through NLDMXWebView instead of by starting WebViewActivity, so the matching close call
        // is CloseWebView, not CloseWeb.
        if (NLContext.MainActivity == null) {
            return;
        }
        Log.i(TAG, "OpenWebView:" + jsonArgs);
        try {
            JSONObject json = new JSONObject(jsonArgs);
            String url = json.optString("url");
            String args = json.optString("args");
            if (StringUtils.isEmpty(url)) {
                Log.e(TAG, "OpenWeb error url 不存在");
                return;
            }
            // WebView 模式打开
            NLDMXWebView.open(NLContext.MainActivity, url, args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭H5页面（正常页面模式）
     */
    private void CloseWeb() {
        Log.i(TAG, "CloseWeb:");
        // Needs no activity and no arguments, and sends no reply. It closes pages opened through
        // OpenWeb.
        WebViewActivity.stop();
    }

    /**
     * 以 webView模式关闭H5页面
     */
    private void CloseWebView() {
        Log.i(TAG, "CloseWebView:");
        // Closes pages opened through OpenWebView, with no reply.
        NLDMXWebView.close();
    }

    /**
     * 退出程序
     */
    private void ExitApk() {
        // Finishing the main activity is all this does. No reply is sent, and with no main
        // activity the call does nothing.
        if (NLContext.MainActivity != null) {
            NLContext.MainActivity.finish();
        }
    }

    /**
     * 获取入口页面地址
     */
    private void GetEntry() {
        // Replies with success even when nothing was found, so Unity must check the entry value
        // itself.
        String entry = _GetEntry();
        JSONObject json = new JSONObject();
        try {
            json.put("entry", entry);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Unity.SendMessageToUnitySuccess(MethodName.GetEntry, json);
    }

    /**
     * 获取入口页面
     *
     * @return 入口页面地址
     */
    private String _GetEntry() {
        String entry = "";
        if (NLContext.MainActivity == null) {
            return "";
        }
        Intent intent = NLContext.MainActivity.getIntent();
        if (null != intent) {
            Uri uri = intent.getData();
            if (null != uri) {
                // Sources are tried in order, and the first non-empty one wins: the pageid query
                // parameter of the launch Uri, then the key_web_url extra, then the pageid extra.
                // For example, data ending in ?pageid=home gives "home" even when both extras are
                // set. If all three are empty, the result of the last lookup is returned, which is
                // null when that extra is absent.
                entry = uri.getQueryParameter("pageid");
            }
            if (StringUtils.isEmpty(entry)) {
                entry = intent.getStringExtra("key_web_url");
            }
            if (StringUtils.isEmpty(entry)) {
                entry = intent.getStringExtra("pageid");
            }
        }
        return entry;
    }

    /**
     * 获取 UUID
     *
     * @param jsonArgs 请求参数
     */
    private void GetUUID(String jsonArgs) {
        // With no main activity the call returns silently, with no reply.
        if (NLContext.MainActivity == null) {
            return;
        }
        String uuid = "";
        try {
            JSONObject json = new JSONObject(jsonArgs);
            // A missing prefix is passed to AccountHelper as an empty string. If jsonArgs is not
            // JSON, uuid stays empty and a success reply is still sent with an empty uuid.
            String prefix = json.optString("prefix");
            uuid = AccountHelper.getInstance(NLContext.MainActivity).getUUID(prefix);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Unity.SendMessageToUnitySuccess(MethodName.GetUUID, json);
    }

    /**
     * 保存 uuid
     *
     * @param jsonArgs 保存参数
     */
    private void SaveUUID(String jsonArgs) {
        if (NLContext.MainActivity == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonArgs);
            String prefix = json.optString("prefix");
            String uuid = json.optString("uuid");
            // A missing or empty uuid is dropped silently. This handler never replies, whether it
            // stores a value, skips it, or fails to parse.
            if (uuid.isEmpty()) {
                return;
            }
            AccountHelper.getInstance(NLContext.MainActivity).setUUID(prefix, uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清理缓存 uuid
     * 
     * @param jsonArgs 清理缓存参数
     */
    private void ClearUUID(String jsonArgs) {
        if (NLContext.MainActivity == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonArgs);
            String prefix = json.optString("prefix");
            // Clears only the value kept under this prefix. An absent prefix is passed as an empty
            // string, not null, and no reply is sent.
            AccountHelper.getInstance(NLContext.MainActivity).clearUUID(prefix);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取生产码 设备码
     * 
     * @param jsonArgs 设备码参数
     */
    private void GetDC(String jsonArgs) {
        if (NLContext.MainActivity == null) {
            return;
        }
        String dc = "";
        try {
            JSONObject json = new JSONObject(jsonArgs);
            String prefix = json.optString("prefix");
            // Mirrors GetUUID through the device-code accessors and the dc key. Bad JSON gives the
            // same kind of success reply, with an empty value.
            dc = AccountHelper.getInstance(NLContext.MainActivity).getDeviceCode(prefix);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("dc", dc);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Unity.SendMessageToUnitySuccess(MethodName.GetDC, json);
    }

    /**
     * 保存生产码
     *
     * @param jsonArgs 保存参数
     */
    private void SaveDC(String jsonArgs) {
        if (NLContext.MainActivity == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonArgs);
            String prefix = json.optString("prefix");
            String dc = json.optString("dc");
            // Same guard as SaveUUID: a missing dc key yields "", nothing is saved, and no reply
            // is sent.
            if (dc.isEmpty()) {
                return;
            }
            AccountHelper.getInstance(NLContext.MainActivity).setDeviceCode(prefix, dc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清理缓存生产码
     *
     * @param jsonArgs 清理参数
     */
    private void ClearDC(String jsonArgs) {
        if (NLContext.MainActivity == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonArgs);
            String prefix = json.optString("prefix");
            // Like ClearUUID, this clears only the code under the given prefix and never replies.
            AccountHelper.getInstance(NLContext.MainActivity).clearDeviceCode(prefix);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取设备信息
     */
    private void GetDeviceInfo() {
        JSONObject json = new JSONObject();
        try {
            // versionCode carries the numeric API level from SDK_INT, and versionName carries the
            // OS release string, not the app's own version. A JSONException only stops the later
            // keys from being filled; the reply is still sent with whatever was already put.
            json.put("brand", Build.BRAND);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("versionCode", Build.VERSION.SDK_INT);
            json.put("versionName", Build.VERSION.RELEASE);
            // The MAC value comes from NetUtils, with the main activity as its context.
            json.put("macId", NetUtils.getMacAddress(NLContext.MainActivity));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, json.toString());
        Unity.SendMessageToUnitySuccess(MethodName.GetDeviceInfo, json);
    }

    /**
     * 保存图片到相册
     *
     * @param jsonArgs  请求参数
     */
    private static void SaveImageToAlbum(String jsonArgs) {
        try {
            JSONObject json = new JSONObject(jsonArgs);
            String path = json.optString("path");
            // The reply comes later from the save callback. Success carries the path handed back
            // by Save, and failure carries its error text. A missing path key is passed on as an
            // empty string.
            Save.SaveImageToAlbum(NLContext.MainActivity, path, new ISaveCallback() {
                @Override
                public void OnSuccess(String path) {
                    // This json and the callback's path parameter shadow the outer variables of
                    // the same names.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("path", path);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Unity.SendMessageToUnitySuccess(MethodName.SaveImageToAlbum, json);
                }

                @Override
                public void OnFail(String error) {
                    Unity.SendMessageToUnityFail(MethodName.SaveImageToAlbum, error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建选择图片界面
     */
    private static void CreateSelectImageDialog() {
        // Only OnPhotoSelect is overridden here, so a reply is sent only when a path is delivered
        // to it.
        PhotoMgr.CreateSelectImageDialog(NLContext.MainActivity, new IPhotoCallback() {
            @Override
            public void OnPhotoSelect(String path) {
                JSONObject json = new JSONObject();
                try {
                    json.put("path", path);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Unity.SendMessageToUnitySuccess(MethodName.SelectImageDialog, json);
            }
        });
    }

    /**
     * 获取当前音量
     */
    private static void GetMisVolume() {
        // The integer is sent exactly as AudioMgr reports it; the bridge does no scaling or range
        // check.
        int volume = AudioMgr.GetMisVolume(NLContext.MainActivity);
        JSONObject json = new JSONObject();
        try {
            json.put("volume", volume);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Unity.SendMessageToUnitySuccess(MethodName.GetMisVolume, json);
    }

    /**
     * 设置当前音量
     *
     * @param jsonArgs 参数
     */
    private static void SetMisVolume(String jsonArgs) {
        try {
            JSONObject json = new JSONObject(jsonArgs);
            // optInt gives 0 for a missing key and for text that is not a number, so {} sets the
            // volume to 0, while a numeric string such as "5" is read as 5. No reply is sent.
            int volume = json.optInt("volume");
            AudioMgr.SetMisVolume(NLContext.MainActivity, volume);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 音量变化监听
     */
    private static void AddMisVolumeListener() {
        // Each volume change sends its own success message tagged AddMisVolumeListener, so one
        // call can produce many replies until RemoveMisVolumeListener runs.
        AudioMgr.AddMisVolumeListener(NLContext.MainActivity, new IAudioVolumeCallback() {
            @Override
            public void OnVolumeChange(int volume) {
                JSONObject json = new JSONObject();
                try {
                    json.put("volume", volume);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Unity.SendMessageToUnitySuccess(MethodName.AddMisVolumeListener, json);
            }
        });
    }

    /**
     * 移除音量变化监听
     */
    private static void RemoveMisVolumeListener() {
        // Takes only the activity, not the callback registered earlier, and sends no reply.
        AudioMgr.RemoveMisVolumeListener(NLContext.MainActivity);
    }

    /**
     * 安装 APK
     *
     * @param jsonArgs 参数
     */
    private static void InstallAPK(String jsonArgs) {
        try {
            JSONObject json = new JSONObject(jsonArgs);
            String path = json.optString("path");
            // The catch takes any Exception, so failures inside AppMgr.Install are printed as
            // well. Unity gets no reply either way.
            AppMgr.Install(NLContext.MainActivity, path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 调用 h5 js 函数
     *
     * @param jsonArgs 参数
     */
    private static void InfoToH5(String jsonArgs) {
        try {
            JSONObject json = new JSONObject(jsonArgs);
            String method = json.optString("method");
            String data = json.optString("data");
            // Strips one leading H5_ so Unity-side names become page function names: "H5_refresh"
            // becomes "refresh", and a name without the prefix passes unchanged. optString also
            // turns a non-string data value, such as a nested object, into its JSON text before
            // forwarding.
            if (method.startsWith("H5_")) {
                method = method.substring(3);
            }
            AndroidCallH5.getInstance().callbackFromNative(method, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取权限状态
     *
     * @param jsonArgs 请求参数
     */
    private static void GetPermissionStatus(String jsonArgs) {
        try {
            JSONObject json = new JSONObject(jsonArgs);
            String type = json.optString("type");
            // Type matching is exact and case-sensitive, and an unknown or missing type sends no
            // reply. Camera and Storage count as granted when the Permissions helper returns 0,
            // while Recording asks ContextCompat directly. The reply echoes the type, with status
            // 1 for granted and 0 otherwise, so answers for several types can be told apart.
            switch (type) {
                case "Camera": {
                    boolean success = Permissions.GetPermissionCameraStatus(NLContext.MainActivity) == 0;
                    json = new JSONObject();
                    try {
                        json.put("type", type);
                        json.put("status", success ? 1 : 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Unity.SendMessageToUnitySuccess(MethodName.GetPermissionStatus, json);
                    break;
                }
                case "Recording": {
                    boolean success = ContextCompat.checkSelfPermission(NLContext.MainActivity, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED;
                    json = new JSONObject();
                    try {
                        json.put("type", type);
                        json.put("status", success ? 1: 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Unity.SendMessageToUnitySuccess(MethodName.GetPermissionStatus, json);
                    break;
                }
                case "Storage": {
                    boolean success = Permissions.GetPermissionStorageStatus(NLContext.MainActivity) == 0;
                    json = new JSONObject();
                    try {
                        json.put("type", type);
                        json.put("status", success ? 1: 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Unity.SendMessageToUnitySuccess(MethodName.GetPermissionStatus, json);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更改权限状态
     *
     * @param jsonArgs 请求参数
     */
    private static void ChangePermission(String jsonArgs) {
        try {
            JSONObject json = new JSONObject(jsonArgs);
            String type = json.optString("type");
            // Status 1 starts the runtime request. Any other value, including a missing status
            // read as 0, opens the app's system settings page, where the user must change the
            // permission by hand. The request path replies tagged RequestPermission; the settings
            // path sends nothing.
            int status = json.optInt("status");
            switch (type) {
                case "Camera": {
                    if (status == 1) {
                        _RequestCamera(type);
                    } else {
                        PermissionUtils.gotoSystemDetailPage(NLContext.MainActivity);
                    }
                    break;
                }
                case "Recording": {
                    if (status == 1) {
                        _RequestRecording(type);
                    } else {
                        PermissionUtils.gotoSystemDetailPage(NLContext.MainActivity);
                    }
                    break;
                }
                case "Storage": {
                    if (status == 1) {
                        _RequestStorage(type);
                    } else {
                        PermissionUtils.gotoSystemDetailPage(NLContext.MainActivity);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求权限
     *
     * @param jsonArgs 请求参数
     */
    private static void RequestPermission(String jsonArgs) {
        try {
            JSONObject json = new JSONObject(jsonArgs);
            String type = json.optString("type");
            // Accepts the same three type names as GetPermissionStatus and ignores any other type
            // without a reply. The answer comes later from the matching request callback.
            switch (type) {
                case "Camera": {
                    _RequestCamera(type);
                    break;
                }
                case "Recording": {
                    _RequestRecording(type);
                    break;
                }
                case "Storage": {
                    _RequestStorage(type);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更改屏幕方向
     *
     * @param jsonArgs 方向
     */
    private static void ChangeOrientation(String jsonArgs) {
        if (NLContext.MainActivity == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonArgs);
            String type = json.optString("type");
            // Only the exact strings "portrait" and "landscape" change anything. Other values are
            // ignored, and no reply is sent in any case.
            switch (type) {
                case "portrait":  NLContext.MainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
                case "landscape": NLContext.MainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 当前是不是刘海屏
     */
    private static void IsNotchScreen() {
        JSONObject json = new JSONObject();
        try {
            // Passes both the application and the activity to DeviceUtils, and sends the boolean
            // result under the notch key.
            json.put("notch", DeviceUtils.isNotch(NLContext.MainApplication, NLContext.MainActivity));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Unity.SendMessageToUnitySuccess(MethodName.IsNotchScreen, json);
    }

    /**
     * 打开权限设置界面
     */
    private static void OpenSetting() {
        // Opens the system page directly, with no permission check and no reply.
        PermissionUtils.gotoSystemDetailPage(NLContext.MainActivity);
    }

    /**
     * 申请相机权限
     *
     * @param type 回调类型
     */
    private static void _RequestCamera(String type) {
        // Every outcome is sent through SendMessageToUnitySuccess, so Unity must read "success" to
        // tell a grant from a refusal. The failure text is dropped. A camera cancel carries no
        // "cancel" flag, unlike storage and recording, so it looks the same as a failure.
        Permissions.RequestCamera(NLContext.MainActivity, new IPermissionCallback() {
            @Override
            public void OnSuccess() {
                JSONObject json = new JSONObject();
                try {
                    // type is the caller's string as received, such as "Camera", echoed so Unity
                    // can match this result to its request.
                    json.put("type", type);
                    json.put("success", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Unity.SendMessageToUnitySuccess(MethodName.RequestPermission, json);
            }

            @Override
            public void OnFail(String tips) {
                JSONObject json = new JSONObject();
                try {
                    json.put("type", type);
                    json.put("success", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Unity.SendMessageToUnitySuccess(MethodName.RequestPermission, json);
            }

            @Override
            public void OnCancel() {
                JSONObject json = new JSONObject();
                try {
                    json.put("type", type);
                    json.put("success", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Unity.SendMessageToUnitySuccess(MethodName.RequestPermission, json);
            }
        });
    }

    /**
     * 申请存储权限
     *
     * @param type 回调类型
     */
    private static void _RequestStorage(String type) {
        // Every outcome replies on the success channel with a success flag. A cancel also sets
        // cancel to true, so Unity can tell a dismissed request from a refusal, whose tips text is
        // not forwarded.
        Permissions.RequestStorage(NLContext.MainActivity, new IPermissionCallback() {
            @Override
            public void OnSuccess() {
                JSONObject json = new JSONObject();
                try {
                    json.put("type", type);
                    json.put("success", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Unity.SendMessageToUnitySuccess(MethodName.RequestPermission, json);
            }

            @Override
            public void OnFail(String tips) {
                JSONObject json = new JSONObject();
                try {
                    json.put("type", type);
                    json.put("success", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Unity.SendMessageToUnitySuccess(MethodName.RequestPermission, json);
            }

            @Override
            public void OnCancel() {
                JSONObject json = new JSONObject();
                try {
                    json.put("type", type);
                    json.put("success", false);
                    json.put("cancel", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Unity.SendMessageToUnitySuccess(MethodName.RequestPermission, json);
            }
        });
    }

    /**
     * 申请录音权限
     * 
     * @param type 回调类型
     */
    private static void _RequestRecording(String type) {
        // Reply shape matches the storage request exactly, including the cancel flag on OnCancel
        // and the dropped tips text on OnFail.
        Permissions.RequestRecording(NLContext.MainActivity, new IPermissionCallback() {
            @Override
            public void OnSuccess() {
                JSONObject json = new JSONObject();
                try {
                    json.put("type", type);
                    json.put("success", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Unity.SendMessageToUnitySuccess(MethodName.RequestPermission, json);
            }

            @Override
            public void OnFail(String tips) {
                JSONObject json = new JSONObject();
                try {
                    json.put("type", type);
                    json.put("success", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Unity.SendMessageToUnitySuccess(MethodName.RequestPermission, json);
            }

            @Override
            public void OnCancel() {
                JSONObject json = new JSONObject();
                try {
                    json.put("type", type);
                    json.put("success", false);
                    json.put("cancel", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Unity.SendMessageToUnitySuccess(MethodName.RequestPermission, json);
            }
        });
    }

    /**
     * 获取渠道代码
     */
    private static void GetChannel() {
        PackageManager packageManager = NLContext.MainActivity.getPackageManager();
        try {
            // Reads the NLDMX_CHANNEL entry from the application's manifest meta-data. If the
            // package has no meta-data, metaData is null, and that exception, like a failed
            // package lookup, is caught and sent as a failure with its message. A missing key
            // instead gives a null channel, and a success reply is still sent.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(NLContext.MainActivity.getPackageName(), PackageManager.GET_META_DATA);
            String channel = appInfo.metaData.getString("NLDMX_CHANNEL");
            JSONObject json = new JSONObject();
            json.put("channel", channel);
            Unity.SendMessageToUnitySuccess(MethodName.GetChannel, json);
        } catch (Exception e) {
            e.printStackTrace();
            Unity.SendMessageToUnityFail(MethodName.GetChannel, e.getLocalizedMessage());
        }
    }
}
