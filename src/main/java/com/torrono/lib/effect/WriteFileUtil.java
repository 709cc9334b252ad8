/*
 * Copies an input stream into a named file under a directory, creating the directory and the file
 * when they are absent, and reports success as a boolean. SoundEffectPlayer uses it for
 * single-sound downloads.
 */
package com.torrono.lib.effect;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WriteFileUtil {
    private static final String TAG = WriteFileUtil.class.getSimpleName();

    /**
     * 将输入流写入指定的文件
     *
     * @param inputStream 资源的输入流
     * @param filePath    存储路径
     * @param fileName    存储的文件名
     * @return 写入成功返回true
     */
    public static boolean writeFile(InputStream inputStream, String filePath, String fileName) {
        File file = new File(filePath);
        if (!file.exists()) {
            // mkdir creates only the last level; deeper missing parents come from
            // getParentFile().mkdirs() below.
            file.mkdir();
        }
        FileOutputStream fileOutputStream = null;
        try {
            Log.i(TAG, filePath + File.separator + fileName);
            File f = new File(filePath + File.separator + fileName);
            if (!f.exists()) {
                Log.i(TAG, "Create the file:" + filePath + File.separator + fileName);
                f.getParentFile().mkdirs();
                f.createNewFile();
            }
            fileOutputStream = new FileOutputStream(f);
            int len;
            byte[] buf = new byte[2048];
            // Copies in 2048-byte chunks until read returns -1. FileOutputStream truncates an
            // existing file, so no old content survives.
            while ((len = inputStream.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, len);
                fileOutputStream.flush();
            }
            fileOutputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file may remain after a failure. The input stream is never closed
            // here, so closing it is left to the caller.
            return false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
