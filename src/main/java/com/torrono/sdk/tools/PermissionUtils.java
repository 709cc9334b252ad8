package com.torrono.sdk.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.torrono.sdk.permission.Permissions;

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
}
