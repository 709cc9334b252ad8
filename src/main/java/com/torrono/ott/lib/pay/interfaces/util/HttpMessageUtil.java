/*
 * Turns an HttpMessage into response text, raising failures as IOException for the caller to
 * handle.
 */
package com.torrono.ott.lib.pay.interfaces.util;

import com.torrono.ott.lib.pay.interfaces.http.HttpMessage;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpMessageUtil {
    /**
     * 响应内容；请求异常或响应码不是 200 时抛出 IOException
     */
    public static String getString(HttpMessage message) throws IOException {
        if (message.mHttpException != null) {
            throw new IOException(message.mHttpException);
        }
        if (message.mResponseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + message.mResponseCode);
        }
        // Text content takes precedence over bytes; when neither is present the result is null.
        if (message.mResponseContent != null || message.mResponseResouce == null) {
            return message.mResponseContent;
        }
        // Bytes are decoded with the message's encoding or UTF-8; an unknown encoding name throws
        // UnsupportedEncodingException, itself an IOException.
        return new String(message.mResponseResouce, message.mEncoding == null ? "UTF-8" : message.mEncoding);
    }
}
