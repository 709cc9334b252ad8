/*
 * Bridges requests from the Unity side to Android features: opening other apps or their store
 * pages, WX login and sharing, permission checks and requests, saving images and screenshots,
 * picking and cropping photos, web views, payments, media volume and device details. Nearly
 * everything uses the static MainActivity.instance as its Activity and Context. Results of work
 * that finishes later go back as JSON of the form {"type", "data": {"code", ...}}, through
 * JsExecutor.mListener when it is set and otherwise through UnityPlayer.UnitySendMessage to object
 * "unity", method "UnityInfoMonitor". Methods gated by a runtime permission only request it with a
 * request code and return when it is missing, so the actual work needs a later call. The static
 * uriCameraFile, uriCropPic and sPicking fields hold the state of a pending camera, album or crop
 * request and are read outside this class.
 */
package com.torrono.brainadventure.plugin.common;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import androidx.core.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.torrono.brainadventure.plugin.MainActivity;
import com.torrono.brainadventure.plugin.NLDMXApplication;
import com.torrono.brainadventure.plugin.R;
import com.torrono.brainadventure.plugin.VolumeBroadcastReceiver;
import com.torrono.brainadventure.plugin.pay.mobile.PayManager;
import com.torrono.brainadventure.plugin.pay.mobile.VivoApiManager;
import com.torrono.brainadventure.plugin.util.AppStoreUtils;
import com.torrono.brainadventure.plugin.util.Config;
import com.torrono.brainadventure.plugin.util.DownLoadUtils;
import com.torrono.brainadventure.plugin.web.JsExecutor;
import com.torrono.brainadventure.plugin.web.NLDMXWebView;
import com.torrono.sdk.tools.DeviceUtils;
import com.torrono.sdk.tools.ImageUtil;
import com.torrono.sdk.tools.PermissionUtils;
import com.torrono.sdk.web.WebViewActivity;
import com.torrono.sdk.wx.third.IWXLoginCallback;
import com.torrono.sdk.wx.third.WXApiManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold only m_context, the cached bottom dialog and the isUnitySetVolume flag; all other
 * state is static and shared with MainActivity.
 */
public class CommonBridge {
    /**
     * FileProvider authority for the camera output Uri; FileProvider.getUriForFile throws
     * IllegalArgumentException if no provider with this authority is declared for the app.
     */
    private static final String mAuthority = "com.torrono.brainadventure.plugin.fileProvider";
    /**
     * Set by startTackPicFromCamera and photoClip and kept until the next such call, so code
     * handling the activity results can read them through the two getters.
     */
    private static Uri uriCameraFile, uriCropPic;
    public static Uri getUriCameraFile() {
        return uriCameraFile;
    }
    public static Uri getUriCropPic() {
        return uriCropPic;
    }
    private static final String TAG = "CommonBridge";
    //app的权限状态
    public static HashMap<String, Integer> permissionStatus = new HashMap<String, Integer>(10);
    /**
     * Filled lazily with MainActivity.instance by OpenApp and openBottomDialog; the other methods
     * use MainActivity.instance directly.
     */
    private Context m_context;

    /**
     * Expects JSON like {"packageName": ..., "marketPkgs": [...], "deepLink": ...}. An installed
     * target is launched; otherwise a store page is opened and the method returns, and no result
     * is ever sent to Unity.
     */
    public void OpenApp(String jsonString) {
        if (m_context == null) {
            m_context = MainActivity.instance;

        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // org.json optString gives "" for a missing key, so an absent deepLink counts as empty
            // in the check below.
            String packageName = jsonObject.optString("packageName");
            JSONArray marketPkgs = jsonObject.optJSONArray("marketPkgs");
            String deepLink = jsonObject.optString("deepLink");

            boolean ret = AppStoreUtils.hasAppInstalled(m_context, packageName);
            if (!ret) {
                String marketPkg = "";
                // The null test in the loop condition makes a missing marketPkgs array behave like
                // an empty one. The first installed entry wins: with ["a", "b"] and only "b"
                // installed, marketPkg becomes "b"; with none installed it stays "".
                for (int i = 0; marketPkgs != null && i < marketPkgs.length(); i++) {
                    String tempPkg = marketPkgs.getString(i);
                    boolean state = AppStoreUtils.hasAppInstalled(m_context, tempPkg);
                    if (state) {
                        marketPkg = tempPkg;
                        break;
                    }
                }
                // With no deep link the store page is chosen by packageName, otherwise by the deep
                // link; both are handed the chosen store package, which may be "".
                if (TextUtils.isEmpty(deepLink)) {
                    AppStoreUtils.launchAppDetail(m_context, packageName, marketPkg);
                } else {
                    AppStoreUtils.launchAppDetailDeepLink(m_context, deepLink, marketPkg);
                }
                return;
            }

            PackageManager packageManager = m_context.getPackageManager();
            // getLaunchIntentForPackage returns null when the package has no launcher entry, and
            // then nothing is opened.
            Intent openIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (openIntent == null) {
                return;
            }
            // With CLEAR_TOP, if the target activity is already running in its task, the
            // activities above it are finished instead of a new copy being stacked.
            openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            m_context.startActivity(openIntent);

        } catch (JSONException e) {
            // Malformed input is only printed; the caller gets no answer.
            e.printStackTrace();
        }
    }

    public void SetWXAppId(String appId) {
        // The id must be stored before regToWx runs, because regToWx reads MainActivity.APP_ID.
        MainActivity.APP_ID = appId;
        regToWx();

    }

    public void WXLogin() {
        // Both outcomes come back as type "WXLoginRes": code 0 with "authCode" on success, code -1
        // with "msg" on failure.
        WXApiManager.getInstance().WXLogin(new IWXLoginCallback() {
            @Override
            public void OnSuccess(String code) {
                sendResult("WXLoginRes", 0, "authCode", code);
            }

            @Override
            public void OnFail(String msg) {
                sendResult("WXLoginRes", -1, "msg", msg);
            }
        });
    }

    /**
     * Registers with whatever MainActivity.APP_ID holds at the time; called from SetWXAppId and
     * initSDK.
     */
    public static void regToWx() {
        WXApiManager.getInstance().registerToWX(MainActivity.instance, MainActivity.APP_ID);
    }

    /**
     * Passes its arguments unchanged to WXApiManager, as do openApplet and ShareWebpageToWX.
     */
    public void ShareToWX(int type, String openId, String title, String desc, String path) {
        WXApiManager.getInstance().ShareToWX(type, openId, title, desc, path);
    }

    public void openApplet(String userName, int miniprogramType, String path) {
        WXApiManager.getInstance().openApplet(userName, miniprogramType, path);
    }

    public void ShareWebpageToWX(int type, String openId, String webpageUrl, String title, String description,
            String imgPath) {
        WXApiManager.getInstance().ShareWebpageToWX(type, openId, webpageUrl, title, description, imgPath);
    }
    /**
     * The path is stored in MainActivity.savePath before any permission check, so it is still held
     * when this call only requests permission and returns without saving.
     */
    public static void saveImageToAlbum(String path){

        Log.e(TAG, "saveImageToAlbum: 图片地址-->"+path );
        MainActivity.savePath=path;
        // Below Android 6.0 permissions are granted at install, so the save runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (MainActivity.instance.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && MainActivity.instance.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
            ) {

                doSave(path);

            } else {

                // No saveImageToAlbumRes is sent on this branch; that message comes only from a
                // later doSave or doSaveFail call.
                MainActivity.instance.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MainActivity.REQUEST_SAVE_IMAGE_PERMISSION_CODE);

            }

        } else {

            doSave(path);

        }

    }
    /**
     * Decodes the file at path with ImageUtil.getDiskBitmap; a readable image is saved under the
     * current millisecond count plus "nldmx.jpg" (1234 gives "1234nldmx.jpg") and reported with
     * code 0, while an unreadable one is reported with code -1.
     */
    public static void doSave(String path) {
            Bitmap returnBitMap = ImageUtil.getDiskBitmap(path);
            if(null!=returnBitMap){
                ImageUtil.saveImgToDisk(MainActivity.instance,System.currentTimeMillis()+"nldmx.jpg",returnBitMap);
                JSONObject jsonObject=new JSONObject();
                try {
                    jsonObject.put("type","saveImageToAlbumRes");
                    JSONObject output=new JSONObject();
                    output.put("code",0);
                    jsonObject.put("data",output);
                    Log.i(TAG, "doSave=" + jsonObject.toString());
                    // Same delivery rule as sendResult: the JsExecutor listener when present,
                    // otherwise Unity's "unity" object.
                    if (JsExecutor.mListener != null) {
                        JsExecutor.mListener.execUnityMethod("UnityInfoMonitor", jsonObject.toString());
                    } else {
                        UnityPlayer.UnitySendMessage("unity", "UnityInfoMonitor", jsonObject.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                JSONObject jsonObject=new JSONObject();
                try {
                    jsonObject.put("type","saveImageToAlbumRes");
                    JSONObject output=new JSONObject();
                    output.put("code",-1);
                    jsonObject.put("data",output);
                    Log.i(TAG, "doSave=" + jsonObject.toString());
                    if (JsExecutor.mListener != null) {
                        JsExecutor.mListener.execUnityMethod("UnityInfoMonitor", jsonObject.toString());
                    } else {
                        UnityPlayer.UnitySendMessage("unity", "UnityInfoMonitor", jsonObject.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
    }
    /**
     * Sends the saveImageToAlbumRes message with code -1, the same one doSave sends for an
     * unreadable image; the argument does not change the message.
     */
    public static void doSaveFail(int code) {
            JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("type","saveImageToAlbumRes");
                JSONObject output=new JSONObject();
                output.put("code",-1);
                jsonObject.put("data",output);
                Log.i(TAG, "doSave=" + jsonObject.toString());
                if (JsExecutor.mListener != null) {
                    JsExecutor.mListener.execUnityMethod("UnityInfoMonitor", jsonObject.toString());
                } else {
                    UnityPlayer.UnitySendMessage("unity", "UnityInfoMonitor", jsonObject.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    /**
     * Same permission gate as saveImageToAlbum, but with REQUEST_SCREEN_SAVE_PERMISSION_CODE, so
     * the request can be told apart from a plain save.
     */
    public void screenAndSaveToAlbum(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (MainActivity.instance.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && MainActivity.instance.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
            ) {

                doScreenAndSave();

            } else {

                MainActivity.instance.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MainActivity.REQUEST_SCREEN_SAVE_PERMISSION_CODE);

            }

        } else {

            doScreenAndSave();

        }
    }

    /**
     * Captures the window's decor view, writes it as <millis>.png under filesDir/pic and then
     * hands the path to saveImageToAlbum, which checks permission again and copies it to the album
     * through doSave.
     */
    public static void doScreenAndSave(){
        String filename = System.currentTimeMillis()+ ".png";
        Log.i(TAG, "截图保存名称：" + filename);

        Window window = MainActivity.instance.getWindow();
        View view = window.getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        // Bitmap.createBitmap makes a copy that does not depend on the drawing cache, which the
        // finally block turns off; with no cache the method returns and nothing is reported to
        // Unity.
        Bitmap bitmap = view.getDrawingCache() == null ? null : Bitmap.createBitmap(view.getDrawingCache());
        if (bitmap == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            String mSaveFilePath = MainActivity.instance.getFilesDir().getPath() + File.separator + "pic";
            Log.i(TAG, "保存文件夹：" + filename);

            File imgpath = new File(mSaveFilePath);
            if (!imgpath.exists()) {
                // mkdir creates only the last level, which is enough because getFilesDir already
                // exists.
                imgpath.mkdir();
            }

            File file = new File(imgpath, filename);
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            String path = file.getAbsolutePath();
            Log.i(TAG, "截图保存位置：" + path);
            saveImageToAlbum(path);

        } catch (Exception e) {
            Log.i(TAG, "保存图片失败：" + e.getMessage());

        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {

                e.printStackTrace();
            }
            // Runs on every path after the copy, so the decor view does not keep its drawing cache
            // turned on.
            view.setDrawingCacheEnabled(false);
        }

    }


    public void initSDK() {
        // runOnUiThread runs the init at once when called on the UI thread and posts it otherwise,
        // so regToWx below can run before the init.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NLDMXApplication.Instance().init();
            }
        });
        regToWx();
    }

    public void requestPermissions() {
        PermissionUtils.requestPermissions();

    }

    /**
     * Maps permission names to check results, where 0 is granted and -1 denied, as PackageManager
     * defines them. Below Android 6.0 each entry that depends on the check stays 0, and the
     * combined "android.permission.READANDWRITE" key is left out.
     */
    public String getPermissionStatus() {
        //app需要申请的权限
        Log.i(TAG, "查询权限状态");
        JSONObject jsonObject = new JSONObject();
        try {
            // 相机权限 android.permission.CAMERA
            int cameraStatus = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraStatus = MainActivity.instance.checkSelfPermission(Manifest.permission.CAMERA);
            }
            jsonObject.put(Manifest.permission.CAMERA, cameraStatus);

            // 读写权限 android.permission.READANDWRITE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The combined key is 0 only if both storage permissions are granted: read granted
                // with write denied gives -1.
                int readWriteStatus = -1;
                if (MainActivity.instance.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                 && MainActivity.instance.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    readWriteStatus = 0;
                }
                jsonObject.put("android.permission.READANDWRITE", readWriteStatus);
            }
            // 获取账户权限
            int getAccountsStatus = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getAccountsStatus = MainActivity.instance.checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
            }
            jsonObject.put(Manifest.permission.GET_ACCOUNTS, getAccountsStatus);

            // 读取设备信息权限
            int readPhoneStateStatus = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                readPhoneStateStatus = MainActivity.instance.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            }
            jsonObject.put(Manifest.permission.READ_PHONE_STATE, readPhoneStateStatus);

            //通知权限
            int notificationStatus = PermissionUtils.getNotificationStatus();
            // The notification entry comes from PermissionUtils and is added on every Android
            // version.
            jsonObject.put("android.permission.NOTIFICATION", notificationStatus);

            // 录音 权限
            int recordAudiostatus = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                recordAudiostatus = MainActivity.instance.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            }
            jsonObject.put(Manifest.permission.RECORD_AUDIO, recordAudiostatus);
        } catch (JSONException e) {
            // A JSON error leaves the object with the keys added so far, and that partial object
            // is still returned.
            e.printStackTrace();
        }
        Log.i(TAG, "当前获取到的权限状态:" + jsonObject.toString());
        return jsonObject.toString();
    }


    /**
     * @param permission 单个权限
     * @param status     申请、或去系统界面根据不同情况
     * @warn 只能处理同一时间一个权限
     */
    public void doPermissionChange(String permission, int status) {
        Log.i(TAG, "执行权限变更操作 permission=" + permission + ",status=" + status);
        // status 对应的是 0、-1
        if (status == 0) {
            // 申请
            PermissionUtils.requestSinglePermission(MainActivity.instance, permission);
        } else if (status == -1) {
            // 去系统权限
            PermissionUtils.gotoSystemDetailPage(MainActivity.instance);
        } else {
            Log.i(TAG, "错误的操作码，请核对！");
        }
    }

    public void WXAccountLogin(String templateId) {
        WXApiManager.getInstance().WXAccountLogin(templateId);
    }

    public boolean IsWXInstalled() {
        return WXApiManager.getInstance().isWxInstalled();
    }

    public void DownLoadFile(String url, String downloadPath) {
        DownLoadUtils.downLoadFile(url, downloadPath);
    }

    /**
     * Opens the package installer for the file at filePath. The new task flag is set because the
     * installer is started as a separate task.
     */
    public void InstallAPK(String filePath) {
        try
        {
            Intent intent=new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Log.v("unity",filePath);
            File file=new File(filePath);
            Uri data;
            // 判断版本是否在7.0以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                String authority=MainActivity.instance.getApplicationContext().getPackageName()+".fileProvider";
                Log.v("unity",authority);
                data = FileProvider.getUriForFile(MainActivity.instance,authority, file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 给目标应用一个临时授权
            } else
            {
                data = Uri.fromFile(file);
                Log.v("unity",file.getAbsolutePath());
            }
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            // Each activity that can handle the intent is granted read and write access to the Uri
            // explicitly, on top of the flag on the intent.
            List<ResolveInfo> resInfoList = MainActivity.instance.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                MainActivity.instance.grantUriPermission(packageName, data, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            MainActivity.instance.startActivity(intent);
        }catch (Exception ex){
            // Failures such as an undeclared provider authority or no matching activity are only
            // printed.
            ex.printStackTrace();
        }

    }

    public void Pay(final String payInfo) {

        try {
            JSONObject jsonObject = new JSONObject(payInfo);
            // Channel and user id are copied into Config before the dialog opens; the dialog then
            // gets the whole unparsed payInfo string. Bad JSON means no dialog at all.
            Config.mChannel = jsonObject.optString("channelCode");
            Config.mUserId = jsonObject.optString("clientId");
            //调用移动支付类型
            new PayManager(MainActivity.instance).showPayDialog(payInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Empty or null input returns at once and posts nothing; any other string is posted to the
     * default EventBus, even when it fails to parse.
     */
    public void infoToH5(String res) {

        Log.e(TAG, "infoToH5: params-->" + res);

        if (TextUtils.isEmpty(res)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(res);
            String type = jsonObject.optString("type");
            // Only type "baseInfo" updates Config. data can be a nested object or a JSON string:
            // optString turns an object into its JSON text, so both forms parse below. For example
            // {"type":"baseInfo","data":{"channel":"c1","userId":"u9"}} sets mChannel "c1" and
            // mUserId "u9".
            if (!TextUtils.isEmpty(type) && type.equals("baseInfo")) {
                String data = jsonObject.optString("data");
                if (data == null) {
                    return;
                }
                // A missing data key gives "", which throws JSONException here; it is caught,
                // Config stays as it was, and the post below still happens.
                JSONObject baseInfo = new JSONObject(data);
                Config.mChannel = baseInfo.optString("channel");
                Config.mUserId = baseInfo.optString("userId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(res);
    }

    public void openWeb(String webPageUrl) {
        Log.e(TAG, "openWeb: unity 调用打开网页的方法 url-->" + webPageUrl);
        // Opens with empty params "{}"; the two overloads below send orientation and sensor
        // settings through webParams.
        WebViewActivity.start(MainActivity.instance, webPageUrl, "{}");
    }
    public void openWeb(String url,int orientation) {
        Log.e(TAG, "openWeb: unity 调用打开网页的方法 url-->" + url);
        WebViewActivity.start(MainActivity.instance, url, webParams(orientation, false));
    }
    public void openWeb(String url,int orientation,boolean sensorOrientation) {
        WebViewActivity.start(MainActivity.instance, url, webParams(orientation, sensorOrientation));
    }

    // WebViewActivity's params: "orientation" is portrait or landscape.
    private static String webParams(int orientation, boolean sensorOrientation) {
        // Only SCREEN_ORIENTATION_PORTRAIT (1) and SENSOR_PORTRAIT (7) count as portrait; any
        // other value, including UNSPECIFIED (-1), becomes "landscape". orientation 1 with sensor
        // true gives {"orientation":"portrait","sensorOrientation":true}.
        boolean portrait = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        JSONObject params = new JSONObject();
        try {
            params.put("orientation", portrait ? "portrait" : "landscape");
            params.put("sensorOrientation", sensorOrientation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    public void openWebByView(final String webPageUrl) {

        // Test mode is asked from Unity through the listener's "isTest" method; only the exact
        // answer "True" turns it on, so "true", "" or a missing listener all leave it off.
        boolean isTest = false;
        if (JsExecutor.mListener != null) {
            String answer = "";

            answer = JsExecutor.mListener.execUnityMethod("isTest", answer);

            Log.e(TAG, "openWebByView:   isTest==>" + answer);
            if ("True".equals(answer)) {
                isTest = true;
            }
        }

        Log.e(TAG, "openWebByView: unity 调用打开网页的方法 url-->" + webPageUrl + "  isDebug==>" + isTest);

        NLDMXWebView.open(MainActivity.instance, webPageUrl, isTest);

    }

    public void setWebViewOrientation(int orientation){
        // Takes an ActivityInfo orientation constant and does nothing when no WebViewActivity is
        // open.
        if (WebViewActivity.Instance != null) {
            WebViewActivity.Instance.setRequestedOrientation(orientation);
        }
    }
    public void closeWebView() {
        if (WebViewActivity.Instance != null) {
            // The activity is finished if one exists, and NLDMXWebView.close runs in every case,
            // so both kinds of web view are closed by one call.
            WebViewActivity.Instance.finish();
        }

        NLDMXWebView.close();
    }

    public void toast(String msg) {
        Toast.makeText(MainActivity.instance, msg, Toast.LENGTH_LONG).show();
    }

    public void vivoGetUserInfo(String appCode, String mUserInfoUrl, String mAuthorization) {
        Log.i(TAG, "vivo 鉴权参数：appCode=" + appCode + ", url=" + mUserInfoUrl);
        // The three values go into MainActivity's static fields before the auth code is requested;
        // the authorization value is not written to the log.
        MainActivity.mAppCode=appCode;
        MainActivity.mUserInfoUrl=mUserInfoUrl;
        MainActivity.mAuthorization=mAuthorization;
        VivoApiManager.getInstance().setCallback(MainActivity.instance,MainActivity.mCallback);
        VivoApiManager.getInstance().requestAuthCode();
    }


    /**
     * 获取媒体音量百分比
     * @return
     */
    public int getMisVolume(){
        AudioManager audioManager = (AudioManager) MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);
        int systemStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int systemStreamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Multiplying before dividing keeps integer precision: volume 7 of a maximum of 15 gives
        // 700 / 15 = 46, truncated.
        int volumePercent=100*systemStreamVolume/systemStreamMaxVolume;
        Log.i(TAG, "当前音乐音量百分比=" + volumePercent);
        return volumePercent;
    }

    /**
     * Set by setMisVolume so that the next volume-change callback is not echoed back to Unity;
     * that callback clears it again.
     */
    private boolean isUnitySetVolume=false;
    /**
     * 设置媒体音量百分比
     * @param volumePercent
     */
    public void setMisVolume(float volumePercent){
        AudioManager audioManager = (AudioManager) MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);
        int systemStreamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i(TAG, "设置音乐音量百分比="+volumePercent+" maxVolume="+systemStreamMaxVolume );
        isUnitySetVolume=true;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(systemStreamMaxVolume*volumePercent),0);
    }

    /**
     * 添加声音监听
     */
    public void addMisVolumeListener(){
        // Each change reaches Unity's "VolumeChangeCallBack" as a string, except the one change
        // that follows setMisVolume, which only resets the flag.
        VolumeBroadcastReceiver.register(MainActivity.instance).setListener(new VolumeBroadcastReceiver.VolumeChangeCallBack() {
            @Override
            public void onChange(String volumePercent) {
                Log.i(TAG, "系统音乐声量变化="+volumePercent );
                if(!isUnitySetVolume){
                    UnityPlayer.UnitySendMessage("unity", "VolumeChangeCallBack", volumePercent);
                }else{
                    isUnitySetVolume=false;
                }
            }
        });

    }

    /**
     * 移出声音监听
     */
    public void removeMisVolumeListener(){
        VolumeBroadcastReceiver.unRegister(MainActivity.instance);
    }

    public String getEntry() {
        Log.i(TAG, "getEntry");
        // Returns the "url" extra of MainActivity's current intent, or null when it has none.
        return MainActivity.instance.getIntent().getStringExtra("url");
    }

    // 获取手机的硬件信息
    public String getDeviceInfo(){
        JSONObject jsonObject = new JSONObject();
        try {



            jsonObject.put("brand", Build.BRAND);
            jsonObject.put("manufacturer", Build.MANUFACTURER);
            jsonObject.put("model", Build.MODEL);
            // versionCode is the API level number and versionName the release string; macId comes
            // from DeviceUtils.
            jsonObject.put("versionCode", Build.VERSION.SDK_INT);
            jsonObject.put("versionName", Build.VERSION.RELEASE);
            jsonObject.put("macId", DeviceUtils.getMacAddressAsDefaultUserId());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * On Android 11 and later all-files access comes first: without it the settings page opens and
     * no dialog is shown, so the caller must call again. After that storage and camera permissions
     * must all be granted, or MainActivity.PERMISSIONS_STORAGE is requested with
     * REQUEST_PHOTO_PERMISSION_CODE; below Android 6.0 the dialog opens directly.
     */
    public void createSelectImageDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + MainActivity.instance.getPackageName());
                intent.setData(uri);
                MainActivity.instance.startActivity(intent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (MainActivity.instance.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED
                            && MainActivity.instance.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED
                            && MainActivity.instance.checkCallingOrSelfPermission(Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        openBottomDialog();

                    } else {

                        MainActivity.instance.requestPermissions(MainActivity.PERMISSIONS_STORAGE,
                                MainActivity.REQUEST_PHOTO_PERMISSION_CODE);

                    }

                } else {
                    openBottomDialog();

                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (MainActivity.instance.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED
                        && MainActivity.instance.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED
                        && MainActivity.instance.checkCallingOrSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    openBottomDialog();

                } else {

                    MainActivity.instance.requestPermissions(MainActivity.PERMISSIONS_STORAGE,
                            MainActivity.REQUEST_PHOTO_PERMISSION_CODE);

                }

            } else {
                openBottomDialog();

            }
        }
    }

    public void openBottomDialog(){
        // m_context later reaches startTackPicFromCamera, which casts it to Activity, so it is
        // filled with MainActivity.instance here.
        if (m_context == null) {
            m_context = MainActivity.instance;
        }
        // The dialog is built and shown on the first call only; later calls show the cached one
        // again.
        if (dialog == null) {
            BottomDialog(m_context);
        } else {
            dialog.show();
        }
    }


    /**
     * Cached per bridge instance, so a new CommonBridge builds its own dialog.
     */
    private Dialog dialog;
    private View mBottomDialogLayout;

    /**
     * Builds a full-width, content-high dialog at the bottom of the screen that a touch outside
     * does not close. Each of the three buttons dismisses it, and the first two start the camera
     * or the album first.
     */
    private void BottomDialog(Context context) {
        dialog = new Dialog(MainActivity.instance, R.style.PicDialogTheme);
        mBottomDialogLayout = View.inflate(MainActivity.instance, R.layout.bottom_dialog, null);
        dialog.setContentView(mBottomDialogLayout);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.main_menu_animStyle);
        window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        dialog.findViewById(R.id.tv_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonBridge.startTackPicFromCamera(context);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.tv_take_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonBridge.goPhotoAlbum();
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    // Reports to Unity as the other results go: {"type": type, "data": {"code": code, key: value}}.
    public static void sendResult(String type, int code, String key, String value) {
        try {
            // sendResult("WXLoginRes", 0, "authCode", "abc") yields
            // {"type":"WXLoginRes","data":{"code":0,"authCode":"abc"}}.
            JSONObject output = new JSONObject().put("code", code).put(key, value);
            String json = new JSONObject().put("type", type).put("data", output).toString();
            if (JsExecutor.mListener != null) {
                JsExecutor.mListener.execUnityMethod("UnityInfoMonitor", json);
            } else {
                UnityPlayer.UnitySendMessage("unity", "UnityInfoMonitor", json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Set while a camera, album or crop answer of this bridge is awaited; MainActivity reads it.
    public static boolean sPicking;

    //进入相册
    public static void goPhotoAlbum() {
        // Request code 2 marks the album pick; the camera uses 1 and the crop 3.
        sPicking = true;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        MainActivity.instance.startActivityForResult(intent, 2);
    }

    //相机拍照
    public static void startTackPicFromCamera(Context context) {
        // The camera writes the full-size photo into a temp file under the app's external Pictures
        // folder, and the result comes back with request code 1; context must be an Activity
        // because of the cast below.
        sPicking = true;
        String cameraFilePath = createImageFile(context).getAbsolutePath();
        File cameraFile = new File(cameraFilePath);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 将拍照结果保存至photo_file的Uri中，不保留在相册中
        uriCameraFile=Uri.fromFile(cameraFile);
        // From Android 7.0 the file Uri set just above is replaced by a content Uri from
        // mAuthority, since another app writes to it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            //如果在Android7.0以上,使用FileProvider获取Uri
            uriCameraFile = FileProvider.getUriForFile(context, mAuthority, cameraFile);
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriCameraFile);
        ((Activity) context).startActivityForResult(cameraIntent, 1);


    }
    private static File getOutputMediaFile() {
        // The crop output goes to DCIM/<package name>/<millis>.jpg on shared storage; null when
        // that folder is missing and cannot be created.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "DCIM" + File.separator + MainActivity.instance.getPackageName() + File.separator);
        if (!mediaStorageDir.exists()) {    //如果不存在，则创建
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyAppName", "Failed to create directory");
                return null;
            }
        }
        return new File(mediaStorageDir.getPath() + File.separator + System.currentTimeMillis()+ ".jpg");
    }

    private static File createImageFile(Context context) {
        // The prefix comes from the local time; createTempFile adds random digits before ".jpg" so
        // names are unique, and the method returns null if the file cannot be created.
        String timeStamp = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File photoFile = null;
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        try {
            photoFile = File.createTempFile(timeStamp, ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return photoFile;
    }

    /**
     * Writes bmp as JPEG quality 100 to <fileName>.jpg in the app's external Pictures folder,
     * replacing a file of that name, and returns the absolute path, or null on an IOException.
     */
    public String saveImage(String fileName, Bitmap bmp) {

        File appDir = new File(MainActivity.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath());
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String dataName = fileName + ".jpg";
        File file = new File(appDir, dataName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing a FileOutputStream a second time after the close above has no effect.
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
        }
        return null;
    }

    public static File getFileFromName(String name) {
        String dirPath = null;
        // Uses the external storage root when it is mounted; otherwise the data directory, but
        // only with more than 10 MB free.
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) {
            dirPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
        } else if (Environment.getDataDirectory() != null)
        { // 如果SD卡不存在或无法使用，则使用RAM存储
            File rootDir = Environment.getDataDirectory();
            StatFs stat = new StatFs(rootDir.getPath());
            // The long casts keep the product from overflowing int. Block size 4096 with 3000 free
            // blocks gives 12,288,000 bytes, 12000 KB, 11 MB, which is above 10, so the data
            // directory is chosen.
            if (((long) stat.getBlockSize() * (long) stat.getAvailableBlocks() / 1024 / 1024) > 10) {
                dirPath = rootDir.getAbsolutePath();
            } else {
                dirPath = null;
            }
        } else {
            dirPath = null;
        }

        // java.io.File treats a null parent as no parent, so with no directory found the result is
        // just the bare name.
        return new File(dirPath, name);
    }

    public static void photoClip(Uri uri) {
        // Marks a crop as pending before anything else; the branch below clears it again when no
        // crop can start.
        sPicking = true;
        // 调用系统中自带的图片剪裁
        Intent intent = new Intent("com.android.camera.action.CROP");
        File cropFile = getOutputMediaFile();
        if (cropFile == null) {
            // No folder for the cropped image: no crop starts, and Unity hears a failure.
            sPicking = false;
            sendResult("createSelectImageDialogRes", -1, "path", "");
            return;
        }
        // The output is a file Uri built from the path, and getUriCropPic hands it to other code
        // after the crop returns.
        uriCropPic = Uri.parse("file:///" + cropFile);
        Log.i("20210118", "裁剪存储路径=" + uriCropPic.getPath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCropPic);
        //Bitmap.CompressFormat.JPEG 格式，Bitmap.CompressFormat.JPEG 意为JPEG图片
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Lets the crop app read the source image, which from Android 7.0 may be a content Uri
            // such as the camera's FileProvider one.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        // 进行修剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        // With return-data false the crop app writes the image to uriCropPic instead of returning
        // it in the result intent.
        intent.putExtra("return-data", false);
        MainActivity.instance.startActivityForResult(intent, 3);
    }

}
