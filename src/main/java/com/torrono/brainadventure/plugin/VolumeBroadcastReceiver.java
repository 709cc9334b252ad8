/*
 * A static register and unRegister pair keeps at most one registered receiver in sReceiver.
 * Callers set a listener on the returned instance. onReceive drops other streams and turns the
 * music volume into a whole percent.
 */
package com.torrono.brainadventure.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Tells its listener the music volume, in percent of the maximum, whenever the system reports a
 * change of the music stream.
 */
public class VolumeBroadcastReceiver extends BroadcastReceiver {
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    private static VolumeBroadcastReceiver sReceiver;
    private VolumeChangeCallBack mListener;

    public interface VolumeChangeCallBack {
        void onChange(String volumePercent);
    }

    /** Registers one receiver; a second call replaces the first. */
    public static VolumeBroadcastReceiver register(Context context) {
        // Unregisters any earlier receiver first, so it does not stay registered and keep
        // reporting.
        unRegister(context);
        sReceiver = new VolumeBroadcastReceiver();
        context.registerReceiver(sReceiver, new IntentFilter(VOLUME_CHANGED_ACTION));
        return sReceiver;
    }

    public static void unRegister(Context context) {
        if (sReceiver != null) {
            context.unregisterReceiver(sReceiver);
            sReceiver = null;
        }
    }

    public VolumeBroadcastReceiver setListener(VolumeChangeCallBack listener) {
        mListener = listener;
        return this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // No listener, another stream, or a missing stream extra (read as -1) ends here.
        if (mListener == null || intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) != AudioManager.STREAM_MUSIC) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Multiplied before dividing in int arithmetic, which truncates: volume 7 of maximum 15
        // gives 700 / 15 = 46.
        int percent = 100 * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mListener.onChange(String.valueOf(percent));
    }
}
