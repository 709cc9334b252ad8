/*
 * Gathers the serving cell's ids for GSM, WCDMA, LTE and CDMA into public int fields, using -1 for
 * any id that was not found. update works in two stages. First it scans the platform's cell info
 * list and keeps the first usable entry of each radio type. Then it reads the legacy cell
 * location: a GSM location is filed under the radio generation of the current network type, and a
 * CDMA location fills the LTE ids, taken from its text form, and any CDMA ids still missing. The
 * static cdmaFormat flag is shared by all instances and is set only once per process.
 */
package com.cyrelio.tools.phone;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.cyrelio.tools.network.NetUtils;

import java.util.List;

public class BaseSiteInfo {
    /**
     * Every id field below starts at -1, and update resets each one to -1, so -1 always means no
     * value was found in the latest reading.
     */
    public int cdmaBaseStationId = -1;

    public int cdmaLatitude = -1;

    public int cdmaLongitude = -1;

    public int cdmaNetworkId = -1;

    public int cdmaSystemId = -1;

    // 0 = not checked yet, 1 = CdmaCellLocation string carries LTE fields, -1 = it does not
    private static int cdmaFormat = 0;

    private static boolean enabled;

    public int gsmCid = -1;

    public int gsmLac = -1;

    /**
     * Set only when the legacy location is a GsmCellLocation. It is the value
     * NetUtils.getGeneration gives for networkType: 1 files the location under the GSM fields, 2
     * under WCDMA, and 3 under LTE or GSM depending on the cell id.
     */
    public int generation = -1;

    public int lteCi = -1;

    public int lteTac = -1;

    /**
     * Raw value from PhoneInfos.getNetworkType. Like generation, it is read only in the GSM
     * location branch and otherwise stays -1.
     */
    public int networkType = -1;

    public int wcdmaCid = -1;

    public int wcdmaLac = -1;

    /**
     * Refreshes all fields in place. The caller's location only decides whether anything happens:
     * a null argument returns early and leaves the previous values, and otherwise the location is
     * read again from the telephony service further down.
     */
    public final void update(Context context, CellLocation l) {
        if (l == null)
            return;
        // Clear every field first so that an id missing from this reading does not keep a value
        // from the previous call.
        generation = -1;
        networkType = -1;
        lteCi = -1;
        lteTac = -1;
        wcdmaCid = -1;
        wcdmaLac = -1;
        gsmCid = -1;
        gsmLac = -1;
        cdmaLatitude = -1;
        cdmaLongitude = -1;
        cdmaNetworkId = -1;
        cdmaSystemId = -1;
        cdmaBaseStationId = -1;
        try {
            // May be null or empty, in which case only the legacy location stage below supplies
            // values.
            List list = PhoneInfos.getAllCellInfo(context);
            if ((list != null) && (list.size() > 0)) {
                for (int i = 0;; i++) {
                    if (i >= list.size())
                        break;
                    CellInfo cellInfo = (CellInfo) list.get(i);
                    if (cellInfo instanceof CellInfoLte) {
                        // Once both LTE ids are set, later LTE entries are skipped, so the first
                        // valid LTE cell in list order wins.
                        if ((lteTac != -1) && (lteCi != -1)) {
                            continue;
                        }
                        int tmpLteTac = ((CellInfoLte) cellInfo)
                                .getCellIdentity().getTac();
                        int tmpLteCi = ((CellInfoLte) cellInfo)
                                .getCellIdentity().getCi();
                        // Zero, negative and Integer.MAX_VALUE are rejected for both ids, and the
                        // platform uses Integer.MAX_VALUE for an unknown field. For example, tac 0
                        // with ci 12 is skipped and the next LTE entry is tried.
                        if ((tmpLteTac <= 0) || (tmpLteCi <= 0)
                                || (tmpLteTac == Integer.MAX_VALUE)
                                || (tmpLteCi == Integer.MAX_VALUE)) {
                            continue;
                        }
                        lteTac = tmpLteTac;
                        lteCi = tmpLteCi;
                    } else {
                        if (cellInfo instanceof CellInfoWcdma) {
                            if ((wcdmaLac != -1) && (wcdmaCid != -1)) {
                                continue;
                            }
                            int tmpLac = ((CellInfoWcdma) cellInfo)
                                    .getCellIdentity().getLac();
                            int tmpCid = ((CellInfoWcdma) cellInfo)
                                    .getCellIdentity().getCid();
                            // Only the area code must be positive; the cell id may be zero or
                            // negative and is rejected only when it equals Integer.MAX_VALUE. For
                            // example, lac 10 with cid 0 is accepted.
                            if ((tmpLac <= 0) || (tmpLac == Integer.MAX_VALUE)
                                    || (tmpCid == Integer.MAX_VALUE)) {
                                continue;
                            }
                            wcdmaLac = tmpLac;
                            wcdmaCid = tmpCid;

                            continue;
                        }
                        if (cellInfo instanceof CellInfoGsm) {
                            if ((gsmLac != -1) && (gsmCid != -1))
                                continue;
                            int tmpLac = ((CellInfoGsm) cellInfo)
                                    .getCellIdentity().getLac();
                            int tmpCid = ((CellInfoGsm) cellInfo)
                                    .getCellIdentity().getCid();
                            // GSM accepts any pair without Integer.MAX_VALUE, including 0 or
                            // negative values. A negative value such as -1 leaves the slot looking
                            // empty, so a later GSM entry can overwrite it.
                            if ((tmpLac != Integer.MAX_VALUE)
                                    && (tmpCid != Integer.MAX_VALUE)) {
                                gsmLac = tmpLac;
                                gsmCid = tmpCid;
                            }
                            continue;
                        }
                        if (cellInfo instanceof CellInfoCdma) {
                            // CDMA entries are read while any of the three ids is still -1.
                            // Longitude and latitude are copied along with them but are never
                            // checked.
                            if ((cdmaBaseStationId == -1)
                                    || (cdmaSystemId == -1)
                                    || (cdmaNetworkId == -1)) {
                                int tmpCdmaNetworkId = ((CellInfoCdma) cellInfo)
                                        .getCellIdentity().getNetworkId();
                                int tmpCdmaSystemId = ((CellInfoCdma) cellInfo)
                                        .getCellIdentity().getSystemId();
                                int tmpCdmaBaseStationId = ((CellInfoCdma) cellInfo)
                                        .getCellIdentity().getBasestationId();
                                int tmpCdmaBaseStationLongitude = ((CellInfoCdma) cellInfo)
                                        .getCellIdentity().getLongitude();
                                int tmpCdmaBaseStationLatitude = ((CellInfoCdma) cellInfo)
                                        .getCellIdentity().getLatitude();
                                if ((tmpCdmaNetworkId != Integer.MAX_VALUE)
                                        && (tmpCdmaSystemId != Integer.MAX_VALUE)
                                        && (tmpCdmaBaseStationId != Integer.MAX_VALUE)) {
                                    cdmaBaseStationId = tmpCdmaBaseStationId;
                                    cdmaSystemId = tmpCdmaSystemId;
                                    cdmaNetworkId = tmpCdmaNetworkId;
                                    cdmaLongitude = tmpCdmaBaseStationLongitude;
                                    cdmaLatitude = tmpCdmaBaseStationLatitude;
                                }
                                continue;
                            }
                            continue;
                        }

                    }
                }
            }
            // Second stage: the legacy location is fetched again, and the values it gives
            // overwrite whatever the list scan stored for the matching radio.
            l = PhoneInfos.getCellLocation(context);
            if (l instanceof GsmCellLocation) {
                int tmpLac = ((GsmCellLocation) l).getLac();
                int tmpCid = ((GsmCellLocation) l).getCid();
                networkType = PhoneInfos.getNetworkType(context);
                generation = NetUtils.getGeneration(networkType);
                // Any other generation value stores nothing from the GSM location.
                if (generation == 1) {
                    gsmLac = tmpLac;
                    gsmCid = tmpCid;
                } else if (generation == 2) {
                    wcdmaLac = tmpLac;
                    wcdmaCid = tmpCid;
                } else if (generation == 3)
                    if (tmpCid > 65535) {
                        lteTac = tmpLac;
                        lteCi = tmpCid;

                    } else {
                        gsmLac = tmpLac;
                        gsmCid = tmpCid;
                    }
            } else {
                // Every location that is not GSM is cast to CdmaCellLocation. A null or other type
                // throws here, and the catch below ends the update with only the list stage's
                // values.
                CdmaCellLocation cellLocation = (CdmaCellLocation) l;
                String cellStr = cellLocation.toString();

                // The split count of the first CDMA string seen decides the format for the whole
                // process, because cdmaFormat is static and is never reset.
                if (cdmaFormat == 0) {
                    String strParts[] = cellStr.split(",");
                    if (strParts.length >= 7) {
                        cdmaFormat = 1;
                    } else {
                        cdmaFormat = -1;
                    }
                }
                // LTE ids are taken from the CDMA text only when the list scan did not already
                // supply both of them.
                if (((lteTac == -1) || (lteCi == -1)) && (cdmaFormat == 1)) {
                    // Drops the first and last character of the text form, splits the rest on
                    // commas, and parses parts 5 and 6. With seven parts, the sixth becomes lteTac
                    // and the seventh lteCi; a non-numeric part throws NumberFormatException into
                    // the catch, which skips the CDMA ids below.
                    String cellstrParts = cellStr.substring(1,
                            cellStr.length() - 1);
                    String strParts[] = cellstrParts.split(",");
                    if (strParts.length >= 7) {
                        lteTac = Integer.parseInt(strParts[5]);
                        lteCi = Integer.parseInt(strParts[6]);

                    }
                }
                // CDMA ids from the location are used only when the list scan left one of the
                // three unset, and then all five are overwritten together.
                if ((this.cdmaBaseStationId == -1) || (cdmaSystemId == -1)
                        || (cdmaNetworkId == -1)) {
                    this.cdmaBaseStationId = ((CdmaCellLocation) l)
                            .getBaseStationId();
                    cdmaSystemId = ((CdmaCellLocation) l).getSystemId();
                    cdmaNetworkId = ((CdmaCellLocation) l).getNetworkId();
                    cdmaLongitude = ((CdmaCellLocation) l)
                            .getBaseStationLongitude();
                    cdmaLatitude = ((CdmaCellLocation) l)
                            .getBaseStationLatitude();
                }
            }
        } catch (Exception e) {
            // Any exception stops the update; fields set before the failure keep their values and
            // the rest stay -1.
            e.printStackTrace();
        }
    }

    /**
     * Runs the same list scan as the first stage of update, but without clearing the fields first,
     * so it only fills ids that are still -1.
     */
    private boolean readCellInfos(Context context){
        List list = PhoneInfos.getAllCellInfo(context);
        if ((list != null) && (list.size() > 0)) {
            for (int i = 0;; i++) {
                if (i >= list.size())
                    break;
                CellInfo cellInfo = (CellInfo) list.get(i);
                if (cellInfo instanceof CellInfoLte) {
                    if ((lteTac != -1) && (lteCi != -1)) {
                        continue;
                    }
                    int tmpLteTac = ((CellInfoLte) cellInfo)
                            .getCellIdentity().getTac();
                    int tmpLteCi = ((CellInfoLte) cellInfo)
                            .getCellIdentity().getCi();
                    if ((tmpLteTac <= 0) || (tmpLteCi <= 0)
                            || (tmpLteTac == Integer.MAX_VALUE)
                            || (tmpLteCi == Integer.MAX_VALUE)) {
                        continue;
                    }
                    lteTac = tmpLteTac;
                    lteCi = tmpLteCi;
                } else {
                    if (cellInfo instanceof CellInfoWcdma) {
                        if ((wcdmaLac != -1) && (wcdmaCid != -1)) {
                            continue;
                        }
                        int tmpLac = ((CellInfoWcdma) cellInfo)
                                .getCellIdentity().getLac();
                        int tmpCid = ((CellInfoWcdma) cellInfo)
                                .getCellIdentity().getCid();
                        if ((tmpLac <= 0) || (tmpLac == Integer.MAX_VALUE)
                                || (tmpCid == Integer.MAX_VALUE)) {
                            continue;
                        }
                        wcdmaLac = tmpLac;
                        wcdmaCid = tmpCid;
                        continue;
                    }
                    if (cellInfo instanceof CellInfoGsm) {
                        if ((gsmLac != -1) && (gsmCid != -1))
                            continue;
                        int tmpLac = ((CellInfoGsm) cellInfo)
                                .getCellIdentity().getLac();
                        int tmpCid = ((CellInfoGsm) cellInfo)
                                .getCellIdentity().getCid();
                        if ((tmpLac != Integer.MAX_VALUE)
                                && (tmpCid != Integer.MAX_VALUE)) {
                            gsmLac = tmpLac;
                            gsmCid = tmpCid;
                        }

                    } else if (cellInfo instanceof CellInfoCdma) {
                        if ((cdmaBaseStationId == -1)
                                || (cdmaSystemId == -1)
                                || (cdmaNetworkId == -1)) {
                            int tmpCdmaNetworkId = ((CellInfoCdma) cellInfo)
                                    .getCellIdentity().getNetworkId();
                            int tmpCdmaSystemId = ((CellInfoCdma) cellInfo)
                                    .getCellIdentity().getSystemId();
                            int tmpCdmaBaseStationId = ((CellInfoCdma) cellInfo)
                                    .getCellIdentity().getBasestationId();
                            int tmpCdmaBaseStationLongitude = ((CellInfoCdma) cellInfo)
                                    .getCellIdentity().getLongitude();
                            int tmpCdmaBaseStationLatitude = ((CellInfoCdma) cellInfo)
                                    .getCellIdentity().getLatitude();
                            if ((tmpCdmaNetworkId != Integer.MAX_VALUE)
                                    && (tmpCdmaSystemId != Integer.MAX_VALUE)
                                    && (tmpCdmaBaseStationId != Integer.MAX_VALUE)) {
                                cdmaBaseStationId = tmpCdmaBaseStationId;
                                cdmaSystemId = tmpCdmaSystemId;
                                cdmaNetworkId = tmpCdmaNetworkId;
                                cdmaLongitude = tmpCdmaBaseStationLongitude;
                                cdmaLatitude = tmpCdmaBaseStationLatitude;
                            }
                        }
                    }
                }
            }
            // True means the list was non-empty, even if no entry gave usable ids; false means the
            // list was null or empty.
            return true;
        } else {
            return false;
        }


    }
}
