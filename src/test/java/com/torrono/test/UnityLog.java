package com.torrono.test;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What Unity received, read back from the UnityPlayer stand-in's log. */
public final class UnityLog {
    private UnityLog() {
    }

    /** Every message, in order, as "<gameObject>.<method> <message>". */
    public static List<String> messages() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            out.add(item.msg);
        }
        return out;
    }

    /** The parsed "result" of the last sdk reply under method, or null when there is none. */
    public static JSONObject lastResult(String method) throws JSONException {
        List<String> all = messages();
        for (int i = all.size() - 1; i >= 0; i--) {
            String msg = all.get(i);
            JSONObject reply = new JSONObject(msg.substring(msg.indexOf(' ') + 1));
            if (method.equals(reply.optString("method"))) {
                return new JSONObject(reply.getString("result"));
            }
        }
        return null;
    }
}
