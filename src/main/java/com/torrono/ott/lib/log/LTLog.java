package com.torrono.ott.lib.log;

import android.util.Log;

/**
 * The payment library's log.
 */
public class LTLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
