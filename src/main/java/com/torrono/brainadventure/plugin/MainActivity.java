/*
 * Keeps the running activity in static fields so the bridges can reach it, and routes system
 * callbacks to them. Activity results go to CommonBridge's photo steps while CommonBridge.sPicking
 * is set, and to PhotoMgr otherwise. Permission results go to Permissions first, then, for the
 * three storage codes here, to CommonBridge's save, screen-save or photo action. Key events are
 * offered to two web views before the default handling, and mouse motion is copied into
 * AndroidInput.
 */
package com.torrono.brainadventure.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.torrono.brainadventure.plugin.common.CommonBridge;
import com.torrono.ott.lib.pay.interfaces.IPayCallback;
import com.torrono.sdk.NLContext;
import com.torrono.sdk.input.AndroidInput;
import com.torrono.sdk.permission.Permissions;
import com.torrono.sdk.photos.PhotoMgr;
import com.torrono.sdk.web.INLDMXWebView;
import com.torrono.sdk.web.NLDMXWebView;
import com.torrono.sdk.wx.WX;

/**
 * The Unity main activity: both Unity bridges act on it, and it hands the system's answers
 * (activity results, permission results, resume, keys, mouse) on to them.
 */
public class MainActivity extends Activity implements INLDMXWebView {
    public static MainActivity instance;

    // Read and written by the old Unity bridge, CommonBridge.
    public static String APP_ID;
    /**
     * Set before a save-image permission request and read by the granted branch of
     * onRequestPermissionsResult, so it must still hold the path when the answer arrives.
     */
    public static String savePath;
    /**
     * The three codes are consecutive; onRequestPermissionsResult picks out its own requests by
     * the range 1001 to 1003.
     */
    public static final int REQUEST_SAVE_IMAGE_PERMISSION_CODE = 1001;
    public static final int REQUEST_SCREEN_SAVE_PERMISSION_CODE = 1002;
    public static final int REQUEST_PHOTO_PERMISSION_CODE = 1003;
    public static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static String mAppCode;
    public static String mUserInfoUrl;
    public static String mAuthorization;
    // Reports vivo's sign-in answer (CommonBridge.vivoGetUserInfo) to Unity.
    public static IPayCallback mCallback = new IPayCallback() {
        @Override
        public void onHttpResponse(int command, int responseCode, String orderId, String content) {
            // Only responseCode and content reach Unity; command and orderId are dropped.
            CommonBridge.sendResult("vivoGetUserInfoRes", responseCode, "msg", content);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate; until then instance and NLContext.MainActivity are null or
        // still point at an earlier activity.
        instance = this;
        NLContext.MainActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions and WX are told on every resume, the first one included.
        Permissions.OnActivityResume(this);
        WX.OnActivityResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // While CommonBridge's own pick runs, the result belongs to it: a cancel or failure ends
        // the pick, 1 clips the camera file, 2 clips the chosen image, 3 reports the cropped
        // file's path and ends the pick, and any other code is ignored.
        if (!CommonBridge.sPicking) {
            PhotoMgr.OnActivityResult(this, requestCode, resultCode, data);
        } else if (resultCode != RESULT_OK) {
            CommonBridge.sPicking = false;
        } else if (requestCode == 1) {
            CommonBridge.photoClip(CommonBridge.getUriCameraFile());
        } else if (requestCode == 2) {
            CommonBridge.photoClip(data.getData());
        } else if (requestCode == 3) {
            CommonBridge.sPicking = false;
            CommonBridge.sendResult("createSelectImageDialogRes", 0, "path", CommonBridge.getUriCropPic().getPath());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permissions always sees the result first, whatever the request code.
        Permissions.OnRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode < REQUEST_SAVE_IMAGE_PERMISSION_CODE || requestCode > REQUEST_PHOTO_PERMISSION_CODE) {
            return;
        }
        // An empty result, as for a cancelled request, counts as a denial, and one denied
        // permission fails the whole request: code 1002 with {GRANTED, DENIED} calls
        // doSaveFail(1002).
        for (int result : grantResults.length == 0 ? new int[]{PackageManager.PERMISSION_DENIED} : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                CommonBridge.doSaveFail(requestCode);
                return;
            }
        }
        if (requestCode == REQUEST_SAVE_IMAGE_PERMISSION_CODE) {
            CommonBridge.doSave(savePath);
        } else if (requestCode == REQUEST_SCREEN_SAVE_PERMISSION_CODE) {
            CommonBridge.doScreenAndSave();
        } else {
            new CommonBridge().openBottomDialog();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The first handler that returns true consumes the key: the SDK's web view is asked before
        // the plugin's, then the activity.
        return NLDMXWebView.dispatchKeyEvent(event)
                || com.torrono.brainadventure.plugin.web.NLDMXWebView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)) {
            // Only mouse events are recorded; every event still goes on to the default handling.
            AndroidInput.GenericMotion_ACTION = event.getAction();
            AndroidInput.GenericMotion_RawX = event.getRawX();
            AndroidInput.GenericMotion_RawY = event.getRawY();
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Both view methods work on the activity's content frame, android.R.id.content.
     */
    @Override
    public void AddView(ViewGroup view, ViewGroup.LayoutParams params) {
        ((ViewGroup) findViewById(android.R.id.content)).addView(view, params);
    }

    @Override
    public void RemoveView(ViewGroup view) {
        ((ViewGroup) findViewById(android.R.id.content)).removeView(view);
    }
}
