package com.cyrelio.tools.network;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.cyrelio.tools.phone.PhoneInfos;

public class NetUtils {

  /**
   * The generation of the phone's current network, as getGeneration gives it for
   * PhoneInfos.getNetworkType: 1 = 2G, 2 = 3G, 3 = 4G, -1 = unknown.
   */
  public static int getConnectionType(Context context) {
    return getGeneration(PhoneInfos.getNetworkType(context));
  }

  /**
   * 1 for the 2G types (GSM, GPRS, EDGE, CDMA, 1xRTT, iDEN), 2 for the 3G types (UMTS, HSPA
   * family, EVDO, eHRPD, TD-SCDMA), 3 for LTE, -1 for any other type.
   */
  public static int getGeneration(int networkType) {
    switch (networkType) {
    case TelephonyManager.NETWORK_TYPE_GSM:
    case TelephonyManager.NETWORK_TYPE_GPRS:
    case TelephonyManager.NETWORK_TYPE_EDGE:
    case TelephonyManager.NETWORK_TYPE_CDMA:
    case TelephonyManager.NETWORK_TYPE_1xRTT:
    case TelephonyManager.NETWORK_TYPE_IDEN:
      return 1;
    case TelephonyManager.NETWORK_TYPE_UMTS:
    case TelephonyManager.NETWORK_TYPE_EVDO_0:
    case TelephonyManager.NETWORK_TYPE_EVDO_A:
    case TelephonyManager.NETWORK_TYPE_EVDO_B:
    case TelephonyManager.NETWORK_TYPE_HSDPA:
    case TelephonyManager.NETWORK_TYPE_HSUPA:
    case TelephonyManager.NETWORK_TYPE_HSPA:
    case TelephonyManager.NETWORK_TYPE_EHRPD:
    case TelephonyManager.NETWORK_TYPE_HSPAP:
    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
      return 2;
    case TelephonyManager.NETWORK_TYPE_LTE:
      return 3;
    default:
      return -1;
    }
  }

  /**
   * An IPv4 address held as an int with the first byte lowest (as WifiInfo.getIpAddress gives
   * it), as dotted text: 0x0100A8C0 gives "192.168.0.1".
   */
  public static String intToIp(int ip) {
    return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
        + ((ip >>> 24) & 0xFF);
  }
}
