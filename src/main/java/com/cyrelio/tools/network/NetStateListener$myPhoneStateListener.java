package com.cyrelio.tools.network;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.cyrelio.tools.phone.PhoneInfos;

/**
 * Receives telephony callbacks and writes the results into the static fields of NetStateListener.
 */
public class NetStateListener$myPhoneStateListener extends PhoneStateListener
{
  private static void reportCallState()
  {
  }

  private static void reportDataConnection()
  {
  }

  public void onCallStateChanged(int paramInt, String paramString)
  {
    // 0 is CALL_STATE_IDLE, the value NetStateListener.isIdle tests for.
    NetStateListener.callState = paramInt;
    if (NetStateListener.listener != null) {
      // the listener is not notified
    }
  }

  public void onCellLocationChanged(CellLocation paramCellLocation)
  {
    if (NetStateListener.listener != null)
      NetStateListener.listener.onCellInfoChanged();
  }

  public void onDataActivity(int paramInt)
  {
  }

  public void onDataConnectionStateChanged(int paramInt)
  {
  }

  public void onDataConnectionStateChanged(int paramInt1, int paramInt2)
  {
  }

  public void onServiceStateChanged(ServiceState paramServiceState)
  {
    super.onServiceStateChanged(paramServiceState);
    NetStateListener.serviceState = paramServiceState.getState();
    paramServiceState.getState();
  }

  public void onSignalStrengthsChanged(SignalStrength paramSignalStrength)
  {
    super.onSignalStrengthsChanged(paramSignalStrength);
    int i;
    i = PhoneInfos.getNetworkType2(NetStateListener.context);
    if ((i != NetStateListener.networkType) && (NetStateListener.listener != null)) {
      // the listener is not notified
    }

    NetStateListener.networkType = i;
    // Only the first source that sets cellTypeKnown decides isGsm. Later signal updates leave it
    // unchanged.
    if (!NetStateListener.cellTypeKnown) {
      NetStateListener.isGsm = paramSignalStrength.isGsm();
      NetStateListener.cellTypeKnown = true;
    }

    // 13 is NETWORK_TYPE_LTE. The getters are the Method objects found in startListening; a null
    // one throws and is caught below.
    if (i == 13) {
      try {
        NetStateListener.lteSignalStrength = ((Integer)NetStateListener.lteSignalStrengthMethod.invoke(paramSignalStrength, null)).intValue();
        NetStateListener.lteSignalStrength = (NetStateListener.lteSignalStrength == 99 ? -1 : (NetStateListener.lteSignalStrength << 1) - 113);
        NetStateListener.lteRsrp = ((Integer)NetStateListener.lteRsrpMethod.invoke(paramSignalStrength, null)).intValue();
        NetStateListener.lteRsrq = ((Integer)NetStateListener.lteRsrqMethod.invoke(paramSignalStrength, null)).intValue();
        NetStateListener.lteRssnr = ((Integer)NetStateListener.lteRssnrMethod.invoke(paramSignalStrength, null)).intValue();
        NetStateListener.lteCqi = ((Integer)NetStateListener.lteCqiMethod.invoke(paramSignalStrength, null)).intValue();
      } catch (Exception localException) {
        localException.printStackTrace();
      }
      NetStateListener.lteRsrp = (NetStateListener.lteRsrp >= 65535 ? -1 : NetStateListener.lteRsrp);
      NetStateListener.lteRsrq = (NetStateListener.lteRsrq >= 65535 ? -1 : NetStateListener.lteRsrq);
      NetStateListener.lteRssnr = (NetStateListener.lteRssnr >= 65535 ? -1 : NetStateListener.lteRssnr);
      NetStateListener.lteCqi = (NetStateListener.lteCqi >= 65535 ? -1 : NetStateListener.lteCqi);

    } else {
      // Outside LTE, every LTE field is reset to -1 so that no earlier LTE reading is reported.
      NetStateListener.lteSignalStrength = (NetStateListener.lteRsrp = NetStateListener.lteRsrq = NetStateListener.lteRssnr = NetStateListener.lteCqi = -1);
    }

    if (NetStateListener.isGsm) {
      if (NetUtils.getConnectionType(NetStateListener.context) == 2) {
        NetStateListener.gsmSignalStrength = NetStateListener.parseLteSignalStrength(paramSignalStrength);
      } else {
        try {
          // If the invoke throws, the sample count and the average are left unchanged.
          NetStateListener.gsmSignalStrength = ((Integer)NetStateListener.gsmDbmMethod.invoke(paramSignalStrength, null)).intValue();
          NetStateListener.gsmBitErrorRate = paramSignalStrength.getGsmBitErrorRate();
          NetStateListener.gsmSampleCount += 1;
          // Running mean, avg += (x - avg) / n. With -80 after one sample, a reading of -90 at n =
          // 2 gives -85.
          NetStateListener.gsmSignalAverage += (NetStateListener.gsmSignalStrength - NetStateListener.gsmSignalAverage) / NetStateListener.gsmSampleCount;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else {
      NetStateListener.cdmaDbm = paramSignalStrength.getCdmaDbm();
      NetStateListener.evdoDbm = paramSignalStrength.getEvdoDbm();
      NetStateListener.cdmaEcio = paramSignalStrength.getCdmaEcio();
      NetStateListener.evdoEcio = paramSignalStrength.getEvdoEcio();
      NetStateListener.evdoSnr = paramSignalStrength.getEvdoSnr();
      NetStateListener.cdmaDbm = (NetStateListener.cdmaDbm >= 65535 ? -1 : NetStateListener.cdmaDbm);
      NetStateListener.evdoDbm = (NetStateListener.evdoDbm >= 65535 ? -1 : NetStateListener.evdoDbm);
      NetStateListener.cdmaEcio = (NetStateListener.cdmaEcio >= 65535 ? -1 : NetStateListener.cdmaEcio);
      NetStateListener.evdoEcio = (NetStateListener.evdoEcio >= 65535 ? -1 : NetStateListener.evdoEcio);
      NetStateListener.evdoSnr = (NetStateListener.evdoSnr >= 65535 ? -1 : NetStateListener.evdoSnr);
      // Only known readings (not -1) enter the averages. gsmSignalDbm counts the CDMA samples and
      // gsmBitErrorRateSum counts the EVDO samples.
      if (NetStateListener.cdmaDbm != -1) {
        NetStateListener.gsmSignalDbm += 1;
        NetStateListener.cdmaDbmAverage += (NetStateListener.cdmaDbm - NetStateListener.cdmaDbmAverage) / NetStateListener.gsmSignalDbm;
      }
      if (NetStateListener.evdoDbm != -1) {
        NetStateListener.gsmBitErrorRateSum += 1;
        NetStateListener.evdoDbmAverage += (NetStateListener.evdoDbm - NetStateListener.evdoDbmAverage) / NetStateListener.gsmBitErrorRateSum;
      }
    }

  }
}
