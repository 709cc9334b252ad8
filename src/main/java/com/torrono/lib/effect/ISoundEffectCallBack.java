/*
 * Callback contract for SoundEffectPlayer: either a load success with its SoundPool sound id, or
 * an error message paired with one of the codes below.
 */
package com.torrono.lib.effect;

public interface ISoundEffectCallBack {
    void onLoadComplete(int soundId);

    void onError(String errorMsg, int errCode);

    //下载失败
    public static final int DOWNLOAD_FAIL = 1;
    //解压失败
    public static final int UNZIP_FAIL = 2;
    //播放失败
    public static final int PLAY_FAIL = 3;
    //写文件失败
    public static final int WRITE_FAIL = 4;
    //加载失败
    public static final int LOAD_FAIL = 5;
}
