/*
 * Starts installation of an APK file through the system package installer.
 */
package com.torrono.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class AppMgr {
    private static final String TAG = "AppMgr";

    /**
     * Hands the APK at apkPath to the system installer; from Android 7 on through this app's FileProvider.
     */
    public static void Install(Activity activity, String apkPath) {
        File file = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer activity start in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider this app declares as <package>.fileProvider;
            // a path outside its configured roots throws IllegalArgumentException.
            data = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
            // The installer can read the content URI only with this grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Before Android 7 a plain file URI is passed instead.
            data = Uri.fromFile(file);
        }
        Log.i(TAG, "Install " + data);
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }
}
