/*
 * Keeps two BaseSiteInfo snapshots in static fields and exposes the latest cell and CDMA ids as
 * int arrays. refresh must run first: until it has run once with a known network type, both
 * getters return arrays filled with -1. Each later refresh swaps the two snapshots and updates one
 * of them, so the same two objects are reused across calls.
 */
package com.cyrelio.tools.phone;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.cyrelio.tools.network.NetEventListener;

public class CellInfos {
	private static CellLocation lastLocation = null;
	private static long lastUpdateTime = 0L;
	private static int lastCid, lastLac, lastPsc;

	private static int GSM_RAT = 1, WCDMA_RAT = 2, LTE_RAT = 6;

	/**
	 * After any refresh, previousSite holds the reading that was just taken and currentSite holds
	 * the one before it.
	 */
	private static BaseSiteInfo currentSite;
	private static BaseSiteInfo previousSite;

	/**
	 * Order: gsmLac, gsmCid, lteTac, lteCi. WCDMA ids are not included.
	 */
	public static int[] getCellIds() {
		if (previousSite == null) {
			return new int[] { -1, -1, -1, -1 };
		}
		return new int[] { previousSite.gsmLac, previousSite.gsmCid,
				previousSite.lteTac, previousSite.lteCi };

	}

	/**
	 * Order: base station id, system id, network id, longitude, latitude, lteTac, lteCi.
	 */
	public static int[] getCdmaIds() {
		if (previousSite == null) {
			return new int[] { -1, -1, -1, -1, -1, -1, -1 };
		}
		return new int[] { previousSite.cdmaBaseStationId,
				previousSite.cdmaSystemId, previousSite.cdmaNetworkId,
				previousSite.cdmaLongitude, previousSite.cdmaLatitude,
				previousSite.lteTac, previousSite.lteCi };
	}

	/**
	 * Returns {base station, system, network, longitude, latitude}. A null location gives five
	 * zeros; a non-CDMA location makes the cast throw, which is printed, and null is returned.
	 */
	private static int[] getCdmaLocation(Context context) {
		int result[] = null;

		try {
			CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) PhoneInfos
					.getCellLocation(context);
			if (cdmaCellLocation == null) {
				result = new int[5];
				return result;
			}
			result = new int[] { cdmaCellLocation.getBaseStationId(),
					cdmaCellLocation.getSystemId(),
					cdmaCellLocation.getNetworkId(),
					cdmaCellLocation.getBaseStationLongitude(),
					cdmaCellLocation.getBaseStationLatitude() };
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns {lac, cid, psc}. A null location gives three zeros; a non-GSM location throws in the
	 * cast, and null is returned.
	 */
	private static int[] getGsmLocation(Context context) {
		int result[] = null;

		try {
			GsmCellLocation gsmCellLocation = (GsmCellLocation) PhoneInfos
					.getCellLocation(context);
			if (gsmCellLocation == null) {
				result = new int[3];
				return result;
			}
			result = new int[] { gsmCellLocation.getLac(),
					gsmCellLocation.getCid(), gsmCellLocation.getPsc() };
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Gives {rat, area, cell} for the snapshot's generation. For example, generation 2 gives {2,
	 * wcdmaLac, wcdmaCid}, and an unset generation gives {-1, -1, -1}.
	 */
	private static int[] getCellArray(BaseSiteInfo cellInfo) {
		if (cellInfo.generation == 3) {
			return new int[] { LTE_RAT, cellInfo.lteTac, cellInfo.lteCi };
		}
		if (cellInfo.generation == 2) {
			return new int[] { WCDMA_RAT, cellInfo.wcdmaLac, cellInfo.wcdmaCid };

		}
		if (cellInfo.generation == 1) {
			return new int[] { GSM_RAT, cellInfo.gsmLac, cellInfo.gsmCid };
		}
		return new int[] { -1, -1, -1 };

	}

	/**
	 * Only the context is used; the listener and flag are not read.
	 */
	public static void refresh(NetEventListener listener, Context context,
			boolean mParseRunning) {
		int netType = PhoneInfos.getNetworkType(context);
		// unknown network type
		if (netType <= 0) {
			return;
		}

		CellLocation cellLocation = PhoneInfos.getCellLocation(context);

		// The first call creates both snapshots and fills each from the same location, so both
		// start out equal.
		if (currentSite == null) {
			currentSite = new BaseSiteInfo();
			previousSite = new BaseSiteInfo();

			currentSite.update(context, cellLocation);
			previousSite.update(context, cellLocation);

		} else {
			// Trace: with current A and previous B, the swap makes current B and previous A, then
			// A is refreshed. The getters therefore read the newest data through previousSite.
			BaseSiteInfo tmp = currentSite;
			currentSite = previousSite;
			previousSite = tmp;
			tmp.update(context, cellLocation);

		}

	}

}
