/*
 * Static helpers for an Android app: reading device facts (model, OS release, process name, and a
 * device identifier padded to 16 characters), computing the SHA-1 fingerprint of the app's own
 * signing certificate, sorting map entries by String key, and escaping fixed delimiter sequences
 * in text. The methods share no state and can be called in any order. The instance methods are
 * reached through the lazily created singleton from getInstance, and the rest are static.
 * getAppSignatureSha1 passes its digest to bytesToHex, which turns it into colon-separated
 * uppercase hex.
 */
package com.elberio.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolUtils {
    /**
     * volatile so that the double-checked lock in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile ToolUtils instance;

    public static ToolUtils getInstance() {
        if (instance == null) {
            synchronized (ToolUtils.class) {
                if (instance == null) {
                    instance = new ToolUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 按键对map的条目排序
     */
    @SuppressWarnings("unchecked")
    public final List sortMapEntries(HashMap m) {
        // The map itself is not reordered; only this new list is sorted. Every key must be a
        // String, or the cast in compareKeys throws ClassCastException during sorting. Order
        // follows String.compareTo, so "B" comes before "a".
        List list = new ArrayList(m.entrySet());
        Collections.sort(list, new Comparator() {
            private int compareKeys(Map.Entry a, Map.Entry b) {
                return ((String) a.getKey()).compareTo((String) b.getKey());
            }

            public int compare(Object a, Object b) {
                return compareKeys((Map.Entry) a, (Map.Entry) b);
            }
        });
        return list;
    }

    /**
     * 字节数组转为冒号分隔的十六进制字符串
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length << 1); // 需要两倍的空间来存储
        for (int i = 0; i < bytes.length; i++) {
            // Integer.toHexString sign-extends the byte, so 0x0A gives "a" and (byte)0xFF gives
            // "ffffffff". The padding and trimming below turn these into "0A" and "FF".
            String hex = Integer.toHexString(bytes[i]);
            int len = hex.length();
            if (len == 1) {
                hex = "0" + hex;
            }
            if (len > 2) {
                hex = hex.substring(len - 2, len);
            }
            sb.append(hex.toUpperCase());
            // Colons go only between bytes, so a 20-byte SHA-1 digest becomes 40 hex digits plus
            // 19 colons, 59 characters in all.
            if (i < bytes.length - 1) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    /**
     * 字符串是否非空
     */
    public static boolean isNotEmpty(String value) {
        // Null and "" both give false. equals is called on the literal, so a null value reaches
        // the null check without throwing.
        return (!"".equals(value) && value != null);
    }


    /**
     * 获取设备型号,如MI2SC
     */
    public static String getModel() {
        return Build.MODEL;
    }

    public static String getVersionRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取签名sha1值
     */
    @SuppressLint("PackageManagerGetSignatures")
    public static String getAppSignatureSha1(Context context) {
        try {
            PackageManager pm = context.getPackageManager();

            String packageName = context.getPackageName();
            int flags = PackageManager.GET_SIGNATURES;

            PackageInfo packageInfo = null;

            packageInfo = pm.getPackageInfo(packageName, flags);

            Signature[] signatures = packageInfo.signatures;
            // Only the first signer's certificate is used.
            byte[] cert = signatures[0].toByteArray();

            //将Signature类型的对象转换成输入流
            InputStream input = new ByteArrayInputStream(cert);

            // The raw signature bytes are parsed as an X.509 certificate, and the SHA-1 is taken
            // over that certificate's encoded form.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);

            byte[] digest = MessageDigest.getInstance("SHA1").digest(
                    c.getEncoded());

            return bytesToHex(digest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure, such as package lookup, certificate parsing or a missing algorithm, is
        // printed and yields an empty string instead of an exception.
        return "";
    }


    /**
     * 转义字符串中的分隔符
     */
    public static String escapeDelimiters(String key) {
        // An empty key returns at once because the trailing-character check below would call
        // substring(-1, 0) and throw. A null key throws here.
        if (key.length() == 0) {
            return key;
        }
        // Replacements run in this order, and each one sees the output of the earlier ones; for
        // example "a###b" becomes "a*#!#@##*b".
        if (key.contains("###")) {
            key = key.replace("###", "*#!#@##*");
        }
        if (key.contains("^^^")) {
            key = key.replace("^^^", "*^!^@^#^$*");
        }
        if (key.contains("$$$")) {
            key = key.replace("$$$", "*$!$@$#*");
        }
        if (key.contains("%%%")) {
            key = key.replace("%%%", "*%!%@%#*");
        }
        if (key.contains("#KY#")) {
            key = key.replace("#KY#", "*#!K@Y##$*");
        }
        // A single trailing $ is wrapped too, so "price$" becomes "price***$***".
        if (key.substring(key.length() - 1, key.length()).equals("$")) {
            key = key.substring(0, key.length() - 1) + "***$***";
        }
        return key;
    }

    /**
     * 获取当前运行的进程名
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // The process whose pid equals this process's pid supplies the name; an empty string comes
        // back when no entry matches.
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

    /**
     * 获取ANDROID_ID
     */
    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取DeviceId，不足16位时用x补齐
     */
    public final String getDeviceId(Context context) {
        String deviceId = null;
        // On devices whose brand contains the checked vendor string, ANDROID_ID is read directly
        // and the telephony identifier is skipped.
        if (android.os.Build.BRAND.toLowerCase().contains("xiaomi")) {
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } else {
            TelephonyManager tp = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tp.getDeviceId();
            // 获取不到或过短时改用ANDROID_ID
            if (deviceId == null || deviceId.length() < 10) {
                deviceId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        }
        // Null from either source becomes empty here and then pads to sixteen x characters.
        if (deviceId == null) {
            deviceId = "";
        }
        int length = deviceId.length();

        // length is taken before the loop because deviceId grows inside it. "abc123" (6 chars)
        // gets 10 x's and becomes "abc123xxxxxxxxxx"; an id of 16 or more characters is returned
        // unchanged.
        if (length < 16) {
            for (int i = 0; i < 16 - length; i++) {
                deviceId += "x";
            }
        }

        return deviceId;
    }
}
