/*
 * Plays a URL through Android MediaPlayer, either as audio only or as video on a SurfaceView that
 * it either creates inside a FrameLayout or is handed directly. For video, a play call only
 * attaches the view; the surfaceCreated callback builds the player and prepares it asynchronously,
 * and onPrepared then starts it and seeks to the requested start second. Every play call first
 * runs stop(), which releases the previous player, so only one MediaPlayer is live at a time.
 * Player and surface events are forwarded to the registered IPlayerCallback, and fast
 * forward/rewind is a loop of seeks driven by a Handler and re-armed from onSeekComplete.
 */
package com.torrono.lib.player;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

import org.json.JSONObject;

public class NativePlayer implements IPlayer, SurfaceHolder.Callback, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener {

    public static final String TAG = "NativePlayer";
    /**
     * This is the single live player. It is created in surfaceCreated for video or in playAudio
     * for audio, and stop() sets it back to null after releasing it.
     */
    private MediaPlayer mMediaPlayer;
    private String url;
    /**
     * x, y, width and height place the created SurfaceView inside the container in pixels, as
     * left/top margins and size. Width and height must both be positive, or no view is added.
     */
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Start offset in seconds, applied after start(). Values of 0 or less (the default is -1) play
     * from the beginning.
     */
    private int position;
    private boolean looping;
    private boolean onTop;
    /**
     * Holds one of the STATUS_* constants. It starts as STATUS_UNKNOWN, which is also set after
     * completion, after an error, or when adding the view fails.
     */
    private int state = STATUS_UNKNOWN;
    /**
     * Holds the last command given, checked before creating or starting a player so that nothing
     * starts after stop().
     */
    private int lastControlState;
    private SurfaceView mSurfaceView;
    private FrameLayout container;
    /**
     * True only for the audio-only play call; it decides whether startPlay needs a created
     * surface.
     */
    private boolean playAudio;
    /**
     * Tracks whether the current surface exists; startPlay will not start video without it.
     */
    private boolean surfaceCreated;
    private IPlayerCallback mPlayerCallback;
    private boolean isForwardOrRewind = false;//是否正在快进或快退
    private int speed = 0;   //快进或快退的速度
    /**
     * Number of seconds moved per tick for each unit of speed.
     */
    private final int FAST_STEP = 2;
    /**
     * Time the latest fast forward/rewind seek was issued; it is used to space ticks one second
     * apart.
     */
    private long nowForwardOrRewindTime = 0;

    /**
     * @param container
     * @param playJson  json格式 字段含义如下：
     *                  int x;
     *                  int y;
     *                  int width;
     *                  int height;
     *                  String url;
     *                  boolean onTop; 视频是否置顶显示,默认否
     *                  boolean looping;
     *                  //是否循环播放, 默认否
     *                  int position;//视频开始播放位置 秒 默认为-1, 从头开始播放
     */
    @Override
    public void play(FrameLayout container, JSONObject playJson, IPlayerCallback playerCallBack) {
        // Tears down any earlier player and view. Because this also sets lastControlState to STOP,
        // it must run before the control state is set back to PLAY below.
        stop();
        playAudio = false;
        this.container = container;
        lastControlState = STATE_CONTROL_PLAY;
        // An empty or missing url makes playVideo return without adding a view, so nothing plays.
        url = playJson.optString("url", "");
        x = playJson.optInt("x");
        y = playJson.optInt("y");
        width = playJson.optInt("width");
        height = playJson.optInt("height");
        onTop = playJson.optBoolean("onTop", false);
        looping = playJson.optBoolean("looping", false);
        position = playJson.optInt("position", -1);
        Log.d(TAG, "native playJson: " + playJson);
        mPlayerCallback = playerCallBack;
        // Passing null tells playVideo to create a SurfaceView inside the container from the
        // geometry just read.
        playVideo(null);
    }

    /**
     * @param displayView
     * @param playJson    json格式 字段含义如下：
     *                    int x;
     *                    int y;
     *                    int width;
     *                    int height;
     *                    boolean onTop; 视频是否置顶显示,默认否
     *                    String url;
     *                    boolean looping;//是否循环播放, 默认否
     *                    int position;//视频开始播放位置 秒 默认为-1, 从头开始播放
     */
    @Override
    public void play(SurfaceView displayView, JSONObject playJson, IPlayerCallback playerCallBack) {
        stop();
        playAudio = false;
        // With no container, removeSurfaceView later only hides the caller's view instead of
        // removing it from a layout.
        container = null;
        lastControlState = STATE_CONTROL_PLAY;
        url = playJson.optString("url", "");
        x = playJson.optInt("x");
        y = playJson.optInt("y");
        width = playJson.optInt("width");
        height = playJson.optInt("height");
        onTop = playJson.optBoolean("onTop", false);
        looping = playJson.optBoolean("looping", false);
        position = playJson.optInt("position", -1);
        Log.d(TAG, "native playJson: " + playJson);
        mPlayerCallback = playerCallBack;
        playVideo(displayView);
    }

    /**
     * @param playJson json格式 字段含义如下：
     *                 String url;
     *                 boolean looping;//是否循环播放, 默认否
     *                 int position;//开始播放位置 秒 默认为-1, 从头开始播放
     */
    @Override
    public void play(JSONObject playJson, IPlayerCallback playerCallBack) {
        stop();
        playAudio = true;
        mSurfaceView = null;
        container = null;
        lastControlState = STATE_CONTROL_PLAY;
        url = playJson.optString("url", "");
        looping = playJson.optBoolean("looping", false);
        position = playJson.optInt("position", -1);
        Log.d(TAG, "native playJson: " + playJson);
        mPlayerCallback = playerCallBack;
        // Audio needs no surface, so the player is created and prepared right away.
        playAudio();
    }

    @Override
    public void pause() {
        // Cancels any pending fast forward/rewind tick so it cannot seek the paused player.
        stopFastForwardOrRewind();
        if (mMediaPlayer == null) {
            return;
        }

        try {
            mMediaPlayer.pause();
            state = STATUS_PAUSED;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // Reports the failure to the callback as onError, with what and extra both set to 500.
            handleIllegalStateExeception();
        }
    }


    /**
     * 恢复播放前先停止快进快退相关的操作
     */
    @Override
    public void resume() {
        stopFastForwardOrRewind();

        if (mMediaPlayer == null) {
            return;
        }
        try {
            // fastForward and fastRewind call resume to end a seek loop, so playback continues
            // from wherever the last seek landed.
            mMediaPlayer.start();
            state = STATUS_PLAYING;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            handleIllegalStateExeception();
        }
    }

    @Override
    public void stop() {
        // Ticks are cancelled and the surface detached before the player is released, so no
        // handler message or surface callback reaches a released player.
        stopFastForwardOrRewind();
        removeSurfaceView();
        Log.i(TAG, "stop : " + url);
        lastControlState = STATE_CONTROL_STOP;
        state = STATUS_STOPPED;
        if (mMediaPlayer == null) {
            return;
        }

        try {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setVolume(int left, int right) {
        if (mMediaPlayer == null) {
            return;
        }
        // left and right widen to float for MediaPlayer.setVolume, whose scale runs from 0 to 1.
        mMediaPlayer.setVolume(left, right);
    }

    /**
     * 重设显示用的SurfaceView，传null时移除当前显示
     *
     * @param displayView
     */
    @Override
    public void setDisplay(SurfaceView displayView) {
        // Acts only while the player is prepared, playing or paused; in any other state the call
        // is ignored.
        if (!isValidStatus()) {
            return;
        }
        if (displayView == null) {
            // Output is detached first so the player no longer renders into the view being
            // removed.
            mMediaPlayer.setDisplay(null);
            removeSurfaceView();
        } else {
            // A new view goes through addSurfaceView, whose surfaceCreated callback rebinds the
            // existing player to it.
            addSurfaceView(displayView);
        }
    }

    @Override
    public void seekTo(int second) {
        Log.d(TAG, "seekTo() called with: second = [" + second + "]");
        if (mMediaPlayer == null) {
            return;
        }
        // From Android O, SEEK_CLOSEST seeks to the exact frame; older releases use the plain
        // seek. Seconds become milliseconds, so 90 becomes 90000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mMediaPlayer.seekTo(second * 1000, MediaPlayer.SEEK_CLOSEST);
        } else {
            mMediaPlayer.seekTo(second * 1000);
        }
    }

    @Override
    public void seekToMilliseconds(long milliseconds) {
        Log.d(TAG, "seekToMilliseconds() called with: milliseconds = [" + milliseconds + "]");
        if (mMediaPlayer == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mMediaPlayer.seekTo(milliseconds, MediaPlayer.SEEK_CLOSEST);
        } else {
            // The older API takes an int, so the long is narrowed.
            mMediaPlayer.seekTo((int) milliseconds);
        }
    }

    /**
     * 调用seekTo操作，每当seekTo完成后进行seekTo操作，当快进时间到头时，停止定时器不在向前。快退时间为0时停止定时器不在向前。
     */
    @Override
    public void fastForward(int step) {
        if (mMediaPlayer == null) {
            return;
        }

        if (isValidStatus()) {
            // Fast forward while rewinding, or a zero step, does not change direction; it ends the
            // seek loop by resuming normal playback.
            if ((isForwardOrRewind && speed < 0) || step == 0) {
                resume();
                return;
            }

            isForwardOrRewind = true;
            // Only the magnitude counts; a step of 3 moves 3 * FAST_STEP = 6 seconds per tick.
            speed = Math.abs(step);
            // Drops any pending tick so the loop restarts at once at the new speed instead of
            // running twice.
            forwardOrRewindHandler.removeCallbacksAndMessages(null);

            forwardOrRewindHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void fastRewind(int step) {
        if (mMediaPlayer == null) {
            return;
        }

        if (isValidStatus()) {
            // Rewind while fast forwarding, or a zero step, likewise just resumes.
            if ((isForwardOrRewind && speed > 0) || step == 0) {
                resume();
                return;
            }

            isForwardOrRewind = true;
            // A negative speed makes each tick seek backwards; a step of 2 gives -4 seconds per
            // tick.
            speed = -Math.abs(step);
            forwardOrRewindHandler.removeCallbacksAndMessages(null);

            forwardOrRewindHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public int getPlayState() {
        return state;
    }

    @Override
    public boolean isValidStatus() {
        // PREPARING and STOPPED are excluded, so duration, position and display calls need a
        // prepared player.
        if (mMediaPlayer != null &&
                (state == STATUS_PREPARED || state == STATUS_PAUSED || state == STATUS_PLAYING)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            if (state == STATUS_PREPARED || state == STATUS_PLAYING) {
                return true;
            } else if (state == STATUS_PAUSED) {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean isAdPlaying() {
        return false;
    }

    /**
     * @return 秒
     */
    @Override
    public int getDuration() {
        if (isValidStatus()) {
            // Integer division truncates, so 125900 ms gives 125. A result of -1 means there is no
            // valid player.
            return mMediaPlayer.getDuration() / 1000;
        }
        return -1;
    }

    @Override
    public long getDurationMilliseconds() {
        if (isValidStatus()) {
            return mMediaPlayer.getDuration();
        }
        return -1;
    }

    /**
     * @return 秒
     */
    @Override
    public int getPosition() {
        if (isValidStatus()) {
            return mMediaPlayer.getCurrentPosition() / 1000;
        }
        return -1;
    }

    @Override
    public int getPositionMilliseconds() {
        if (isValidStatus()) {
            return mMediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    @Override
    public int getVideoHeight() {
        // Returns 0 while no player exists, matching what MediaPlayer itself reports before the
        // size is known.
        if (mMediaPlayer != null) {
            return mMediaPlayer.getVideoHeight();
        }
        return 0;
    }

    @Override
    public int getVideoWidth() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getVideoWidth();
        }
        return 0;
    }

    @Override
    public String getUrl() {
        return url;
    }


    private void playAudio() {
        Log.d(TAG, "playAudio() called");
        // Runs only for the audio-only play call, after a play command with a non-empty url.
        if (!playAudio
                || lastControlState != STATE_CONTROL_PLAY
                || TextUtils.isEmpty(url)) {
            return;
        }

        mMediaPlayer = createPlayer();
        if (mMediaPlayer == null) {
            return;
        }
        // Preparation is asynchronous; onPrepared moves state to PREPARED and starts playback.
        mMediaPlayer.prepareAsync();
        state = STATUS_PREPARING;
    }

    private void playVideo(SurfaceView displayView) {
        Log.d(TAG, "playVideo() called");
        if (playAudio
                || lastControlState != STATE_CONTROL_PLAY
                || TextUtils.isEmpty(url)) {
            return;
        }
        // Without a caller view the SurfaceView is built inside the container. Either way, the
        // player is created later in surfaceCreated.
        if (displayView == null) {
            addSurfaceView();
        } else {
            addSurfaceView(displayView);
        }
    }

    private void handleIllegalStateExeception() {
        if (mPlayerCallback != null) {
            mPlayerCallback.onError(mMediaPlayer, 500, 500);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.i(TAG, "NativePlayer surfaceCreated");
        surfaceCreated = true;
        // For video the player is created only here, once the surface exists, so setDisplay has a
        // valid target before preparation.
        if (mMediaPlayer == null) {
            mMediaPlayer = createPlayer();
            if (mMediaPlayer == null) {
                return;
            }

            try {
                // The fixed size uses the requested width and height. Failures are only logged,
                // and preparation continues.
                surfaceHolder.setFixedSize(width, height);
                mMediaPlayer.setDisplay(null);
                mMediaPlayer.setDisplay(surfaceHolder);
            } catch (Exception e) {
                Log.d(TAG, "android: setDisplay failed");
            }

            mMediaPlayer.prepareAsync();
            state = STATUS_PREPARING;
        } else {
            // A player that outlived an earlier surface is rebound to the new holder instead of
            // being recreated, and started if it was prepared while there was no surface.
            mMediaPlayer.setDisplay(null);
            mMediaPlayer.setDisplay(surfaceHolder);
            startPlay();
        }
        if (mPlayerCallback != null) {
            mPlayerCallback.surfaceCreated(surfaceHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        if (mPlayerCallback != null) {
            mPlayerCallback.surfaceChanged(surfaceHolder, format, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // 此处不销毁player
        surfaceCreated = false;
        if (mPlayerCallback != null) {
            mPlayerCallback.surfaceDestroyed(surfaceHolder);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (mPlayerCallback != null) {
            mPlayerCallback.onBufferingUpdate(mediaPlayer, percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Resets state to STATUS_UNKNOWN, so isValidStatus turns false and position and duration
        // queries return -1 until the next play.
        state = STATUS_UNKNOWN;
        if (mPlayerCallback != null) {
            mPlayerCallback.onCompletion(mediaPlayer);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        state = STATUS_UNKNOWN;
        if (mPlayerCallback != null) {
            mPlayerCallback.onError(mediaPlayer, what, extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (mPlayerCallback != null) {
            mPlayerCallback.onInfo(mediaPlayer, what, extra);
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        // Ignores callbacks from any player other than the current one, and callbacks arriving
        // when not preparing, such as after stop() has set state to STOPPED.
        if (state != STATUS_PREPARING || mediaPlayer != mMediaPlayer) {
            return;
        }
        state = STATUS_PREPARED;
        startPlay();
    }

    private void startPlay() {
        // Any of these guards leaves a prepared player unstarted: a stop command, no player, the
        // wrong state, or video without a live surface.
        if (lastControlState != STATE_CONTROL_PLAY) {
            return;
        }
        if (mMediaPlayer == null || state != STATUS_PREPARED) {
            return;
        }
        if (!playAudio && !surfaceCreated) {
            return;
        }

        if (mPlayerCallback != null) {
            // onPrepared reaches the callback only here, immediately before start().
            mPlayerCallback.onPrepared(mMediaPlayer);
        }

        try {
            Log.i(TAG, "native play position : " + position);
            mMediaPlayer.start();
            state = STATUS_PLAYING;
            // The start offset is applied after start(): position 30 seeks to 30000 ms, while 0 or
            // -1 plays from the beginning.
            if (position > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mMediaPlayer.seekTo(position * 1000, MediaPlayer.SEEK_CLOSEST);
                } else {
                    mMediaPlayer.seekTo(position * 1000);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            handleIllegalStateExeception();
        }
        if (mPlayerCallback != null) {
            // onStart is sent even when start() threw and onError was already reported.
            mPlayerCallback.onStart();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // During fast forward/rewind, every completed seek schedules the next tick.
        if (isForwardOrRewind) {
            //以1s的时间间隔进行seekTo处理
            long delayTime = 1 * 1000 + nowForwardOrRewindTime - System.currentTimeMillis();
            // The delay is one second from when the last seek was issued. A seek that took 300 ms
            // gives a 700 ms delay, and a slower seek gives zero or less, which sends the tick at
            // once.
            forwardOrRewindHandler.sendEmptyMessageDelayed(0, delayTime);
        }
        if (mPlayerCallback != null) {
            mPlayerCallback.onSeekComplete(mediaPlayer);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        if (mPlayerCallback != null) {
            mPlayerCallback.onVideoSizeChanged(mediaPlayer, width, height);
        }
    }

    @Override
    public void release() {
        Log.d(TAG, "release() called");
        // Unlike stop(), this neither stops nor releases mMediaPlayer and leaves state unchanged.
        // It only cancels seeks, detaches the view and drops the callback, so later events are not
        // forwarded.
        stopFastForwardOrRewind();
        removeSurfaceView();
        container = null;
        mPlayerCallback = null;
        mSurfaceView = null;
    }

    private void removeSurfaceView() {
        if (mSurfaceView != null) {
            // The callback is unregistered first, so hiding the view does not report
            // surfaceDestroyed back to this player.
            mSurfaceView.getHolder().removeCallback(this);
            mSurfaceView.setVisibility(View.GONE);
            // Only a view inside the container is removed; with no container, a caller's view is
            // just hidden.
            if (container != null) {
                container.removeView(mSurfaceView);
            }
        }
        mSurfaceView = null;
        surfaceCreated = false;
    }

    private void addSurfaceView(SurfaceView surfaceView) {
        // Passing the view already in use does nothing, so its surface is not recreated.
        if (surfaceView == null || surfaceView == mSurfaceView) {
            return;
        }
        removeSurfaceView();
        mSurfaceView = surfaceView;
        mSurfaceView.getHolder().addCallback(this);

        try {
            // 先隐藏再显示，促使surface重新创建
            mSurfaceView.setVisibility(View.GONE);
            mSurfaceView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void addSurfaceView() {
        Log.d(TAG, "addSurfaceView() called");
        // Without a container, or with a non-positive size, no view is created, so neither a
        // surface callback nor a player follows.
        if (container == null || width <= 0 || height <= 0) {
            return;
        }
        try {
            removeSurfaceView();
            mSurfaceView = new SurfaceView(AppContext.getContext());
            FrameLayout.LayoutParams lpp = new FrameLayout.LayoutParams(width, height);
            lpp.leftMargin = x;
            lpp.topMargin = y;
            mSurfaceView.setLayoutParams(lpp);
            mSurfaceView.getHolder().addCallback(this);
            // When onTop is set, the view is appended last and ordered above other windows.
            // Otherwise it is inserted at index 0, behind the container's other children.
            if (onTop) {
                container.addView(mSurfaceView);
                mSurfaceView.setZOrderOnTop(true);
                mSurfaceView.setZOrderMediaOverlay(true);
            } else {
                container.addView(mSurfaceView, 0);
            }

        } catch (Exception e) {
            Log.e(TAG, "addSurfaceView: ", e);
            // Failures here are reported as onError 501/501, and state becomes STATUS_UNKNOWN.
            if (mPlayerCallback != null) {
                mPlayerCallback.onError(mMediaPlayer, 501, 501);
            }
            state = STATUS_UNKNOWN;
        }
    }


    private MediaPlayer createPlayer() {
        Log.d(TAG, "createPlayer() called");
        MediaPlayer player = new MediaPlayer();
        try {
            // A failing setDataSource is reported as onError, and the player is released and
            // not returned, so nothing prepares it.
            player.setDataSource(AppContext.getContext(), Uri.parse(url));
        } catch (IOException e) {
            e.printStackTrace();
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            player.release();
            return null;
        }
        player.setLooping(looping);
        // All listeners point back to this object, which forwards each event to mPlayerCallback.
        player.setOnInfoListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnBufferingUpdateListener(this);
        return player;
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates this object. Each message performs one seek step.
     */
    @SuppressLint("HandlerLeak")
    private Handler forwardOrRewindHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Duration and position are both in seconds and are -1 when the player is not valid.
            // In that case no seek is issued, so no onSeekComplete follows and the loop ends.
            int duration = getDuration();
            int curPosition = getPosition();
            if (duration > 0) {
                int gotoPosition = curPosition + speed * FAST_STEP;
                // The pre-decrement stops one second before the end. With duration 100 and
                // position 95 at speed 3, 95 + 6 = 101 > 99, so the loop stops and completion is
                // reported.
                if (gotoPosition > --duration) {
                    stopFastForwardOrRewind();
                    onCompletion(mMediaPlayer);
                } else {
                    // Rewinding past the start clamps to 0 and ends the loop: position 3 at speed
                    // -2 gives -1, so the player seeks to 0.
                    if (gotoPosition < 0) {
                        stopFastForwardOrRewind();
                        gotoPosition = 0;
                    }

                    // The time is stamped before seekTo so onSeekComplete can measure how long the
                    // seek took.
                    nowForwardOrRewindTime = System.currentTimeMillis();
                    seekTo(gotoPosition);
                }
            }
        }
    };

    /**
     * 停止快进快退
     */
    private void stopFastForwardOrRewind() {
        isForwardOrRewind = false;
        speed = 0;
        nowForwardOrRewindTime = 0;
        // Removing all messages also cancels a tick already scheduled from onSeekComplete.
        forwardOrRewindHandler.removeCallbacksAndMessages(null);
    }
}
