/*
 * Saves images to the album only after storage permission is granted through
 * Permissions.RequestStorage, and reports each outcome to an ISaveCallback, skipped when the
 * callback is null. SaveImageToAlbum decodes a bitmap from a given path and writes it out again
 * with ImageUtil.saveImgToDisk under a new timestamp name. ScreenAndSaveToAlbum captures the
 * activity's window into a PNG in the app's internal files folder, then passes that path to
 * SaveImageToAlbum, which asks for storage permission a second time. A refused request forwards
 * its tips as a failure, and a cancelled one becomes a failure with an empty message.
 */
package com.torrono.sdk.save;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.torrono.sdk.permission.IPermissionCallback;
import com.torrono.sdk.permission.Permissions;
import com.torrono.sdk.tools.ImageUtil;
import com.torrono.sdk.tools.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Save {
    private final static String TAG = "Save";

    /**
     * 保存图片
     *
     * @param context  来源Activity
     * @param fileName 路径
     * @param callback 回调
     */
    public static void SaveImageToAlbum(final Activity context, final String fileName, final ISaveCallback callback) {
        // The result arrives only through the callback, never as a return value, and the decode
        // and save below run only inside OnSuccess, after permission is granted.
        Permissions.RequestStorage(context, new IPermissionCallback() {
            @Override
            public void OnSuccess() {
                // A null bitmap is reported as the file not existing, whatever the reason it could
                // not be loaded.
                Bitmap bitmap = ImageUtil.getDiskBitmap(fileName);
                if (bitmap != null) {
                    // The new name is the current milliseconds followed by nldmx.jpg, so two saves
                    // in the same millisecond produce the same name.
                    String savePath = ImageUtil.saveImgToDisk(context, System.currentTimeMillis() + "nldmx" + ".jpg", bitmap);
                    if (StringUtils.isEmpty(savePath)) {
                        if (callback != null) {
                            callback.OnFail("保存失败");
                        }
                    } else {
                        if (callback != null) {
                            callback.OnSuccess(savePath);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.OnFail("文件" + fileName + "不存在");
                    }
                }
            }

            @Override
            public void OnFail(String tips) {
                if (callback != null) {
                    callback.OnFail(tips);
                }
            }

            @Override
            public void OnCancel() {
                if (callback != null) {
                    // A cancelled permission request is reported as a failure with an empty
                    // message.
                    callback.OnFail("");
                }
            }
        });
    }

    /**
     * 截图
     *
     * @param context
     */
    public static void ScreenAndSaveToAlbum(final Activity context, final ISaveCallback callback) {
        Permissions.RequestStorage(context, new IPermissionCallback() {
            @Override
            public void OnSuccess() {
                String fileName = DoScreenAndSave(context);
                if (StringUtils.isEmpty(fileName)) {
                    if (callback != null) {
                        callback.OnFail("截屏失败");
                    }
                } else {
                    SaveImageToAlbum(context, fileName, callback);
                }
            }

            @Override
            public void OnFail(String tips) {
                if (callback != null) {
                    callback.OnFail(tips);
                }
            }

            @Override
            public void OnCancel() {
                if (callback != null) {
                    callback.OnFail("");
                }
            }
        });
    }

    /**
     * Returns the absolute path of the written PNG, or null when the view cache gives no bitmap or
     * writing throws.
     */
    private static String DoScreenAndSave(Activity context) {
        String screenName = System.currentTimeMillis() + ".png";
        Log.i(TAG, "截图保存名称：" + screenName);

        String screenPath = null;
        //获取屏幕
        View decorView = context.getWindow().getDecorView();
        decorView.setDrawingCacheEnabled(true);
        // Enabling and building the drawing cache lets getDrawingCache return a bitmap of what the
        // decor view currently shows.
        decorView.buildDrawingCache(true);
        Bitmap drawingCache = decorView.getDrawingCache();
        // The cached bitmap belongs to the view's cache, which is disabled at the end, so a
        // separate copy is made for writing.
        Bitmap bmp = drawingCache != null ? Bitmap.createBitmap(drawingCache) : null;

        if (null != bmp) {
            FileOutputStream fos = null;
            try {
                String screenDir = context.getFilesDir().getPath() + File.separator + "pic";
                Log.i(TAG, "保存文件夹：" + screenName);
                File dir = new File(screenDir);
                //判断文件夹是否存在，不存在，则创建文件夹
                if (!dir.exists()) {
                    // mkdir creates only the single pic level under the files folder; if the
                    // folder still does not exist, opening the stream below throws and the method
                    // returns null.
                    dir.mkdir();
                }
                //截图路径
                File file = new File(dir, screenName);
                fos = new FileOutputStream(file);
                //保存图片到本地
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                // The path is recorded only after compress returns, so any exception before this
                // leaves the result null.
                screenPath = file.getAbsolutePath();
                Log.i(TAG, "截图保存位置：" + screenPath);
            } catch (Exception e) {
                Log.i(TAG, "保存图片失败：" + e.getMessage());
            } finally {
                // The stream is flushed and closed on both the success path and the exception
                // path.
                if (null != fos) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The cache is turned off whether or not a bitmap was obtained.
        decorView.setDrawingCacheEnabled(false);
        return screenPath;
    }
}
