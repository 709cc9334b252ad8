/*
 * Checks for a JSON object, which tells JSON order parameters apart from plain strings.
 */
package com.torrono.ott.lib.pay.interfaces.util;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderCommonUtil {
    public static boolean isJson(String content) {
        if (content == null) {
            return false;
        }
        try {
            // A JSON array or bare text fails to parse here, so only objects count.
            new JSONObject(content);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
