package com.torrono.sdk.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtil {
    private static final String TAG = "ImageUtil";

    /**
     * The image at path, or null when there is no such file or it is not an image.
     */
    public static Bitmap getDiskBitmap(String path) {
        if (StringUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the bitmap as JPEG into the album folder (DCIM/<package>) and tells the media scanner.
     *
     * @return the saved file's path, or null when it could not be written
     */
    public static String saveImgToDisk(Context context, String fileName, Bitmap bitmap) {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + File.separator + context.getPackageName());
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
            return null;
        }
        File file = new File(dir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                    return null;
                }
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "save failed: " + e.getMessage());
            return null;
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file.getAbsolutePath();
    }
}
