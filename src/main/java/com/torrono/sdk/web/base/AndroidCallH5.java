/*
 * Sends results and events from native code to the page by building JavaScript call text and
 * passing it to BaseInteractor.execute, which runs it in the shared web view. String arguments go
 * through toJsString so they reach the script as quoted literals.
 */
package com.torrono.sdk.web.base;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidCallH5 {

    private static AndroidCallH5 mInstance = null;

    private AndroidCallH5() {
    }

    /**
     * Created on first use; the second null check inside the lock keeps two racing threads from
     * each building an instance.
     */
    public static AndroidCallH5 getInstance() {
        if (null == mInstance) {
            synchronized (AndroidCallH5.class) {
                if (null == mInstance) {
                    mInstance = new AndroidCallH5();
                }
            }
        }

        return mInstance;
    }

    public void onExecMethodCallBack(int result, String msg) {
        StringBuilder builder = new StringBuilder();
        builder.append("AndroidCallback.onExecMethodCallBack(");
        builder.append(result);
        builder.append(",");
        // For example, (0, "ok") produces AndroidCallback.onExecMethodCallBack(0,"ok");
        builder.append(toJsString(msg));
        builder.append(");");
        BaseInteractor.execute(builder.toString());
    }

    private static String toJsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    public void callbackFromNative(String type, String data) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);
            // data must be JSON object text, or the JSONException skips the call entirely; the
            // page receives the wrapper as a quoted string, not an object.
            jsonObject.put("data", new JSONObject(data));

            Log.i(AndroidCallH5.class.getSimpleName(), jsonObject.toString());

            StringBuilder builder = new StringBuilder();
            builder.append("callbackFromNative");
            builder.append("(");
            builder.append(toJsString(jsonObject.toString()));
            builder.append(");");

            BaseInteractor.execute(builder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
