/*
 * Converts the media stream volume between a percent and the device's volume steps, and watches it
 * for changes. A single static receiver, registered on the application context, reports each
 * change. Adding a listener first removes the previous one, so at most one callback is active at a
 * time.
 */
package com.torrono.sdk.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

/**
 * Media (music stream) volume as a percent, 0 to 100.
 */
public class AudioMgr {
    private static final String TAG = "AudioMgr";
    /**
     * System broadcast action sent when a stream's volume changes.
     */
    static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    /**
     * The one registered receiver, kept so it can be unregistered; null when none is registered.
     */
    private static BroadcastReceiver sReceiver;

    public static int GetMisVolume(Activity activity) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer division rounds down: 7 of 15 steps gives 700 / 15 = 46.
        return 100 * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
    }

    public static void SetMisVolume(Activity activity, int volume) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i(TAG, "SetMisVolume " + volume + "% of " + max);
        // Rounds to the nearest step: 46% of 15 gives round(6.9) = 7, so a value read back
        // survives a set; flags 0 shows no system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(max * volume / 100f), 0);
    }

    /**
     * Reports each change of the media volume, as a percent, until RemoveMisVolumeListener. A new
     * listener replaces the previous one.
     */
    public static void AddMisVolumeListener(final Activity activity, final IAudioVolumeCallback callback) {
        RemoveMisVolumeListener(activity);
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other streams, or without a stream type (read as -1), are
                // ignored.
                if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC) {
                    callback.OnVolumeChange(GetMisVolume(activity));
                }
            }
        };
        // Registered on the application context, so it stays active after the activity goes away
        // until RemoveMisVolumeListener runs.
        activity.getApplicationContext().registerReceiver(sReceiver, new IntentFilter(VOLUME_CHANGED_ACTION));
    }

    public static void RemoveMisVolumeListener(Activity activity) {
        if (sReceiver != null) {
            // Unregisters from the same application context it was registered on.
            activity.getApplicationContext().unregisterReceiver(sReceiver);
            sReceiver = null;
        }
    }
}
