/*
 * Receives MediaPlayer and SurfaceHolder events forwarded by a player, plus an onStart signal once
 * playback begins. Every method has an empty default, so implementers override only what they use.
 */
package com.torrono.lib.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

public interface IPlayerCallback {
    default void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    default void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    default void onCompletion(MediaPlayer mp) {
    }

    default void onInfo(MediaPlayer mp, int what, int extra) {
    }

    default void onError(MediaPlayer mp, int what, int extra) {
    }

    default void onPrepared(MediaPlayer mp) {
    }

    default void onSeekComplete(MediaPlayer mp) {
    }

    /**
     * This is not a MediaPlayer event; the player sends it after starting playback.
     */
    default void onStart() {
    }

    default void surfaceCreated(SurfaceHolder holder) {
    }

    default void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    default void surfaceDestroyed(SurfaceHolder holder) {
    }
}
