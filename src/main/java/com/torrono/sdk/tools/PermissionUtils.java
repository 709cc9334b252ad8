package com.torrono.sdk.tools;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.torrono.sdk.NLContext;
import com.torrono.sdk.permission.Permissions;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * Opens this app's page in the system settings, where the user changes its permissions.
     */
    public static void gotoSystemDetailPage(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Asks the system for one permission; the answer comes through the activity's
     * onRequestPermissionsResult under Permissions.REQUEST_PERMISSION_CODE.
     */
    public static void requestSinglePermission(Activity activity, String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, Permissions.REQUEST_PERMISSION_CODE);
    }

    /**
     * Asks the main activity for every permission the app uses that is not granted yet; the
     * answer comes like requestSinglePermission's.
     */
    public static void requestPermissions() {
        Activity activity = NLContext.MainActivity;
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO}) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), Permissions.REQUEST_PERMISSION_CODE);
        }
    }

    /**
     * 0 when the app may show notifications, -1 when the user turned them off (the values of
     * PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED).
     */
    public static int getNotificationStatus() {
        NotificationManager manager = (NotificationManager) NLContext.MainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.areNotificationsEnabled() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }
}
