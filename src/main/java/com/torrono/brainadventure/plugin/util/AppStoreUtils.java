package com.torrono.brainadventure.plugin.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Finds installed apps and opens an app's page in an app store.
 */
public class AppStoreUtils {
    public static boolean hasAppInstalled(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the store page of pkg, in the store marketPkg when one is given. */
    public static void launchAppDetail(Context context, String pkg, String marketPkg) {
        launchAppDetailDeepLink(context, "market://details?id=" + pkg, marketPkg);
    }

    /** Opens deepLink, in the store marketPkg when one is given. */
    public static void launchAppDetailDeepLink(Context context, String deepLink, String marketPkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        if (!TextUtils.isEmpty(marketPkg)) {
            intent.setPackage(marketPkg);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
