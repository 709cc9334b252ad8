/*
 * Static helpers that read and write boolean and string values in a named private
 * SharedPreferences file, reopening the file by name on each call. Writes use commit, so they
 * finish before the method returns, and reads fall back to the caller's default when the key is
 * missing.
 */
package com.torrono.brainadventure.plugin.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtils
{
    /**
     * 读取boolean类型的共享参数
     */
    public static boolean readBoolean(Context context, String fileName, String key, boolean defaultValue) {
        // A null argument returns false here, not defaultValue, unlike readString.
        if(context==null||fileName==null||key==null) {
            return false;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defaultValue);

    }

    /**
     * 写入boolean类型的共享参数
     */
    public static void writeBoolean(Context context, String fileName, String key, boolean value) {
        if(context==null||fileName==null||key==null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        // commit blocks until written and returns a success flag, which is ignored.
        editor.commit();
    }

    /**
     * 读取String类型的共享参数
     */
    public static String readString(Context context, String fileName, String key, String defaultValue) {
        // A null argument returns defaultValue unchanged.
        if(context==null||fileName==null||key==null) {
            return defaultValue;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);

    }

    /**
     * 写入String类型的共享参数
     */
    public static void writeString(Context context, String fileName, String key, String value) {
        // A null argument makes the call a silent no-op; nothing is written.
        if(context==null||fileName==null||key==null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

}
