/*
 * Unpacks a zip stream entry by entry into a target folder, rejects any entry whose resolved path
 * leaves that folder, and reports success as a boolean. UnZipFolder streams each file entry
 * straight to disk, and entryFile does the path check for both directory and file entries.
 */
package com.torrono.lib.effect;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    private static String TAG = ZipUtil.class.getSimpleName();

    /**
     * 解压zip到指定的路径
     *
     * @param inputStream zip资源的输入流
     * @param targetDir   缓存路径（解压路径）
     * @return 解压成功返回true
     */
    public static boolean UnZipFolder(InputStream inputStream, String targetDir) {
        ZipInputStream inZip = new ZipInputStream(inputStream);
        ZipEntry zipEntry;
        String szName = "";
        // Only the last level is created here; nested parents come from mkdirs for each entry.
        File file = new File(targetDir);
        if (!file.exists()) {
            file.mkdir();
        }
        FileOutputStream out = null;
        try {
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    // Directory entry names end with "/", which is stripped here, so "sfx/"
                    // becomes "sfx".
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = entryFile(targetDir, szName);
                    folder.mkdirs();
                } else {
                    Log.i(TAG, targetDir + File.separator + szName);
                    File f = entryFile(targetDir, szName);
                    if (!f.exists()) {
                        Log.i(TAG, "Create the file:" + targetDir + File.separator + szName);
                        f.getParentFile().mkdirs();
                        f.createNewFile();
                    }
                    out = new FileOutputStream(f);
                    int len;
                    byte[] buf = new byte[2048];
                    // read returns -1 at the end of the current entry, not the whole archive, so
                    // each pass of this loop copies exactly one file.
                    while ((len = inZip.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        out.flush();
                    }
                    out.close();
                }
            }
            // Entries already written stay on disk when a later entry fails, so a false result can
            // leave a partly unpacked folder.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // Closing the ZipInputStream also closes the stream passed in, so the caller gets
                // it back closed in every case.
                inZip.close();
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static File entryFile(String targetDir, String entryName) throws IOException {
        File f = new File(targetDir + File.separator + entryName);
        String basePath = new File(targetDir).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String path = f.getCanonicalPath();
        // Both paths are canonical, so ".." and symbolic links are resolved first. "a/../b.mp3"
        // passes, while "../b.mp3" throws and aborts the whole unzip. The equals test admits an
        // entry that resolves to the target folder itself.
        if (!path.equals(basePath) && !path.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
        return f;
    }

}
