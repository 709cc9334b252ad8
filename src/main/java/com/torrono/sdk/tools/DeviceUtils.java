package com.torrono.sdk.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.torrono.sdk.NLContext;

public class DeviceUtils {

    /**
     * Whether the screen has a notch (display cutout). Read from the activity's window insets, which
     * exist from API 28 on; older systems report no notch.
     */
    public static boolean isNotch(Context context, Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets == null) {
            return false;
        }
        DisplayCutout cutout = insets.getDisplayCutout();
        return cutout != null && !cutout.getBoundingRects().isEmpty();
    }

    /**
     * The device's MAC address without separators, in upper case, used as the user id when no
     * account is known ("" when the address is unknown).
     */
    public static String getMacAddressAsDefaultUserId() {
        return NetUtils.getMacAddress(NLContext.MainActivity).replace(":", "").toUpperCase();
    }
}
