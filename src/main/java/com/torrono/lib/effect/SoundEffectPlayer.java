/*
 * Downloads sound effects over HTTP, either as a zip package unpacked into a folder or as a single
 * file, loads them into one SoundPool, and plays or controls them by file name. Downloads finish
 * on OkHttp's callback thread, which fills pool while play and the control methods read it, hence
 * the concurrent maps. play records the newest stream id per name in streams, and the pause,
 * resume, stop, setLoop, setPriority and setVolume methods act on that stream. Results and
 * failures reach the caller only through ISoundEffectCallBack, including SoundPool's own
 * load-complete events.
 */
package com.torrono.lib.effect;

import android.media.AudioManager;
import android.media.SoundPool;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 音效播放
 */

public class SoundEffectPlayer implements SoundPool.OnLoadCompleteListener {
    private SoundPool mSoundPool;
    /**
     * Maps a bare file name to its SoundPool sound id, stored as a string. Two package files with
     * the same name in different folders share one key, and the one loaded later wins.
     */
    private ConcurrentHashMap<String, String> pool = new ConcurrentHashMap<>();
    /**
     * Holds only the latest stream per name: playing the same name twice overwrites the first
     * stream id, and the controls then reach only the second stream.
     */
    private ConcurrentHashMap<String, Integer> streams = new ConcurrentHashMap<>();
    /**
     * Values for the type argument of loadSounds. With any other value the response is downloaded
     * and closed without loading anything or calling back.
     */
    public static int LOAD_DATA_PACKAGE = 1;
    public static int LOAD_SINGLE = 2;
    private String TAG = SoundEffectPlayer.class.getSimpleName();
    private final ISoundEffectCallBack mCallBack;

    public SoundEffectPlayer(ISoundEffectCallBack callBack) {
        mCallBack = callBack;
        // Allows up to 10 streams at once; when more are started, SoundPool stops lower-priority
        // ones to make room.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        // Every load, from either the package path or the single-file path, reports back through
        // onLoadComplete below.
        mSoundPool.setOnLoadCompleteListener(this);

    }

    /**
     * 加载音效或音效包
     *
     * @param filePath 加载的音效或音效包本地存储路径(绝对路径)
     * @param url      加载的音效或音效包的下载路径
     * @param type     1音效包2单个音效
     */
    public void loadSounds(final String filePath, final String url, final int type) {
        Log.i(TAG, "url=" + url);
        // An empty URL causes no download and no callback, only a log line.
        if (TextUtils.isEmpty(url)) {
            Log.i(TAG, "下载路径为空");
            return;
        }

        // A new client is built for each call. The request runs asynchronously, so loadSounds
        // returns before anything is downloaded.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 下载失败
                if (mCallBack != null) {
                    mCallBack.onError(e.getMessage(), ISoundEffectCallBack.DOWNLOAD_FAIL);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body stream is taken before the status check and is released by
                // response.close() at the end.
                InputStream is = response.body().byteStream();
                if (!response.isSuccessful()) {
                    if (mCallBack != null) {
                        mCallBack.onError("下载失败：" + response.code(), ISoundEffectCallBack.DOWNLOAD_FAIL);
                    }
                } else if (type == LOAD_DATA_PACKAGE) {
                    // Old sounds are unloaded and the map is cleared only after a successful
                    // unzip, so a failed package leaves the earlier set playable.
                    if (ZipUtil.UnZipFolder(is, filePath)) {
                        //加载声音缓存池
                        for (String sound : pool.values()) {
                            mSoundPool.unload(Integer.parseInt(sound));
                        }
                        pool.clear();
                        // loadRes scans the whole target folder, so files left there from earlier
                        // packages are loaded again too.
                        loadRes(filePath);
                    } else {
                        if (mCallBack != null) {
                            mCallBack.onError("解压失败", ISoundEffectCallBack.UNZIP_FAIL);
                        }
                    }
                } else if (type == LOAD_SINGLE) {
                    // Keeps the part after the last separator: ".../sfx/click.mp3" gives
                    // "click.mp3", and a query string stays in the name, as in "click.mp3?v=2".
                    int start = url.lastIndexOf(File.separator);
                    int end = url.length();
                    String fileName = url.substring(start + 1, end);
                    Log.i(TAG, "FileName=" + fileName);
                    if (WriteFileUtil.writeFile(is, filePath, fileName)) {
                        // The file name becomes the key later passed to play; an existing entry
                        // with that name is replaced.
                        addSingleRes(filePath, fileName);
                    } else {
                        if (mCallBack != null) {
                            mCallBack.onError("写文件失败", ISoundEffectCallBack.WRITE_FAIL);
                        }
                    }
                }
                response.close();
            }
        });
    }

    /**
     * 加载一个音效
     */
    private void addSingleRes(String filePath, String fileName) {
        // load returns the sound id at once and decodes in the background, so the id is stored
        // before onLoadComplete reports the result.
        pool.put(fileName, String.valueOf(mSoundPool.load(filePath + File.separator + fileName, 1)));
    }

    private void loadRes(String filePath) {
        File f = new File(filePath);
        // Recurses depth-first into subfolders and loads every regular file, whatever its
        // extension.
        File file[] = f.listFiles();
        for (int i = 0; i < file.length; i++) {
            if (file[i].isFile()) {
                Log.i(TAG, "文件名称：" + file[i].getName());
                pool.put(file[i].getName(), String.valueOf(mSoundPool.load(file[i].getPath(), 1)));
            } else if (file[i].isDirectory()) {
                loadRes(file[i].getPath());
            }
        }

    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
        // SoundPool reports status 0 for success. Any other status becomes a LOAD_FAIL error that
        // carries the status but not the sound id.
        if (mCallBack != null && status != 0) {
            mCallBack.onError("加载失败：" + status, ISoundEffectCallBack.LOAD_FAIL);
        } else if (mCallBack != null) {
            mCallBack.onLoadComplete(soundId);
        }

    }

    public void play(JSONObject playJson) {
        Log.i(TAG, "playJson=" + playJson);
        if (pool.size() <= 0) {
            if (mCallBack != null) {
                mCallBack.onError("请先设置音效。", ISoundEffectCallBack.PLAY_FAIL);
            }
            return;
        }
        //音效名称
        String soundName = playJson.optString("name", "");
//设置循环播放
        int loop = playJson.optInt("loop", 0);
//优先级
        int priority = playJson.optInt("priority", 0);
//左声道
        float leftVolume = (float) playJson.optDouble("leftVolume", 1);
//右声道
        float rightVolume = (float) playJson.optDouble("rightVolume", 1);
//播放速率
        float rate = (float) playJson.optDouble("rate", 1);
        // Missing fields fall back to loop 0 (play once; -1 loops forever), priority 0, full
        // volume on both channels and rate 1 (normal speed). A missing name becomes "", which
        // finds no entry unless a file has that name.
        String sound = pool.get(soundName);
        if (sound != null) {
            // SoundPool.play returns 0 when it cannot start a stream. That 0 is stored too and
            // replaces any earlier stream id for the name.
            streams.put(soundName, mSoundPool.play(Integer.parseInt(sound), leftVolume, rightVolume, priority, loop, rate));
        } else {
            if (mCallBack != null) {
                mCallBack.onError("该音效未加载，请检查配置的资源包。", ISoundEffectCallBack.PLAY_FAIL);
            }
        }
    }

    /**
     * 卸载音效，音效包已加载时可以卸载（注：关于pause,resume,stop,setLoop,setPriority,setVolume,unload都是对已加载的音效进行操作）
     */
    public void unLoad(String soundName) {
        // Removes the name from pool only; its last stream id stays in streams.
        String sound = pool.get(soundName);
        if (sound != null) {
            mSoundPool.unload(Integer.parseInt(sound));
            pool.remove(soundName);
        } else {
            Log.e(TAG, "音效不存在！");
        }

    }

    /**
     * 暂停音效
     */
    public void pause(String soundName) {
        String sound = pool.get(soundName);
        if (sound != null) {
            // Requires the sound to be loaded but acts on the last stream started by play. A
            // loaded sound that was never played passes stream id 0, which matches no stream.
            mSoundPool.pause(streamId(soundName));
        } else {
            Log.e(TAG, "音效不存在！");
        }
    }

    /**
     * 重新播放
     */
    public void resume(String soundName) {
        String sound = pool.get(soundName);
        if (sound != null) {
            mSoundPool.resume(streamId(soundName));
        } else {
            Log.e(TAG, "音效不存在！");
        }
    }

    /**
     * 停止播放
     */
    public void stop(String soundName) {
        String sound = pool.get(soundName);
        if (sound != null) {
            mSoundPool.stop(streamId(soundName));
        } else {
            Log.e(TAG, "音效不存在！");
        }
    }

    /**
     * 循环次数
     */
    public void setLoop(String soundName, int loop) {
        String sound = pool.get(soundName);
        if (sound != null) {
            mSoundPool.setLoop(streamId(soundName), loop);
        } else {
            Log.e(TAG, "音效不存在！");
        }
    }

    /**
     * 播放优先级
     */
    public void setPriority(String soundName, int priority) {
        String sound = pool.get(soundName);
        if (sound != null) {
            mSoundPool.setPriority(streamId(soundName), priority);
        } else {
            Log.e(TAG, "音效不存在！");
        }
    }

    /**
     * 设置左右声道音量
     */

    public void setVolume(String soundName, float leftVolume, float rightVolume) {
        String sound = pool.get(soundName);
        if (sound != null) {
            mSoundPool.setVolume(streamId(soundName), leftVolume, rightVolume);
        } else {
            Log.e(TAG, "音效不存在！");
        }
    }

    /**
     * 该音效最近一次播放的流，未播放过时为0
     */
    private int streamId(String soundName) {
        Integer streamId = streams.get(soundName);
        return streamId == null ? 0 : streamId;
    }

    public void release() {
        // Frees the SoundPool; pool and streams keep their entries.
        mSoundPool.release();
    }

}
