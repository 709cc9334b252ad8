/*
 * Static helpers that read device, SIM, network and build details, mostly through one cached
 * TelephonyManager. The cell helpers are used by BaseSiteInfo and CellInfos. getDeviceInfo joins
 * the other readers into a newline-separated "label : value" report. Most readers catch their own
 * exceptions and return "", "null" or null instead of throwing.
 */
package com.cyrelio.tools.phone;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyrelio.tools.network.NetUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class PhoneInfos {
	/**
	 * Filled on the first call to getTelephonyManager from that call's context and reused
	 * afterwards, whatever context later callers pass.
	 */
	private static TelephonyManager telephonyManager;

	private static String getAndroidVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * The platform may return null here; callers check for null and empty before looping.
	 */
	public static List getAllCellInfo(Context context) {
		return getTelephonyManager(context).getAllCellInfo();
	}

	/**
	 * Reads the baseband system property by reflection, passing "no message" as its default. Any
	 * failure, such as the class or method not being reachable, returns the string "null".
	 */
	private static String getBaseBand() {
		String result = "null";
		try {
			Class cl = Class.forName("android.os.SystemProperties");
			Object invoker = null; // get is static; the class cannot be instantiated
			Method m = cl.getMethod("get", new Class[] { String.class,
					String.class });
			Object result1 = m.invoke(invoker, new Object[] {
					"gsm.version.baseband", "no message" });
			result = result1.toString();
		} catch (Exception e) {
		}
		return result;

	}

	public static CellLocation getCellLocation(Context context) {
		return getTelephonyManager(context).getCellLocation();
	}

	/**
	 * Falls back to the android_id secure setting when the telephony device id is null. Any
	 * exception gives "".
	 */
	private static String getDeviceId(Context context) {
		String str = "";
		try {
			str = getTelephonyManager(context).getDeviceId();
			if (str == null) {
				str = Settings.Secure.getString(context
						.getContentResolver(), "android_id");
			}
			return str;
		} catch (Exception e) {
			e.printStackTrace();
			str = "";
		}

		return str;
	}

	public static String getNetworkOperator(Context context) {
		return getTelephonyManager(context).getNetworkOperator();
	}

	private static String getNetworkOperatorName(Context context) {
		return getTelephonyManager(context).getNetworkOperatorName();
	}

	public static int getNetworkType(Context context) {
		return getTelephonyManager(context).getNetworkType();
	}

	private static int getPhoneType(Context context) {
		return getTelephonyManager(context).getPhoneType();
	}

	private static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns whatever the telephony call gives, which may be null; an exception leaves the
	 * initial "" in place.
	 */
	private static String getSubscriberId(Context context) {
		String str = "";
		try {
			str = getTelephonyManager(context).getSubscriberId();
			return str;

		} catch (Exception e) {
			e.printStackTrace();

		}
		return str;
	}

	/**
	 * Runs cat on /proc/version and joins the output lines. It then returns the text between the
	 * first "version " and the next space; for output "Linux version 4.9.0 (build)" that is
	 * "4.9.0".
	 */
	private static String getKernelVersion() {

		Process process = null;
		try {
			process = Runtime.getRuntime().exec("cat /proc/version");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// get the output line
		InputStream outs = process.getInputStream();
		InputStreamReader isrout = new InputStreamReader(outs);
		BufferedReader brout = new BufferedReader(isrout, 8 * 1024);

		String result = "";
		String line;
		// get the whole standard output string
		try {
			while ((line = brout.readLine()) != null) {
				result += line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			process.destroy(); // also closes the process's streams
		}

		// When no line was read, result is still the initial "" literal, so the comparison fails
		// and null is returned.
		if (result != "") {
			String Keyword = "version ";
			int index = result.indexOf(Keyword);
			line = result.substring(index + Keyword.length());
			index = line.indexOf(" ");
			return line.substring(0, index);
		}

		return null;
	}

	private static String getModel() {
		return Build.MODEL;
	}

	private static String getProduct() {
		return Build.PRODUCT;
	}

	private static String getSimSerialNumber(Context context) {
		String str = "";
		try {
			str = getTelephonyManager(context).getSimSerialNumber();
			return str;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return str;
	}

	/**
	 * Lazy getter: the service lookup happens only once, while the cached field is null.
	 */
	private static TelephonyManager getTelephonyManager(Context context) {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return telephonyManager;
	}

	private static String getHost() {
		return Build.HOST;
	}

	private static String getBoard() {
		return Build.BOARD;
	}

	private static String getBrand() {
		return Build.BRAND;
	}

	/**
	 * With Wi-Fi disabled, it returns the first non-loopback IPv4 address found across all
	 * interfaces. With Wi-Fi enabled, it converts the connection's int address with
	 * NetUtils.intToIp. It returns "" when nothing matches or a SocketException is logged.
	 */
	private static String getIpAddress(Context context) {
		String result = "";
		try {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			if (!wifiManager.isWifiEnabled()) {
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							if (inetAddress instanceof Inet4Address) {
								return inetAddress.getHostAddress();
							}
						}
					}
				}
			} else {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();
				return NetUtils.intToIp(ipAddress);
			}
		} catch (SocketException ex) {
			Log.e("PhoneInfos - getIpAddress - SocketException", ex.toString());
		}
		return result;
	}

	private static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * Each line is "label : value" followed by a newline. A null value appears as "null" through
	 * string concatenation, and the labels are written exactly as shown.
	 */
	private static String getDeviceInfo(Context context) {
		StringBuffer sb = new StringBuffer();
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		sb.append("IMEI : " + getDeviceId(context) + "\n");
		sb.append("IMSI : " + getSubscriberId(context) + "\n");
		sb.append("SimNumber : " + getSimSerialNumber(context) + "\n");
		sb.append("Version : " + Build.VERSION.RELEASE + "\n");
		sb.append("getVersionCode : " + Build.VERSION.SDK_INT + "\n");
		sb.append("getNetworkType : " + getNetworkType(context) + "\n");
		sb.append("getNetworkOperator : " + getNetworkOperator(context)
				+ "\n");
		sb.append("getPhoneModel : " + Build.MODEL + "\n");
		sb.append("getPhoneType : " + getPhoneType(context) + "\n");

		sb.append("getBaseBand : " + getBaseBand() + "\n");
		sb.append("getBoard : " + Build.BOARD + "\n");
		sb.append("getBrand : " + Build.BRAND + "\n");
		sb.append("getHost : " + Build.HOST + "\n");
		sb.append("getKernelVersion : " + getKernelVersion() + "\n");
		sb.append("getProduct : " + Build.PRODUCT + "\n");
		sb.append("getLocalIpAddress : " + getIpAddress(context) + "\n");
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String macAddress = wifiInfo.getMacAddress();
		sb.append("getLocalMacAddress : " + macAddress + "\n");
		return sb.toString();
	}

}
