package com.cyrelio.tools.network;

/**
 * Told by NetStateListener.myPhoneStateListener when the phone's signal, network, cell or data
 * state changes.
 */
public interface NetEventListener {
  void onSignalChanged();

  void onNetworkChanged();

  void onCellInfoChanged();

  void onDataStateChanged();
}
