package com.cyrelio.tools.gps;

/**
 * The SDK's GPS settings. Nothing here is joined to a location source (no caller hands in a
 * Context), so there is never a fix: getLocation gives null, which SDKUtil reads as "no fix".
 */
public class Gps {
	private static int mode;

	public static void setMode(int m) {
		mode = m;
	}

	public static int getMode() {
		return mode;
	}

	/**
	 * {longitude, latitude} of the last fix, or null when there is none.
	 */
	public static double[] getLocation() {
		return null;
	}

	/**
	 * How a fix is taken: the mode set by setMode.
	 */
	public static int getPositionType() {
		return mode;
	}

	/**
	 * Altitude of the last fix in metres; 0 when there is none.
	 */
	public static double getAltitude() {
		return 0;
	}
}
