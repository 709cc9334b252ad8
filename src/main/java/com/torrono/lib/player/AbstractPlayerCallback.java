/*
 * Gives IPlayerCallback an implementation in which every method is overridden with an empty body,
 * so a subclass overrides only the events it needs and all other events are ignored.
 */
package com.torrono.lib.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

/**
 * The empty bodies behave like the interface defaults. The class is not declared abstract, so it
 * can also be created directly as a callback that does nothing.
 */
public class AbstractPlayerCallback implements IPlayerCallback {

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public void onInfo(MediaPlayer mp, int what, int extra) {

    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
