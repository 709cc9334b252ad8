package com.cyrelio.tools.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.cyrelio.tools.phone.CellInfos;
import com.cyrelio.tools.phone.PhoneInfos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.lang.reflect.Field;
import java.util.Collections;

/** Cell ids by network type (CellInfos over BaseSiteInfo) and the signal arrays of NetStateListener. */
@RunWith(RobolectricTestRunner.class)
public class CellAndSignalTest {
    private Application app;
    private ShadowTelephonyManager phone;

    @Before
    public void setUp() throws Exception {
        // PhoneInfos keeps the first TelephonyManager it is given; each test has a new application.
        Field cached = PhoneInfos.class.getDeclaredField("telephonyManager");
        cached.setAccessible(true);
        cached.set(null, null);
        app = RuntimeEnvironment.getApplication();
        phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    private int[] cellIds(int networkType, int lac, int cid) {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        phone.setNetworkType(networkType);
        phone.setCellLocation(location);
        CellInfos.refresh(null, app, true);
        return CellInfos.getCellIds();
    }

    @Test
    public void cellIdsFollowTheNetworkGeneration() {
        // {gsmLac, gsmCid, lteTac, lteCi}
        assertArrayEquals(new int[] {10, 20, -1, -1}, cellIds(TelephonyManager.NETWORK_TYPE_EDGE, 10, 20));
        assertArrayEquals(new int[] {-1, -1, 11, 70000}, cellIds(TelephonyManager.NETWORK_TYPE_LTE, 11, 70000));
        // On LTE a cell id of 65535 or less is a GSM one.
        assertArrayEquals(new int[] {12, 300, -1, -1}, cellIds(TelephonyManager.NETWORK_TYPE_LTE, 12, 300));
        // 3G ids go to the WCDMA fields, which getCellIds does not carry.
        assertArrayEquals(new int[] {-1, -1, -1, -1}, cellIds(TelephonyManager.NETWORK_TYPE_UMTS, 13, 40));
        // An unknown network type leaves the last reading.
        cellIds(TelephonyManager.NETWORK_TYPE_EDGE, 14, 50);
        assertArrayEquals(new int[] {14, 50, -1, -1}, cellIds(TelephonyManager.NETWORK_TYPE_UNKNOWN, 15, 60));

        CdmaCellLocation cdma = new CdmaCellLocation();
        cdma.setCellLocationData(7, 300, 400, 8, 9);
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_1xRTT);
        phone.setCellLocation(cdma);
        CellInfos.refresh(null, app, true);
        // {base station, system, network, longitude, latitude, lteTac, lteCi}
        assertArrayEquals(new int[] {7, 8, 9, 400, 300, -1, -1}, CellInfos.getCdmaIds());
    }

    @Test
    public void cdmaReadingFillsTheSignalArraysAndClearsLte() {
        NetStateListener.context = app;
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_EVDO_A);
        NetStateListener.lteRsrp = -100; // an earlier LTE reading
        // EVDO SNR 9 is out of range, so the platform reports it unavailable.
        new NetStateListener.myPhoneStateListener().onSignalStrengthsChanged(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(new CellSignalStrengthCdma(-80, -90, -70, -60, 9)))
                .build());
        // {cdmaDbm, cdmaEcio, evdoDbm, evdoEcio, evdoSnr, lte strength, RSRP, RSRQ, RSSNR, CQI}
        assertArrayEquals(new short[] {-80, -90, -70, -60, -1, -1, -1, -1, -1, -1}, NetStateListener.getCdmaEvdoShorts());
        // {gsm strength, bit error rate, lte strength, RSRP, RSRQ, RSSNR, CQI}
        assertArrayEquals(new short[] {-1, -1, -1, -1, -1, -1, -1}, NetStateListener.getGsmLteShorts());
    }

    @Test
    public void lteReadingWithoutItsGettersStaysUnknown() {
        NetStateListener.context = app;
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        NetStateListener.lteSignalStrengthMethod = null; // the LTE getter lookups failed
        NetStateListener.lteSignalStrength = -1;
        new NetStateListener.myPhoneStateListener().onSignalStrengthsChanged(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(new CellSignalStrengthLte(-60, -90, -10, 100, 10, 1)))
                .build());
        assertEquals(-1, NetStateListener.getGsmLteShorts()[2]);
    }
}
