/*
 * Exposes methods to page JavaScript and forwards each call to Unity through a static
 * IAndroidUnity bridge, returning whatever that bridge returns. Each call becomes a method name
 * prefixed with "H5_" and a JSON string {"code":0,"data":{...}}. The close helpers,
 * sendMessageToNative and execUnityMethod put the page's arguments under "args", while getConfigs
 * puts the requested key under "key". The bridge is one static field shared by all instances, so
 * SetAndroidUnity must be called before pages call in, or every call returns an empty string.
 */
package com.torrono.sdk.web;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torrono.sdk.web.base.BaseInteractor;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonInteractor extends BaseInteractor {

    private static final String TAG = "CommonInteractor";
    /**
     * Static, so the interactors created by NLDMXWebView and WebViewActivity reach the same Unity
     * handler; stays null until SetAndroidUnity.
     */
    private static IAndroidUnity m_androidUnity;
    public static void SetAndroidUnity(IAndroidUnity androidUnity) {
        m_androidUnity = androidUnity;
    }

    @JavascriptInterface
    public void finishSelf() {
        Log.e(TAG, "finishSelf");
        String params = "";
        // Sends the same message as finishActivity and closeWebView: H5_closeWebView with args set
        // to the empty string.
        execUnityMethod("closeWebView", params);
    }

    @JavascriptInterface
    public void finishActivity(){
        Log.e(TAG, "finishActivity");
        String params = "";
        execUnityMethod("closeWebView", params);
    }

    @JavascriptInterface
    public void closeWebView(){
        String params = "";
        execUnityMethod("closeWebView", params);
    }

    // method command,params
    @JavascriptInterface
    public String execUnityMethod(String method, String params) {
        Log.i(TAG, "methodName=" + method + ",args=" + params);
        // Example: method "closeWebView" with params "" becomes H5_closeWebView carrying
        // {"code":0,"data":{"args":""}}.
        String methodName = "H5_" + method;

        JSONObject jsonObject_args = new JSONObject();
        try {
            jsonObject_args.put("args", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jsonObject_send = new JSONObject();
        try {
            jsonObject_send.put("code", 0);
            jsonObject_send.put("data", jsonObject_args);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // JavaScript interface calls arrive on a WebView background thread, not the UI thread, so
        // the bridge's execUnityMethod is invoked on that thread.
        return SendToUnity(methodName, jsonObject_send.toString());
    }

    @JavascriptInterface
    public void sendMessageToNative(String args) {
        Log.i("sendMessageToNative", args);
        try {
            JSONObject jsonObject = new JSONObject(args);
            // optString yields "" for a missing key, so {"data":"x"} with no type is sent as H5_
            // with args "x"; malformed JSON is only logged and nothing is sent.
            execUnityMethod(jsonObject.optString("type"), jsonObject.optString("data") != null ? jsonObject.optString("data") : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getConfigs(String key) {
        Log.i(TAG, "getConfigs=" + key);
        // Without a bridge, the request is not built at all and the page gets an empty string.
        if (m_androidUnity != null) {
            String methodName = "H5_getConfigs";

            JSONObject jsonObject_args = new JSONObject();
            try {
                jsonObject_args.put("key", key);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject jsonObject_send = new JSONObject();
            try {
                jsonObject_send.put("code", 0);
                jsonObject_send.put("data", jsonObject_args);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            return SendToUnity(methodName, jsonObject_send.toString());
        }
        return "";
    }

    public static String SendToUnity(String method, String params)
    {
        if (m_androidUnity != null) {
            return m_androidUnity.execUnityMethod(method, params);
        }
        return "";
    }


    private static final String KEY_USER_ID = "userId";
    private static final String KEY_APP_CODE = "appCode";
    private static final String KEY_CHANNEL_CODE = "channelCode";
    private static final String KEY_BASE_PATH = "basePath";
    private static final String KEY_RESOURCE_PATH = "resourcePath";
    private static final String KEY_API_URL = "apiUrl";
    private static final String KEY_IP = "ip";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_APK_VERSION = "apkVersion";
    private static final String KEY_APK_VERSION_CODE = "apkVersionCode";
    private static final String KEY_ORDER_TYPE = "orderType";
    private static final String KEY_ORDER_CONTENT_TYPE = "orderContentType";
    private static final String KEY_ORDER_CONTENT_CODE = "orderContentCode";
    private static final String KEY_PRODUCT_CODE = "productCode";
    private static final String KEY_SOURCE_CODE = "sourceCode";
    private static final String KEY_SOURCE_TYPE = "sourceType";
    private static final String KEY_IS_LOGIN = "isLogin";

}
