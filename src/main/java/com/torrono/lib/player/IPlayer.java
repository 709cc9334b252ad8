/*
 * Declares the player contract: three play entry points (video inside a container, video on a
 * given view, or audio alone), plus transport controls, volume, seeking, fast forward/rewind and
 * status queries.
 */
package com.torrono.lib.player;

import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.json.JSONObject;

public interface IPlayer {

    /**
     * These are the values returned by getPlayState.
     */
    int STATUS_UNKNOWN = -1;
    int STATUS_PREPARING = 0;
    int STATUS_PREPARED = 1;
    int STATUS_PLAYING = 2;
    int STATUS_PAUSED = 3;
    int STATUS_STOPPED = 4;

    /**
     * These record the last command given, play or stop, and are kept apart from the STATUS
     * values.
     */
    int STATE_CONTROL_PLAY = 5;
    int STATE_CONTROL_STOP = 6;

    void play(SurfaceView displayView, JSONObject playJson, IPlayerCallback playerCallBack);

    void play(FrameLayout container, JSONObject playJson, IPlayerCallback playerCallBack);

    void play(JSONObject playJson, IPlayerCallback playerCallBack);

    void pause();

    void resume();

    void stop();

    void setVolume(int left, int right);

    void setDisplay(SurfaceView displayView);

    /**
     * @param second 秒
     */
    void seekTo(int second);

    /**
     * This and the other millisecond methods are counterparts of the second-based seekTo,
     * getDuration and getPosition.
     */
    void seekToMilliseconds(long milliseconds);

    void fastForward(int step);

    void fastRewind(int step);

    int getPlayState();

    boolean isValidStatus();

    boolean isPlaying();

    boolean isAdPlaying();

    int getDuration();

    long getDurationMilliseconds();

    int getPosition();

    int getPositionMilliseconds();

    int getVideoHeight();

    int getVideoWidth();

    String getUrl();

    void release();
}
