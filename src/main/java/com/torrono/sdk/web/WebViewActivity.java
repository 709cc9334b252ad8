/*
 * Hosts a web page in its own activity, an alternative to the NLDMXWebView overlay. start passes
 * the URL and a JSON params string in the intent. onCreate reads them, applies the debug,
 * background and orientation options and loads the URL. Key events are offered to the page first
 * through dispatchKey, with the same rules as NLDMXWebView.dispatchKeyEvent. The page gets a
 * CommonInteractor as "Android", so its calls reach the static Unity handler.
 */
package com.torrono.sdk.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.torrono.sdk.R;
import com.torrono.sdk.tools.StringUtils;
import com.torrono.sdk.web.base.BaseInteractor;
import com.torrono.sdk.web.base.BaseWebViewActivity;
import com.torrono.sdk.web.base.WebKeyEventUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseWebViewActivity {
    private static final String TAG = "WebViewActivity";

    private static final String PARAM_URL = "url";
    private static final String PARAM_PARAMS = "params";
    /**
     * Set to each newly created activity, so stop finishes the most recently created one.
     */
    public static WebViewActivity Instance;

    public static void start(Context context, final String url, String params) {
        Intent intent = new Intent(context, WebViewActivity.class);
        // FLAG_ACTIVITY_NO_USER_ACTION keeps the launch from counting as a user action, so the
        // caller does not get onUserLeaveHint.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra(PARAM_URL, url);
        intent.putExtra(PARAM_PARAMS, params);
        context.startActivity(intent);
    }

    public static void stop() {
        if (Instance != null) {
            Instance.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mWebView is used below, so it has to be assigned during super.onCreate.
        super.onCreate(savedInstanceState);
        Instance = this;
        Intent intent = getIntent();
        String url = intent.getStringExtra(PARAM_URL);

        String params = intent.getStringExtra(PARAM_PARAMS);
        Log.i(TAG, "params => " + params);
        // A params string that is not valid JSON skips every option, but the URL is still loaded
        // after the catch.
        try {
            JSONObject jsonObject = new JSONObject(params);
            boolean debug = jsonObject.optBoolean("debug", false);
            boolean backgroundTransparent = jsonObject.optBoolean("backgroundTransparent", true);
            if (debug && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
                Log.i(TAG, "WebView.setWebContentsDebuggingEnabled true");
            }

            // Transparent unless params sets backgroundTransparent to false.
            if (backgroundTransparent) {
                mWebView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                mWebView.setBackgroundColor(Color.WHITE);
            }

            String orientation = jsonObject.optString("orientation", "");
            Log.i(TAG, "oritation =>" + orientation);
            boolean sensor = jsonObject.optBoolean("sensorOrientation", false);
            // Example: {"orientation":"landscape","sensorOrientation":true} gives
            // SENSOR_LANDSCAPE, either landscape direction by the sensor; any other orientation
            // value requests nothing here.
            if (!StringUtils.isEmpty(orientation)) {
                if (orientation.equals("portrait")) {
                    setRequestedOrientation(sensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation.equals("landscape")) {
                    setRequestedOrientation(sensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        mWebView.loadUrl(url);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.webview_activity);
        // onCreate and dispatchKey work on this view.
        mWebView = (WebView) findViewById(R.id.layout_web_webView);
    }

    @Override
    public void initJavascriptInterface() {
        // Each activity gets a new interactor, but its Unity bridge is still the static one set
        // through CommonInteractor.SetAndroidUnity.
        mWebView.addJavascriptInterface(new CommonInteractor(), "Android");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys the page consumes stop here; the rest go through normal activity dispatch.
        if (dispatchKey(event)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    private boolean dispatchKey(KeyEvent event) {
        if (mWebView == null) {
            return false;
        }
        Log.e(TAG, "dispatchKeyEvent: " + event.getKeyCode() + "   ,  " + event.getAction());

        if (TextUtils.isEmpty(mWebView.getUrl())) {
            return false;
        }

        final int keyCode = event.getKeyCode();

        // Same handling as NLDMXWebView.dispatchKeyEvent: only ACTION_DOWN is forwarded, back also
        // sends a backEvent to callbackFromNative, and volume, mute and home return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if(KeyEvent.KEYCODE_BACK == event.getKeyCode()){

                Log.e(TAG, "mWebKeyListener keyCode:" + keyCode);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", "backEvent");
                    jsonObject.put("data", "");
                    BaseInteractor.execute(mWebView, "callbackFromNative('" + jsonObject.toString() + "');");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||// 增大音量
                    keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||// 减小音量
                    keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ||// 静音
                    keyCode == KeyEvent.KEYCODE_HOME) {
                return false;
            } else {
                String js = WebKeyEventUtil.getJsCodeFromKeyEvent(keyCode, event, false);
                // No script for the key means a virtual key event is fired and the key is reported
                // as consumed.
                if (TextUtils.isEmpty(js)) {
                    BaseInteractor.execute(mWebView, WebKeyEventUtil.getFireVirtualKeyEventJs(keyCode));
                    return true;
                } else {
                    return BaseInteractor.execute(mWebView, js);
                }
            }
        } else {
            return false;
        }
    }
}
