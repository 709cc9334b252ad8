/*
 * Keeps a UUID and a device code per caller-chosen prefix in two stores: the private
 * SharedPreferences file KEY_ACCOUNT and a JSON text file FILE_ACOUNT in a folder named after the
 * app's package on external storage. Getters read preferences first, fall back to the file, and
 * copy any value found there back into preferences. Setters commit to preferences, then rewrite
 * the whole JSON file, keeping its other entries and refreshing the default, empty-prefix pair
 * from preferences. One lazily created instance keeps the first Context passed, and the
 * no-argument overloads use the empty prefix and are callable from WebView JavaScript.
 */
package com.torrono.sdk.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1.将UUID、DEVICECODE从外部存储空间中保存、获取
 *
 */

public class AccountHelper {
    public static final String KEY_ACCOUNT = "ACOUNT";
    /**
     * Stored keys are the prefix followed by these names in both stores, e.g. prefix tv gives
     * tvUUID and tvDEVICECODE, while an empty prefix gives the default keys UUID and DEVICECODE.
     */
    public static final String KEY_UUID = "UUID";
    public static final String KEY_DEVICECODE = "DEVICECODE";
    /**
     * Lives at <external storage root>/<package name>/LTACCOUNT.txt and holds one JSON object with
     * the keys of all prefixes.
     */
    public static final String FILE_ACOUNT = "LTACCOUNT.txt";

    private static AccountHelper mInstance;

    private Context mContext;
    private String TAG = AccountHelper.class.getSimpleName();

    private AccountHelper(Context context) {
        mContext = context;
    }

    /**
     * Double-checked creation of the single instance; only the first call's context is kept and
     * later arguments are ignored.
     */
    public static AccountHelper getInstance(Context context) {
        if (mInstance == null) {
            synchronized (AccountHelper.class) {
                if (mInstance == null) {
                    mInstance = new AccountHelper(context);
                }
            }
        }
        return mInstance;
    }

    /***
     * @description 和页面直接交互的接口，
     * @return uuid
     */
    @JavascriptInterface
    public String getUUID() {
        // @JavascriptInterface makes this callable from page script when the object is added to a
        // WebView; it reads the default, empty-prefix UUID.
        return getUUID("");
    }

    public String getUUID(String prefix) {
        SharedPreferences acctPref = mContext.getSharedPreferences(KEY_ACCOUNT,
                Context.MODE_PRIVATE);
        // A value found in preferences is returned at once without touching external storage.
        String result = acctPref.getString(prefix + KEY_UUID, "");
        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        // A missing file, unmounted storage or a failed read all give empty text, so the method
        // returns an empty string.
        String temp = getFromDisk(mContext);
        if (TextUtils.isEmpty(temp)) {
            return "";
        }
        JSONObject usingObject = null;

        try {
            usingObject = new JSONObject(temp);
            // A missing key gives empty; if the text is not valid JSON the exception is printed
            // and result stays the empty value read above.
            result = usingObject.optString(prefix + KEY_UUID, "");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        // Copies the file's value into preferences so later calls return at the preferences step;
        // commit writes synchronously.
        if (!TextUtils.isEmpty(result)) {
            SharedPreferences.Editor edit2 = acctPref.edit();
            edit2.putString(prefix + KEY_UUID, result);
            edit2.commit();

            return result;
        }

        return "";
    }

    /***
     * @description 和页面直接交互的接口，
     * @return getDeviceCode 需要返回空字符串
     */
    @JavascriptInterface
    public String getDeviceCode() {
        return getDeviceCode("");
    }

    /***
     * @description app调用的接口
     * @return getDeviceCode 需要返回空字符串
     */
    public String getDeviceCode(String prefix) {
        // Same lookup as getUUID(prefix) for the device code key: preferences, then the file,
        // copying a file hit back into preferences, and an empty string when neither has a value.
        SharedPreferences acctPref = mContext.getSharedPreferences(KEY_ACCOUNT,
                Context.MODE_PRIVATE);
        String result = acctPref.getString(prefix + KEY_DEVICECODE, "");
        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        String temp = getFromDisk(mContext);
        if (TextUtils.isEmpty(temp)) {
            return "";
        }
        JSONObject usingObject = null;

        try {
            usingObject = new JSONObject(temp);
            result = usingObject.optString(prefix + KEY_DEVICECODE, "");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        if (!TextUtils.isEmpty(result)) {
            SharedPreferences.Editor edit2 = acctPref.edit();
            edit2.putString(prefix + KEY_DEVICECODE, result);
            edit2.commit();

            return result;
        }

        return "";
    }

    /***
     * @description 和页面直接交互的接口，存储UUID
     */
    @JavascriptInterface
    public boolean setUUID(String uuid) {
        return setUUID("", uuid);
    }

    /**
     * Overwrites the prefix's UUID unconditionally and returns true only if both the preferences
     * commit and the file write succeed.
     */
    public boolean setUUID(String prefix, String uuid) {
        SharedPreferences acctPref = mContext.getSharedPreferences(KEY_ACCOUNT,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = acctPref.edit();
        editor.putString(prefix + KEY_UUID, uuid);
        boolean flag1 = editor.commit();
        boolean flag2 = true;
        JSONObject json = new JSONObject();
        try {
            // the file keeps the other prefixes' entries
            String temp = getFromDisk(mContext);
            if (!TextUtils.isEmpty(temp)) {
                json = new JSONObject(temp);
            }
            // For the default prefix the file gets the new UUID plus the device code currently in
            // preferences, replacing any device code the file held.
            if (StringUtils.isEmpty(prefix)) {
                String device_code = acctPref.getString(KEY_DEVICECODE, "");
                json.put(KEY_UUID, uuid);
                json.put(KEY_DEVICECODE, device_code);
            } else {
                String device_code = acctPref.getString(prefix + KEY_DEVICECODE, "");
                // A prefixed call writes its own pair and also rewrites the default pair from
                // preferences, so both pairs in the file match preferences afterwards.
                json.put(prefix + KEY_UUID, uuid);
                json.put(prefix + KEY_DEVICECODE, device_code);

                String default_device_code = acctPref.getString(KEY_DEVICECODE, "");
                json.put(KEY_UUID, acctPref.getString(KEY_UUID, ""));
                json.put(KEY_DEVICECODE, default_device_code);
            }

            flag2 = saveToDisk(mContext, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // If the existing file is not valid JSON it is left unchanged and false is returned,
            // though the preferences value committed above stays.
            flag2 = false;
            Log.i("saveToDisk: ", "saveToDisk JSONException");
        }

        return flag1 && flag2;
    }

    /**
     * Removes the prefixed UUID from preferences and, when the file can be read and parsed, from
     * the file too; removing an absent key changes nothing, and failures are only printed.
     */
    public void clearUUID(String prefix) {
        SharedPreferences acctPref = mContext.getSharedPreferences(KEY_ACCOUNT,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = acctPref.edit();
        editor.remove(prefix + KEY_UUID);
        editor.commit();

        String temp = getFromDisk(mContext);
        if (TextUtils.isEmpty(temp)) {
            return;
        }
        JSONObject usingObject = null;

        try {
            usingObject = new JSONObject(temp);
            usingObject.remove(prefix + KEY_UUID);
            saveToDisk(mContext, usingObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * Same as clearUUID but for the prefixed device code only; the no-argument clearDeviceCode
     * below removes much more.
     */
    public void clearDeviceCode(String prefix) {
        SharedPreferences acctPref = mContext.getSharedPreferences(KEY_ACCOUNT,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = acctPref.edit();
        editor.remove(prefix + KEY_DEVICECODE);
        editor.commit();

        String temp = getFromDisk(mContext);
        if (TextUtils.isEmpty(temp)) {
            return;
        }
        JSONObject usingObject = null;

        try {
            usingObject = new JSONObject(temp);
            usingObject.remove(prefix + KEY_DEVICECODE);
            saveToDisk(mContext, usingObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return;
    }

    /***
     * @description 和页面直接交互的接口，存储DeviceCode
     */
    @JavascriptInterface
    public boolean setDeviceCode(String deviceCode) {
        return setDeviceCode("", deviceCode);
    }

    /**
     * Write-once per prefix: if getDeviceCode(prefix) finds a value in preferences or the file,
     * nothing is written and false is returned. That lookup may itself copy a file value into
     * preferences.
     */
    public boolean setDeviceCode(String prefix, String deviceCode) {
        String old_device_code_in_prefix = getDeviceCode(prefix);
        if (!TextUtils.isEmpty(old_device_code_in_prefix)) {
            Log.i("setDeviceCode: ", "deviceCode already exit,do not set it repeat:"
                    + deviceCode);
            return false;
        }

        SharedPreferences acctPref = mContext.getSharedPreferences(KEY_ACCOUNT,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = acctPref.edit();
        editor.putString(prefix + KEY_DEVICECODE, deviceCode);
        boolean flag1 = editor.commit();
        boolean flag2 = true;

        //保存在sdcard上
        {
            JSONObject json = new JSONObject();

            try {
                String temp = getFromDisk(mContext);
                if (!TextUtils.isEmpty(temp)) {
                    json = new JSONObject(temp);
                }
                // Default prefix: the file gets the new device code plus the UUID currently in
                // preferences.
                if (StringUtils.isEmpty(prefix)) {
                    json.put(KEY_UUID, acctPref.getString(KEY_UUID, ""));
                    json.put(KEY_DEVICECODE, deviceCode);
                } else {
                    // Prefixed: writes the prefixed pair with the UUID from preferences, then
                    // rewrites the default pair from preferences as setUUID does.
                    String uuid = acctPref.getString(prefix + KEY_UUID, "");
                    json.put(prefix + KEY_UUID, uuid);
                    json.put(prefix + KEY_DEVICECODE, deviceCode);

                    String default_uuid = acctPref.getString(KEY_UUID, "");
                    String default_device_code = acctPref.getString(KEY_DEVICECODE, "");
                    json.put(KEY_UUID, default_uuid);
                    json.put(KEY_DEVICECODE, default_device_code);
                }

                flag2 = saveToDisk(mContext, json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                // Unparseable file text stops the file write; the preferences commit above is kept
                // and the method returns false.
                flag2 = false;
                Log.i("saveToDisk: ", "saveToDisk JSONException");
            }
        }

        return flag1 && flag2;
    }

    private String[] packageNames = new String[]{"com.torrono.kalaok2", "com.torrono.ott.health",
            "com.torrono.ott.ggly", "com.torrono.ott.mxly", "com.torrono.ott.ysj",
            "com.torrono.ott.erge", "com.torrono.ott.lama", "com.torrono.ott.mcsj",
            "com.torrono.ott.qzly", "com.torrono.ott.affiche", "com.torrono.ott.ahdj",
            "com.torrono.ott.sxdj", "com.torrono.nldmx"};

    /**
     * Returns the whole file as text, or an empty string when external storage is not mounted, the
     * file is absent, or reading throws.
     */
    private String getFromDisk(Context context) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                    getPackageName(context) + File.separator + FILE_ACOUNT;
            Log.i(TAG, "getFromDisk  " + filePath);
            File file = new File(filePath);

            if (file.exists()) {
                try {
                    InputStream inputStream = new FileInputStream(file);
                    // 字节输出流,读取数据写入到此流中
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];
                    int length = 0;

                    try {
                        // Reads in 1024-byte chunks until read returns -1 at end of file,
                        // collecting everything in memory.
                        while ((length = inputStream.read(buffer)) != -1) {
                            //写入到outputStream
                            outputStream.write(buffer, 0, length);
                        }
                    } finally {
                        // Closes the input even when a read throws; that exception then reaches
                        // the catch below and the method returns empty.
                        inputStream.close();
                    }
                    outputStream.close();

                    // toString decodes with the platform default charset, matching getBytes in
                    // saveToDisk.
                    return outputStream.toString();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Replaces the file's whole content with the given text, first creating the package folder and
     * the file when the file is missing; returns false when storage is not mounted or any step
     * fails.
     */
    private boolean saveToDisk(Context context, String content) {
        Log.i(TAG, "saveToDisk  " + content);
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String filePath = rootPath + File.separator + getPackageName(context) + File.separator + FILE_ACOUNT;
            Log.i(TAG, "saveToDisk filePath => " + filePath);
            File file = new File(filePath);

            if (!file.exists()) {
                try {
                    File directory = new File(rootPath + File.separator + getPackageName(context));
                    Log.i(TAG, "saveToDisk directory => " + directory);
                    if (!directory.exists()) {
                        Log.i(TAG, "saveToDisk directory => " + directory + " not exist");
                        // mkdir makes only the package folder, so this relies on the external
                        // storage root already existing.
                        if (!directory.mkdir()) {
                            Log.i(TAG, "saveToDisk directory => " + directory + " mkdir fail");
                            return false;
                        }
                    }
                    boolean result = file.createNewFile();
                    if (!result) {
                        Log.i(TAG, "saveToDisk  create file fail ");
                        return false;
                    }
                    Log.i(TAG, "saveToDisk  create file success ");
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            OutputStream fos = null;
            try {
                // Opening without append truncates the file, so content replaces whatever was
                // there.
                fos = new FileOutputStream(file);
                byte[] bytes = content.getBytes();
                try {
                    fos.write(bytes, 0, bytes.length);
                } finally {
                    fos.close();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The folder name is the running app's own package name, so each app using this class has a
     * separate file.
     */
    private String getPackageName(Context context) {
        return context.getPackageName();
    }

    private String getDeviceCodeFromOtherApps() {
        for (String packageName : packageNames) {
            Uri uri = Uri.parse("content://" + packageName + "/deviceCode");
            ContentResolver resolver = mContext.getContentResolver();
            //参数分别为 uri，查询列数，查询条件，查询参数 ，排序方式
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
        }
        return "";
    }


    //清掉本地存的设备码
    public void clearDeviceCode() {
        // clear() removes every entry in the KEY_ACCOUNT preferences, UUIDs and all prefixes
        // included, not only device codes.
        SharedPreferences acctPref = mContext.getSharedPreferences(KEY_ACCOUNT,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = acctPref.edit();
        boolean clearResult = editor.clear().commit();
        Log.i(TAG, "clearResult=" + clearResult);

        // The file, which holds every prefix's values, is deleted only when external storage is
        // mounted; otherwise it stays and later getters can copy its values back into preferences.
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String filePath = rootPath + File.separator + getPackageName(mContext) + File.separator + FILE_ACOUNT;
            File file = new File(filePath);

            if (file.exists()) {
                Log.i(TAG, "删除文件");
                file.delete();
            }
        }
    }
}
