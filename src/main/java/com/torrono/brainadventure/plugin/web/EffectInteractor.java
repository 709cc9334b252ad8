/*
 * Exposes sound-effect control to page JavaScript: NLDMXWebView registers an instance under the
 * name "Effect", and each bridge method forwards its arguments to one SoundEffectPlayer, most of
 * them after posting to the activity's UI thread. Load results come back through the
 * ISoundEffectCallBack built in the constructor. Errors are pushed into the page as
 * EffectCallback.onError(packId, message) through the inherited execute. NLDMXWebView calls
 * release() when the web view is closed.
 */
package com.torrono.brainadventure.plugin.web;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.torrono.lib.effect.ISoundEffectCallBack;
import com.torrono.lib.effect.SoundEffectPlayer;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class EffectInteractor extends JsExecutor {

    private WebView mWebView;
    private Activity mContext;
    private String TAG = EffectInteractor.class.getSimpleName();
    private ISoundEffectCallBack mSoundEffectCallBack;
    /**
     * One player backs every bridge call on this instance; it is created once in the constructor
     * and is freed only by release().
     */
    private SoundEffectPlayer mSound;

    public EffectInteractor(Activity context, WebView webView) {
        this.mWebView = webView;
        this.mContext = context;
        mSound = new SoundEffectPlayer(mSoundEffectCallBack = new ISoundEffectCallBack() {

            @Override
            public void onLoadComplete(int packId) {
                // A finished load is only logged; the page gets no callback for success.
                Log.i(TAG, "当前初始化资源id：" + packId);
            }

            @Override
            public void onError(final String errDetail, final int packId) {
                Log.i(TAG, "错误信息：" + errDetail);
                // WebView calls must run on the UI thread, so the page notification is posted
                // there. JSONObject.quote wraps the detail in double quotes and escapes it, so a
                // message like file "a" missing becomes a valid JavaScript string literal.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String data = "EffectCallback.onError(" + packId + "," + JSONObject.quote(errDetail) + ");";
                        EffectInteractor.execute(mWebView, data);
                    }
                });
            }
        });
    }

    //设置音效包
    @JavascriptInterface
    public void setData(final String url) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both loaders use this same cache subfolder. The string from the page is passed
                // with LOAD_DATA_PACKAGE here and with LOAD_SINGLE in addSingleEffect.
                String path = mContext.getCacheDir().getPath() + File.separator + "nldmx_Effect";
                mSound.loadSounds(path, url, SoundEffectPlayer.LOAD_DATA_PACKAGE);
            }
        });
    }

    //添加单个音效
    @JavascriptInterface
    public void addSingleEffect(final String jsonData) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String path = mContext.getCacheDir().getPath() + File.separator + "nldmx_Effect";
                mSound.loadSounds(path, jsonData, SoundEffectPlayer.LOAD_SINGLE);
            }
        });
    }

    //播放
    @JavascriptInterface
    public void play(final String json) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Malformed JSON from the page is only printed to the log; nothing is played and
                // the page is not told.
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    mSound.play(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    //释放音效
    @JavascriptInterface
    public void unLoad(String name) {
        // Unlike most methods here, unLoad and setVolume call the player directly on the thread
        // that delivers the JavaScript call instead of posting to the UI thread.
        mSound.unLoad(name);
    }


    //暂停
    @JavascriptInterface
    public void pause(final String name) {
        Log.i(TAG, "pause");
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSound.pause(name);
            }
        });
    }

    //继续播放
    @JavascriptInterface
    public void resume(final String name) {
        Log.i(TAG, "resume");
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSound.resume(name);
            }
        });
    }

    @JavascriptInterface
    public void setLoop(final String name, final int loop) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSound.setLoop(name, loop);
            }
        });
    }

    @JavascriptInterface
    public void priority(final String name, final int priority) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSound.setPriority(name, priority);
            }
        });
    }

    @JavascriptInterface
    public void setVolume(String name, float leftVolume, float rightVolume) {
        mSound.setVolume(name, leftVolume, rightVolume);
    }

    //停止
    @JavascriptInterface
    public void stop(final String name) {
        Log.i(TAG, "stop");
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSound.stop(name);
            }
        });
    }

    /**
     * This is not a bridge method, so pages cannot call it; NLDMXWebView._close calls it after
     * destroying the web view.
     */
    public void release() {
        mSound.release();
    }
}
