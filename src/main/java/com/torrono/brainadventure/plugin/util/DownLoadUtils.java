/*
 * Downloads one URL asynchronously with OkHttp into a given directory and reports every stage to
 * Unity as a JSON string sent to the DownLoadCallBack method of the object named unity. Each
 * message carries the url and a code: 201 when the request itself fails, 300 with a progress
 * percent after each chunk, 200 on completion, and 202 with the error message when the server
 * answers with an error status or reading or writing fails. The callbacks run on an OkHttp
 * worker thread, so the caller returns at once and learns the outcome only through these
 * messages.
 */
package com.torrono.brainadventure.plugin.util;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DownLoadUtils {
    /**
     * path must name an existing directory; the saved file name is the url text after its last
     * slash, and an existing file of that name is overwritten.
     */
    public static void downLoadFile(final String url, final String path) {
        final long startTime = System.currentTimeMillis();
        Log.i("unity", "startTime=" + startTime);
        // Connection close asks the server not to keep the connection alive after this one
        // transfer.
        Request request = new Request.Builder().url(url).addHeader("Connection", "close").build();
        // A new OkHttpClient is built on every call, so no connection pool or settings are shared
        // between downloads.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.i("unity", "download failed");

                JSONObject message = new JSONObject();
                try {
                    message.put("code", 201);
                    message.put("url", url);
                    message.put("msg", e.getMessage());
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }

                UnityPlayer.UnitySendMessage("unity", "DownLoadCallBack", message.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // 储存下载文件的目录
                String savePath = path;
                // An HTTP error status still arrives here rather than in onFailure; it is reported
                // with code 202 and its body is not saved.
                try {
                    is = response.body().byteStream();
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    long total = response.body().contentLength();
                    // For example, a url ending in files/level1.zip is saved as level1.zip; any
                    // query string after the last slash stays in the name.
                    File file = new File(savePath, url.substring(url.lastIndexOf("/") + 1));
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Percent is truncated to an int: 1024 of 4096 bytes gives 25;
                        // contentLength is -1 when the length is unknown, and then 0 is sent.
                        int progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
                        // 下载中
                        Log.i("unity", "download progress : " + progress);
                        JSONObject message = new JSONObject();
                        try {
                            message.put("code", 300);
                            message.put("url", url);
                            message.put("progress", progress);
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }

                        // One message goes out per read of up to 2048 bytes, so Unity can receive
                        // the same percent many times.
                        UnityPlayer.UnitySendMessage("unity", "DownLoadCallBack", message.toString());
                    }
                    fos.flush();
                    // 下载完成
                    Log.e("unity", "download success");
                    Log.e("unity", "totalTime=" + (System.currentTimeMillis() - startTime));
                    JSONObject message = new JSONObject();
                    try {
                        message.put("code", 200);
                        message.put("url", url);
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }

                    UnityPlayer.UnitySendMessage("unity", "DownLoadCallBack", message.toString());

                } catch (Exception e) {
                    // Any exception while opening, reading or writing, such as a missing
                    // directory, is reported with code 202, never 201.
                    e.printStackTrace();
                    Log.e("unity", "download failed : " + e.getMessage());
                    JSONObject message = new JSONObject();
                    try {
                        message.put("code", 202);
                        message.put("url", url);
                        message.put("msg", e.getMessage());
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }

                    UnityPlayer.UnitySendMessage("unity", "DownLoadCallBack", message.toString());
                } finally {
                    // Both streams are closed whatever the outcome, and errors raised while
                    // closing are ignored.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }
}
