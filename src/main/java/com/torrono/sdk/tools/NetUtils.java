/*
 * Finds the device MAC address as colon-separated lowercase hex. It tries the wlan0 network
 * interface first and then the Wi-Fi service.
 */
package com.torrono.sdk.tools;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.Collections;

public class NetUtils {

    /**
     * MAC address of the device: the wlan0 interface's hardware address, else the one the Wi-Fi
     * service reports. "" when neither is known.
     */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                // An empty or missing hardware address stops the scan and falls back to the Wi-Fi
                // service.
                if (mac == null || mac.length == 0) {
                    break;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Each byte prints as two hex digits, with a negative byte shown as its
                    // unsigned value: bytes 0x0A and 0xFF give 0a:ff.
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // Any failure while listing interfaces also falls through to the Wi-Fi service.
            e.printStackTrace();
        }
        // Without a context there is no fallback, so the result is the empty string.
        if (context != null) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                return info.getMacAddress();
            }
        }
        return "";
    }
}
