/*
 * Bridges an H5 page in a WebView to native code: each @JavascriptInterface method is callable
 * from the page's JavaScript, and most forward to the WeChat helper, to the inherited listener
 * that reaches Unity, or to the PayManager built in the constructor. sendMessageToNative is the
 * central dispatcher: it reads a JSON message's "type" to close the page, start a payment or relay
 * the message to Unity, and finishSelf and finishActivity both reach it with a closeWebView
 * message. The PayManager lives until release() drops it, and release is not exposed to the page.
 */
package com.torrono.brainadventure.plugin.web;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.torrono.brainadventure.plugin.BaseConfig;
import com.torrono.brainadventure.plugin.MainActivity;
import com.torrono.brainadventure.plugin.pay.mobile.PayManager;
import com.torrono.brainadventure.plugin.util.Config;
import com.torrono.sdk.wx.third.WXApiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

//h5与android的接口类
public class WebInteractor extends JsExecutor {
    private static final String TAG = WebInteractor.class.getSimpleName();
    private final WebView mWebView;
    /**
     * Compared by identity with MainActivity.instance to choose how closeWebView closes, and used
     * by screenShot for its decor view.
     */
    private final Activity mActivity;

    private PayManager mPayManager;

    public WebInteractor(Activity context, WebView webView) {
        mWebView = webView;
        mActivity = context;
        mPayManager = new PayManager(mActivity, mWebView, mListener);
    }

    @JavascriptInterface
    public void finishSelf() {
        Log.e(TAG, "finishSelf");
        JsonObject msgObj = new JsonObject();
        msgObj.addProperty("type", "closeWebView");
        // Closing goes through the dispatcher rather than acting directly, so Unity is sent the
        // closeWebView message before the page or activity closes.
        sendMessageToNative(msgObj.toString());
    }

    @JavascriptInterface
    public void finishActivity() {
        Log.e(TAG, "finishActivity");

        JsonObject msgObj = new JsonObject();
        msgObj.addProperty("type", "closeWebView");
        // Sends the same message as finishSelf, so it closes through the closeWebView branch,
        // which finishes the activity only when it is not MainActivity.instance.
        sendMessageToNative(msgObj.toString());
    }


    @JavascriptInterface
    public void sendMessageToNative(final String json) {
        Log.e(TAG, "sendMessageToNative: h5 传递过来的信息-->" + json);
        try {
            // Malformed JSON throws here and is caught at the end, so the message is only logged
            // and nothing reaches Unity.
            JSONObject jsonObject = new JSONObject(json);
            String type = jsonObject.optString("type");
            // A message without a type gives "" from optString and is dropped silently.
            if (TextUtils.isEmpty(type)) {
                return;
            }
            String data;
            switch (type) {
                case "baseInfo":
                    Log.e(TAG, "sendMessageToNative: 11111");
                    if (mListener != null) {
                        Log.e(TAG, "sendMessageToNative:33333 ");
                        // The raw JSON string, not the parsed object, is forwarded, so Unity sees
                        // every field the page sent.
                        mListener.execUnityMethod("UnityInfoMonitor", json);
                    }
                    Log.e(TAG, "sendMessageToNative: 22222");
                    break;
                case "closeWebView":
                    if (mListener != null) {
                        Log.e(TAG, "sendMessageToNative: 44444");
                        mListener.execUnityMethod("UnityInfoMonitor", json);
                    }

                    // Inside MainActivity the page is closed via NLDMXWebView.close(); in any
                    // other host activity the whole activity is finished.
                    if (mActivity  == MainActivity.instance){
                        NLDMXWebView.close();
                    }else {
                        mActivity.finish();
                    }
                    break;
                case "payOrder":
                    // data is itself a JSON string. A missing field gives "", which is passed on
                    // as is, except on xiaomi_mobile, where parsing "" throws and the order ends
                    // with a log line.
                    data = jsonObject.optString("data", "");
                    // The channel picks the payment path: no channel or an unrecognised one shows
                    // the pay dialog, while xiaomi_mobile, oppo_mobile and vivo_mobile each pay
                    // directly with their own pay type string.
                    if (TextUtils.isEmpty(Config.mChannel)) {
                        mPayManager.showPayDialog(data);
                    } else {
                        if ("xiaomi_mobile".equals(Config.mChannel)) {
                            JSONObject jsonObject2 = new JSONObject(data);
                            // Only the xiaomi path stores the order's skuCode in the shared Config
                            // before paying.
                            Config.mSkuCode = jsonObject2.optString("skuCode");
                            String payType = "xiaomi.app";
                            mPayManager.pay(payType, data);
                        } else if ("oppo_mobile".equals(Config.mChannel)) {
                            String payType = "oppo.app";
                            mPayManager.pay(payType, data);
                        } else if ("vivo_mobile".equals(Config.mChannel)) {
                            String payType = "vivo";
                            mPayManager.pay(payType, data);
                        } else {
                            mPayManager.showPayDialog(data);
                        }
                    }


                    break;
                default:
                    // Any other type, for example {"type":"share"}, is relayed unchanged to
                    // Unity's UnityInfoMonitor.
                    if (mListener != null) {
                        Log.e(TAG, "sendMessageToNative: 5555");
                        mListener.execUnityMethod("UnityInfoMonitor", json);
                    }
                    break;
            }

        } catch (Exception e) {
            Log.e(TAG, "sendMessageToNative: " + e.getMessage());
        }
    }

    @JavascriptInterface
    @Override
    public void log(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * 打开小程序
     */
    @JavascriptInterface
    public void openApplet(String wxId, int type, String path) {
        WXApiManager.getInstance().openApplet(wxId, type, path);
    }

    /**
     * 校验微信是否安装并支持该API
     */
    @JavascriptInterface
    public boolean checkWXInstalled() {
        return WXApiManager.getInstance().isWxInstalled();
    }

    /**
     * 截图功能
     */
    @JavascriptInterface
    public String screenShot(String name) {
        // With no name, the file is named after the current time in milliseconds plus ".png".
        if (TextUtils.isEmpty(name)) {
            name = System.currentTimeMillis() + ".png";
        }
        Log.i(TAG, "截图保存名称：" + name);
        View decorView = mActivity.getWindow().getDecorView();
        // The drawing cache must be enabled and built before getDrawingCache returns the window
        // image. It is disabled again before the method returns, whatever the outcome.
        decorView.setDrawingCacheEnabled(true);
        decorView.buildDrawingCache(true);
        //获取屏幕整张图片
        Bitmap bitmap = Bitmap.createBitmap(decorView.getDrawingCache());
        String savePath = null;
        if (bitmap != null) {
// 需要截屏的是整个界面
            FileOutputStream fos = null;
            try {
                // The file goes into an nldmx folder at the root of external storage; mkdir
                // creates only that one level.
                File dirFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "nldmx");
                if (!dirFile.exists()) {//如果文件夹不存在
                    dirFile.mkdir();//创建文件夹
                }

                File file = new File(dirFile, name);
                String dirPath = dirFile.getCanonicalPath();
                String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
                // The canonical path must lie inside the folder. A name such as "../x.png"
                // resolves outside it, so the method throws, the exception is caught, and null is
                // returned without writing.
                if (!file.getCanonicalPath().startsWith(dirPrefix)) {
                    throw new IOException("Invalid file name: " + name);
                }
                fos = new FileOutputStream(file);
// 把图片保存至本地
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                // savePath is set only after compress, so a failure at any earlier step leaves the
                // returned value null.
                savePath = file.getAbsolutePath();
                Log.i(TAG, "截图保存位置：" + savePath);
            } catch (Exception e) {
                Log.i(TAG, "保存图片失败：" + e.getMessage());
            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        decorView.setDrawingCacheEnabled(false);
        return savePath;
    }

    /**
     * 分享图片到微信
     */
    @JavascriptInterface
    public void ShareToWX(int toIndex, String imgPath, String localImgPath) {
        // Title and description are passed as empty strings; only the target and the two image
        // paths vary.
        WXApiManager.getInstance().ShareToWX(toIndex, imgPath, "", "", localImgPath);
    }

    @JavascriptInterface
    public void ShareWebpageToWX(int toIndex, String openId, String url, String title, String description, String imgPath) {
        WXApiManager.getInstance().ShareWebpageToWX(toIndex, openId, url, title, description, imgPath);
    }

    /**
     * 执行Unity方法
     */
    @JavascriptInterface
    public String execUnityMethod(String eventName, String data) {
        // Returns Unity's result to the page synchronously. With no listener set, a fixed message
        // string comes back instead.
        return mListener == null ? "SDK无法调用Unity" : mListener.execUnityMethod(eventName, data);
    }

    public void release() {
        if (mPayManager != null) {
            mPayManager.release();
        }
        mPayManager = null;
    }


    @JavascriptInterface
    public void setUrlDomain(String url) {
        Log.i(TAG, "h5域名=" + url);
        // Writes a static field of BaseConfig, so the value applies process-wide to any code that
        // reads BaseConfig.TESTDOMAIN afterward.
        BaseConfig.TESTDOMAIN = url;
    }
}
