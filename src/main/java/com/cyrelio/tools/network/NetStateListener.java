/*
 * Tracks cellular signal readings in static fields shared across the process. startListening runs
 * once: it registers myPhoneStateListener with TelephonyManager, looks up SignalStrength getters
 * by reflection, and seeds the cell type and network type. Each onSignalStrengthsChanged callback
 * then overwrites the LTE, GSM or CDMA/EVDO fields, updates running averages and turns raw
 * sentinel values into -1. parseSignalBundle fills the same fields from a Bundle instead. Callers
 * read the results through the public fields, the getters and the packed short arrays.
 */
package com.cyrelio.tools.network;

import android.content.Context;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.cyrelio.tools.phone.PhoneInfos;

import java.lang.reflect.Method;

/**
 * Holds the latest signal readings in static fields that myPhoneStateListener
 * writes to. A value of -1 means unknown or not yet read.
 */
public class NetStateListener {
  /**
   * Set by startListening and passed to every PhoneInfos and NetUtils call; it is null before
   * that.
   */
  static Context context;
  /**
   * Running means: each new sample x with count n moves the average by (x - average) / n in float
   * arithmetic, so the samples -90 then -80 give -90 and then -85.
   */
  static float gsmSignalAverage;
  /**
   * The sample counts only grow, so each average covers every counted sample since the class was
   * loaded.
   */
  static int cdmaSampleCount;
  static float cdmaDbmAverage;
  static float evdoDbmAverage;
  static int evdoSampleCount;
  static int gsmSampleCount;
  static int callState;
  public static int networkType;
  public static int serviceState;
  /**
   * isGsm picks the GSM or CDMA branch in onSignalStrengthsChanged. Once cellTypeKnown is true,
   * isGsm is not changed again, so the first of startListening, parseSignalBundle or the first
   * signal callback to set it wins.
   */
  static boolean isGsm;
  static boolean cellTypeKnown;
  /**
   * SignalStrength getter found by reflection in startListening; it stays null if its lookup
   * throws.
   */
  static Method gsmDbmMethod;
  static Method lteSignalStrengthMethod;
  private static int lteSampleCount;
  private static float lteSignalAverage;

  static Method lteRsrpMethod;
  private static int gsmSignalSum;
  static Method lteRsrqMethod;
  private static int signalLevelZero;
  private static Method levelMethod;
  private static int gsmBitErrorRateMax;
  static Method lteRssnrMethod;
  static Method lteCqiMethod;
  private static boolean listening;
  private static myPhoneStateListener phoneStateListener;
  private static Method gsmLevelMethod;
  private static Method cdmaLevelMethod;
  private static int gsmSignalMax;

  private static TelephonyManager telephonyManager;

  private static int gsmBitErrorRateMin;

  private static int gsmSignalMin;
  private static Method dbmMethod;
  public static int gsmSignalStrength = -1;
  public static int gsmBitErrorRate = -1;
  public static int cdmaDbm = -1;
  public static int cdmaEcio = -1;
  public static int evdoDbm = -1;
  public static int evdoEcio = -1;
  public static int evdoSnr = -1;
  public static int lteSignalStrength = -1;
  public static int lteRsrp = -1;
  public static int lteRsrq = -1;
  public static int lteRssnr = -1;
  public static int lteCqi = -1;
  private static int signalLevelOne = 1;
  private static int signalLevelTwo = 2;
  private static int signalLevelThree = 3;
  private static int signalLevelFour = 4;
  private static String[] signalLevelNames = { "none", "poor", "moderate", "good", "great" };
  /**
   * Receives onCellInfoChanged from onCellLocationChanged; the call-state and network-type
   * branches check it but call nothing.
   */
  static NetEventListener listener;

  private static int getSignalLevel() {
    return 0;
  }

  private static int getCdmaDbm() {
    return cdmaDbm;
  }

  private static int getCdmaDbmAverage() {
    return (int)cdmaDbmAverage;
  }

  private static int getEvdoDbm() {
    return evdoDbm;
  }

  private static int getEvdoDbmAverage() {
    return (int)evdoDbmAverage;
  }

  private static int getCdmaLevel()
  {
    return 0;
  }

  private static int getEvdoLevel()
  {
    return 0;
  }

  private static int getGsmLevel()
  {
    return 0;
  }

  /**
   * callState starts at 0, the value of CALL_STATE_IDLE, so this reports idle before the first
   * call-state callback.
   */
  private static boolean isIdle()
  {
    return callState == TelephonyManager.CALL_STATE_IDLE;
  }

  private static int getCallState() {
    return callState;
  }

  private static void startListening(Context ctx, NetEventListener eventListener)
  {
    // The null check makes this one-shot: later calls keep the first context and listener.
    if (telephonyManager == null) {
      context = ctx;
      listener = eventListener;
/* Register for signal strength, call state and cell location updates and look up SignalStrength getters */
      try {
        phoneStateListener = new myPhoneStateListener();
        telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
            | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_CELL_LOCATION);
        // A lookup that throws skips the rest of this block. gsmDbmMethod is looked up first, so an
        // absent getLevel or getDbm does not leave it null.
        gsmDbmMethod = SignalStrength.class.getMethod("getGsmDbm", null);
        SignalStrength.class.getMethod("getLevel", null);
        SignalStrength.class.getMethod("getDbm", null);
        SignalStrength.class.getMethod("getGsmLevel", null);
        SignalStrength.class.getMethod("getCdmaLevel", null);
      } catch (Exception e) {
        e.printStackTrace();
      }

/* LTE getters */
      try {
        // Kept in its own try, so a failed lookup in the block above does not stop these; a throw
        // here leaves this getter and the later LTE getters null.
        lteSignalStrengthMethod = SignalStrength.class.getMethod("getLteSignalStrength", null);
        lteRsrpMethod = SignalStrength.class.getMethod("getLteRsrp", null);
        lteRsrqMethod = SignalStrength.class.getMethod("getLteRsrq", null);
        lteRssnrMethod = SignalStrength.class.getMethod("getLteRssnr", null);
        lteCqiMethod = SignalStrength.class.getMethod("getLteCqi", null);
      } catch (Exception e) {
        e.printStackTrace();
      }

/* GSM or not, judged by the cell location */
      try {
        // A null location leaves cellTypeKnown false, so the type is decided later from a bundle
        // or a SignalStrength.
        CellLocation location = PhoneInfos.getCellLocation(context);
        if (location != null) {
          isGsm = (location instanceof GsmCellLocation);
          cellTypeKnown = true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Seeds networkType with the value onSignalStrengthsChanged compares against.
      networkType = PhoneInfos.getNetworkType(context);
    }
  }

  /**
   * Fills the reading fields from a Bundle keyed like the fields. Bundle.getInt returns 0 for a
   * missing key, so an absent GsmSignalStrength becomes -113 after conversion. A single try covers
   * every step, so an exception keeps the fields written so far and leaves the rest unchanged.
   */
  private static void parseSignalBundle(Bundle bundle)
  {
    try {
      gsmSignalStrength = bundle.getInt("GsmSignalStrength");
      gsmBitErrorRate = bundle.getInt("GsmBitErrorRate");
      // Converts ASU to dBm as 2 * asu - 113, with 99 meaning unknown: asu 20 gives 40 - 113 =
      // -73. gsmBitErrorRate is stored as read.
      gsmSignalStrength = (gsmSignalStrength == 99 ? -1 : (gsmSignalStrength << 1) - 113);
      cdmaDbm = bundle.getInt("CdmaDbm");
      cdmaEcio = bundle.getInt("CdmaEcio");
      evdoDbm = bundle.getInt("EvdoDbm");
      evdoEcio = bundle.getInt("EvdoEcio");
      evdoSnr = bundle.getInt("EvdoSnr");
      // Values of 65535 or more mark a missing reading and become -1; negative dBm values pass
      // unchanged.
      cdmaDbm = (cdmaDbm >= 65535 ? -1 : cdmaDbm);
      evdoDbm = (evdoDbm >= 65535 ? -1 : evdoDbm);
      cdmaEcio = (cdmaEcio >= 65535 ? -1 : cdmaEcio);
      evdoEcio = (evdoEcio >= 65535 ? -1 : evdoEcio);
      evdoSnr = (evdoSnr >= 65535 ? -1 : evdoSnr);
      lteSignalStrength = bundle.getInt("LteSignalStrength");
      lteRsrp = bundle.getInt("LteRsrp");
      lteRsrq = bundle.getInt("LteRsrq");
      lteRssnr = bundle.getInt("LteRssnr");
      lteCqi = bundle.getInt("LteCqi");
      // Fills in the cell type only when nothing has set it yet.
      if (!cellTypeKnown) {
        isGsm = bundle.getBoolean("isGsm");
        cellTypeKnown = true;
      }
      lteSignalStrength = (lteSignalStrength == 99 ? -1 : (lteSignalStrength << 1) - 113);
      lteRsrp = (lteRsrp >= 65535 ? -1 : lteRsrp);
      lteRsrq = (lteRsrq >= 65535 ? -1 : lteRsrq);
      lteRssnr = (lteRssnr >= 65535 ? -1 : lteRssnr);
      lteCqi = (lteCqi >= 65535 ? -1 : lteCqi);
      // The LTE readings above are kept whatever the network type is, whereas
      // onSignalStrengthsChanged clears them when the network is not LTE.
      networkType = PhoneInfos.getNetworkType(context);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static boolean isGsm() {
    return isGsm;
  }

  /**
   * Queries PhoneInfos on each call instead of returning the cached networkType field.
   */
  public static int getNetworkType() {
    return PhoneInfos.getNetworkType(context);
  }

  /**
   * Splits SignalStrength.toString() on whitespace and parses the token at index 13 as an int.
   * Fewer than 14 tokens gives -1, a non-numeric token is caught and also gives -1, and no dBm
   * conversion is applied.
   */
  static int parseLteSignalStrength(SignalStrength signalStrength) {
    int strength = -1;
    try {
      String[] tokens = signalStrength.toString().split("\\s+");
      if (tokens.length >= 14)
        strength = Integer.parseInt(tokens[13]);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return strength;
  }

  /**
   * Packs the GSM strength and bit error rate at indexes 0 and 1, then the five LTE readings. The
   * (short) cast keeps the low 16 bits, so -1 and values such as -113 keep their value.
   */
  public static short[] getGsmLteShorts() {
    short[] shorts = new short[7];
    shorts[0] = (short)gsmSignalStrength;
    shorts[1] = (short)gsmBitErrorRate;
    shorts[2] = (short)lteSignalStrength;
    shorts[3] = (short)lteRsrp;
    shorts[4] = (short)lteRsrq;
    shorts[5] = (short)lteRssnr;
    shorts[6] = (short)lteCqi;
    return shorts;
  }

  /**
   * Packs five CDMA/EVDO readings at indexes 0 to 4, then the same LTE values that getGsmLteShorts
   * puts at indexes 2 to 6, here at indexes 5 to 9.
   */
  public static short[] getCdmaEvdoShorts() {
    short[] shorts = new short[10];
    shorts[0] = (short)cdmaDbm;
    shorts[1] = (short)cdmaEcio;
    shorts[2] = (short)evdoDbm;
    shorts[3] = (short)evdoEcio;
    shorts[4] = (short)evdoSnr;
    shorts[5] = (short)lteSignalStrength;
    shorts[6] = (short)lteRsrp;
    shorts[7] = (short)lteRsrq;
    shorts[8] = (short)lteRssnr;
    shorts[9] = (short)lteCqi;
    return shorts;
  }

  private static int getServiceState()
  {
    return serviceState;
  }

  /**
   * Returns RSRP first, then the GSM strength or the CDMA dBm, depending on isGsm.
   */
  private static int[] getSignalPair() {
    if (isGsm) {
      return new int[] { lteRsrp, gsmSignalStrength };
    }
    return new int[] { lteRsrp, cdmaDbm };
  }

  private static int getAverageSignal() {
    if (isGsm) {
      // On LTE, a GSM cell gives 0 here instead of the GSM average.
      if (PhoneInfos.getNetworkType(context) != TelephonyManager.NETWORK_TYPE_LTE) {
        return (int)gsmSignalAverage;
      }
      return 0;
    }

    // The cast truncates the float average toward zero: -85.6 becomes -85.
    return (int)cdmaDbmAverage;
  }

  private static int getGsmSignalStrength() {
    return gsmSignalStrength;
  }

  private static int getGsmSignalAverage()
  {
    return (int)gsmSignalAverage;
  }

  private static int getLteRsrp() {
    return lteRsrp;
  }

  /**
   * Writes callback results straight into NetStateListener's static fields; an instance holds no
   * state of its own.
   */
  public static class myPhoneStateListener extends PhoneStateListener
  {
    private static void reportCallState()
    {
    }

    private static void reportDataConnection()
    {
    }

    public void onCallStateChanged(int state, String incomingNumber)
    {
      // Stored for isIdle and getCallState.
      NetStateListener.callState = state;
      if (NetStateListener.listener != null) {
        // the listener is not notified
      }
    }

    public void onCellLocationChanged(CellLocation location)
    {
      // Forwards only the event; the new location is not stored.
      if (NetStateListener.listener != null)
        NetStateListener.listener.onCellInfoChanged();
    }

    public void onDataActivity(int direction)
    {
    }

    public void onDataConnectionStateChanged(int state)
    {
    }

    public void onDataConnectionStateChanged(int state, int networkType)
    {
    }

    public void onServiceStateChanged(ServiceState state)
    {
      super.onServiceStateChanged(state);
      // Keeps ServiceState.getState() in the public serviceState field.
      NetStateListener.serviceState = state.getState();
    }

    public void onSignalStrengthsChanged(SignalStrength signalStrength)
    {
      super.onSignalStrengthsChanged(signalStrength);
      // Reads the network type fresh on each callback and caches it in networkType below; the type
      // also decides whether the LTE branch runs.
      int type = PhoneInfos.getNetworkType(NetStateListener.context);
      if ((type != NetStateListener.networkType) && (NetStateListener.listener != null)) {
        // the listener is not notified
      }

      NetStateListener.networkType = type;
      // Falls back to SignalStrength.isGsm() when neither startListening nor parseSignalBundle has
      // fixed the cell type.
      if (!NetStateListener.cellTypeKnown) {
        NetStateListener.isGsm = signalStrength.isGsm();
        NetStateListener.cellTypeKnown = true;
      }

      // The getters are the Method objects found in startListening; a null one throws and is
      // caught below.
      if (type == TelephonyManager.NETWORK_TYPE_LTE) {
        try {
          // If an invoke throws partway, the earlier LTE fields hold new values and the later ones
          // keep those from the previous callback; the 65535 checks below still run on all four.
          NetStateListener.lteSignalStrength = ((Integer)NetStateListener.lteSignalStrengthMethod.invoke(signalStrength, null)).intValue();
          // ASU to dBm: 99 gives -1, and asu 30 gives 60 - 113 = -53.
          NetStateListener.lteSignalStrength = (NetStateListener.lteSignalStrength == 99 ? -1 : (NetStateListener.lteSignalStrength << 1) - 113);
          NetStateListener.lteRsrp = ((Integer)NetStateListener.lteRsrpMethod.invoke(signalStrength, null)).intValue();
          NetStateListener.lteRsrq = ((Integer)NetStateListener.lteRsrqMethod.invoke(signalStrength, null)).intValue();
          NetStateListener.lteRssnr = ((Integer)NetStateListener.lteRssnrMethod.invoke(signalStrength, null)).intValue();
          NetStateListener.lteCqi = ((Integer)NetStateListener.lteCqiMethod.invoke(signalStrength, null)).intValue();
        } catch (Exception e) {
          e.printStackTrace();
        }
        NetStateListener.lteRsrp = (NetStateListener.lteRsrp >= 65535 ? -1 : NetStateListener.lteRsrp);
        NetStateListener.lteRsrq = (NetStateListener.lteRsrq >= 65535 ? -1 : NetStateListener.lteRsrq);
        NetStateListener.lteRssnr = (NetStateListener.lteRssnr >= 65535 ? -1 : NetStateListener.lteRssnr);
        NetStateListener.lteCqi = (NetStateListener.lteCqi >= 65535 ? -1 : NetStateListener.lteCqi);

      } else {
        // When the network is not LTE, all five LTE fields are reset to -1 so stale LTE readings
        // are not reported.
        NetStateListener.lteSignalStrength = (NetStateListener.lteRsrp = NetStateListener.lteRsrq = NetStateListener.lteRssnr = NetStateListener.lteCqi = -1);
      }

      if (NetStateListener.isGsm) {
        // When the connection type is 2, the GSM strength comes from the toString token instead,
        // and neither gsmBitErrorRate nor the GSM average is updated.
        if (NetUtils.getConnectionType(NetStateListener.context) == 2) {
          NetStateListener.gsmSignalStrength = NetStateListener.parseLteSignalStrength(signalStrength);
        } else {
          try {
            NetStateListener.gsmSignalStrength = ((Integer)NetStateListener.gsmDbmMethod.invoke(signalStrength, null)).intValue();
            NetStateListener.gsmBitErrorRate = signalStrength.getGsmBitErrorRate();
            // The count and average change only after both getters succeed; unlike the CDMA
            // branch, a -1 reading is not kept out of the average.
            NetStateListener.gsmSampleCount += 1;
            NetStateListener.gsmSignalAverage += (NetStateListener.gsmSignalStrength - NetStateListener.gsmSignalAverage) / NetStateListener.gsmSampleCount;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } else {
        // CDMA cell: the getters are called directly, then values of 65535 or more become -1, as
        // in parseSignalBundle.
        NetStateListener.cdmaDbm = signalStrength.getCdmaDbm();
        NetStateListener.evdoDbm = signalStrength.getEvdoDbm();
        NetStateListener.cdmaEcio = signalStrength.getCdmaEcio();
        NetStateListener.evdoEcio = signalStrength.getEvdoEcio();
        NetStateListener.evdoSnr = signalStrength.getEvdoSnr();
        NetStateListener.cdmaDbm = (NetStateListener.cdmaDbm >= 65535 ? -1 : NetStateListener.cdmaDbm);
        NetStateListener.evdoDbm = (NetStateListener.evdoDbm >= 65535 ? -1 : NetStateListener.evdoDbm);
        NetStateListener.cdmaEcio = (NetStateListener.cdmaEcio >= 65535 ? -1 : NetStateListener.cdmaEcio);
        NetStateListener.evdoEcio = (NetStateListener.evdoEcio >= 65535 ? -1 : NetStateListener.evdoEcio);
        NetStateListener.evdoSnr = (NetStateListener.evdoSnr >= 65535 ? -1 : NetStateListener.evdoSnr);
        // Only known readings (not -1) enter the averages.
        if (NetStateListener.cdmaDbm != -1) {
          NetStateListener.cdmaSampleCount += 1;
          NetStateListener.cdmaDbmAverage += (NetStateListener.cdmaDbm - NetStateListener.cdmaDbmAverage) / NetStateListener.cdmaSampleCount;
        }
        if (NetStateListener.evdoDbm != -1) {
          NetStateListener.evdoSampleCount += 1;
          NetStateListener.evdoDbmAverage += (NetStateListener.evdoDbm - NetStateListener.evdoDbmAverage) / NetStateListener.evdoSampleCount;
        }
      }

    }
  }
}
