/*
 * Lets page JavaScript drive a NativePlayer for audio or video. NLDMXWebView registers an instance
 * as "Player"; the bridge methods forward to the player, and the player's callbacks report start,
 * completion and errors back to the page as PlayerCallback functions. For video, position and size
 * are converted to pixels through DimensionUtils, and playback goes into the frame layout that
 * holds the web view. play, pause, resume and stop post to the activity's UI thread, while the
 * other methods call the player on the thread that delivers the bridge call. It also reads and
 * sets the system music volume.
 */
package com.torrono.brainadventure.plugin.web;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.torrono.lib.player.DimensionUtils;
import com.torrono.lib.player.IPlayer;
import com.torrono.lib.player.IPlayerCallback;
import com.torrono.lib.player.NativePlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerInteractor extends JsExecutor {

    public static final String KEY_PLAY_TYPE = "playType";

    public static final String PLAY_TYPE_AUDIO = "audio";

    private final Activity mContext;
    private final WebView mWebView;
    private final FrameLayout mVideoContainer;
    private final IPlayer mPlayer;
    private final String TAG = PlayerInteractor.class.getSimpleName();

    /**
     * Each callback sends a fixed script with no arguments, so the page learns which event
     * happened but not the what and extra error codes.
     */
    private final IPlayerCallback mPlayerCallback = new IPlayerCallback() {
        @Override
        public void onStart() {
            String data = "PlayerCallback.onStart();";
            execute(mWebView, data);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            String data = "PlayerCallback.onCompletion();";
            execute(mWebView, data);
        }

        @Override
        public void onError(MediaPlayer mp, int what, int extra) {
            String data = "PlayerCallback.onError();";
            execute(mWebView, data);
        }
    };

    public PlayerInteractor(Activity context, FrameLayout frameLayout, WebView webView) {
        this.mContext = context;
        this.mWebView = webView;
        this.mVideoContainer = frameLayout;
        // One player per interactor, shared by every bridge call.
        mPlayer = new NativePlayer();
    }

    /**
     * @see IPlayer#play
     */
    @JavascriptInterface
    public void play(final String json) {
        if (mPlayer == null) {
            return;
        }
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // A missing playType reads as an empty string and is treated as video; only
                    // the exact value "audio" takes the path without a container.
                    String playType = jsonObject.optString(KEY_PLAY_TYPE);
                    if (PLAY_TYPE_AUDIO.equals(playType)) {
                        mPlayer.play(jsonObject, mPlayerCallback);
                    } else {
                        // The video coordinates are rewritten in the same JSONObject before the
                        // player reads it.
                        calculationValue(jsonObject);
                        mPlayer.play(mVideoContainer,
                                jsonObject,
                                mPlayerCallback);
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged; the page gets no PlayerCallback.
                    e.printStackTrace();
                }
            }
        });
    }

    private void calculationValue(JSONObject jsonObject) throws JSONException {
        // Missing or non-numeric fields read as 0. Width and x scale by screen width, height and y
        // by screen height, and each result is truncated to int before being written back under
        // the same key.
        jsonObject.put("width", (int) DimensionUtils.getPxByWidth(mContext, jsonObject.optInt("width")));
        jsonObject.put("height", (int) DimensionUtils.getPxByHeight(mContext, jsonObject.optInt("height")));
        jsonObject.put("x", (int) DimensionUtils.getPxByWidth(mContext, jsonObject.optInt("x")));
        jsonObject.put("y", (int) DimensionUtils.getPxByHeight(mContext, jsonObject.optInt("y")));
    }

    /**
     * @see IPlayer#pause
     */
    @JavascriptInterface
    public void pause() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.pause();
                }
            }
        });
    }

    /**
     * @see IPlayer#resume
     */
    @JavascriptInterface
    public void resume() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null)
                    mPlayer.resume();
            }
        });
    }

    /**
     * @see IPlayer#stop
     */
    @JavascriptInterface
    public void stop() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The stop is skipped unless the player reports a valid status.
                if (mPlayer != null && mPlayer.isValidStatus())
                    mPlayer.stop();
            }
        });
    }

    /**
     * @see IPlayer#stop
     */
    public void release() {
        // Goes through the bridge stop, so it posts to the UI thread and only stops playback; the
        // player object itself is kept.
        stop();
    }

    /**
     * @see IPlayer#setVolume
     */
    @JavascriptInterface
    public void setVolume(int left, int right) {
        if (mPlayer != null) {
            mPlayer.setVolume(left, right);
        }
    }

    /**
     * @see IPlayer#seekTo(int)
     */
    @JavascriptInterface
    public void seekTo(int seconds) {
        if (mPlayer != null) {
            mPlayer.seekTo(seconds);
        }
    }

    /**
     * @see IPlayer#fastForward
     */
    @JavascriptInterface
    public void forward(int level) {
        if (mPlayer != null) {
            mPlayer.fastForward(level);
        }
    }

    /**
     * @see IPlayer#fastRewind(int)
     */
    @JavascriptInterface
    public void rewind(int level) {
        if (mPlayer != null) {
            mPlayer.fastRewind(level);
        }
    }

    /**
     * @see IPlayer#getDuration
     */
    @JavascriptInterface
    public int getDuration() {
        if (mPlayer != null) {
            return mPlayer.getDuration();
        }
        // -1 means there is no player; getPosition, getVideoHeight and getVideoWidth use the same
        // value.
        return -1;
    }

    /**
     * @see IPlayer#getPosition
     */
    @JavascriptInterface
    public int getPosition() {
        if (mPlayer != null) {
            return mPlayer.getPosition();
        }
        return -1;
    }

    /**
     * @see IPlayer#isPlaying()
     */
    @JavascriptInterface
    public boolean isPlaying() {
        if (mPlayer != null) {
            return mPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Does the same thing as setVolume.
     */
    @JavascriptInterface
    public void setTrackVolume(int left, int right) {
        if (mPlayer != null) {
            mPlayer.setVolume(left, right);
        }
    }

    @JavascriptInterface
    public int getVideoHeight() {
        if (mPlayer != null) {
            return mPlayer.getVideoHeight();
        }
        return -1;
    }

    @JavascriptInterface
    public int getVideoWidth() {
        if (mPlayer != null) {
            return mPlayer.getVideoWidth();
        }
        return -1;
    }

    @JavascriptInterface
    public float getSystemVolume() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Integer math: with a volume of 7 out of a maximum of 15, 7*100/15 gives 46, which is
        // returned as 46.0.
        int percentage = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i(TAG, "当前音乐音量百分比=" + percentage);
        return percentage;
    }

    public void setSystemVolume(float value) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i(TAG, "设置音乐音量百分比=" + value + " maxVolume=" + maxVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                (int) (maxVolume * value),
                0);
    }

}
