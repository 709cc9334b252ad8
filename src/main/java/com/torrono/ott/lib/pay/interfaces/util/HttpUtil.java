/*
 * Appends query parameters to a URL for GET requests.
 */
package com.torrono.ott.lib.pay.interfaces.util;

import android.text.TextUtils;

public class HttpUtil {
    /**
     * url 加上 GET 参数 params（形如 a=1&b=2）
     */
    public static String getHttpGetlUrl(String url, String params) {
        if (url == null || TextUtils.isEmpty(params)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + params;
    }
}
