/*
 * Routes string-named calls from Unity to the WXApiManager singleton and sends outcomes back to
 * Unity, tagged with the same method name. SafeCall picks a handler by name. Most handlers parse
 * the content string as a JSON object, read fields with optString or optInt, check the required
 * ones, and call the manager. Login and pay reply later through callbacks, while share and
 * install-check replies are sent before the handler returns. Init, account subscribe and applet
 * calls send no reply. WXApiManager.Init must run first, either directly or through the WXInit
 * call, because every manager call uses the API object it creates.
 */
package com.torrono.sdk.wx.bridge;

import android.text.TextUtils;

import com.torrono.sdk.NLContext;
import com.torrono.sdk.tools.StringUtils;
import com.torrono.sdk.unity.Unity;
import com.torrono.sdk.wx.third.AddOrderResponseBean;
import com.torrono.sdk.wx.third.IWXLoginCallback;
import com.torrono.sdk.wx.third.IWXPayCallback;
import com.torrono.sdk.wx.third.WXApiManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WXUnityBridge {

    /**
     * Unity主动发起
     */
    public static WXCallResult SafeCall(String func, String content) {
        WXCallResult result = new WXCallResult();
        // success only says the name was recognised; the handler's own outcome reaches Unity
        // separately through SendMessageToUnitySuccess or SendMessageToUnityFail.
        result.success = true;

        switch (func) {
            case WXMethodName.IsWXInstalled:
                IsWXInstalled();
                break;
            case WXMethodName.WXLogin:
                WXLogin();
                break;
            case WXMethodName.WXAccountLogin:
                WXAccountLogin(content);
                break;
            case WXMethodName.ShareWebpageToWXFriend:
                ShareWebpageToWXFriend(content);
                break;
            case WXMethodName.ShareWebpageToWXGroup:
                ShareWebpageToWXGroup(content);
                break;
            case WXMethodName.ShareToWXFriend:
                ShareToWXFriend(content);
                break;
            case WXMethodName.ShareToWXGroup:
                ShareToWXGroup(content);
                break;
            case WXMethodName.WXInit:
                WXInit(content);
                break;
            case WXMethodName.WXPay:
                WXPay(content);
                break;
            case WXMethodName.OpenApplet:
                OpenApplet(content);
                break;
            default:
                // An unknown name such as "WX_Foo" runs nothing and returns success false; every
                // constant in WXMethodName has a case above.
                result.success = false;
                break;
        }

        return result;
    }

    /**
     * 初始化
     */
    private static void WXInit(String content) {
        try {
            // Content that is not a JSON object is only printed, so the app is not registered and
            // Unity gets no reply.
            JSONObject request = new JSONObject(content);
            String wxAppId = request.optString("wxId");
            // Registers with the main activity as context; a missing "wxId" key reads as an empty
            // string.
            WXApiManager.getInstance().Init(NLContext.MainActivity, wxAppId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查微信是否存在
     */
    private static void IsWXInstalled() {
        JSONObject response = new JSONObject();
        try {
            // Replies with {"isInstall": true} or {"isInstall": false}; this call has no fail
            // reply.
            response.put("isInstall", WXApiManager.getInstance().isWxInstalled());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Unity.SendMessageToUnitySuccess(WXMethodName.IsWXInstalled, response);
    }

    /**
     * 微信登陆
     */
    private static void WXLogin() {
        // The callback fires later: either when the manager gets the auth response, or as a fail
        // when the activity resumes while the login is still pending.
        WXApiManager.getInstance().WXLogin(new IWXLoginCallback() {
            @Override
            public void OnSuccess(String code) {
                JSONObject response = new JSONObject();
                try {
                    boolean isWxInstalled = WXApiManager.getInstance().isWxInstalled();
                    // The auth code reaches Unity under the key "thirdId".
                    response.put("thirdId", code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Unity.SendMessageToUnitySuccess(WXMethodName.WXLogin, response);
            }

            @Override
            public void OnFail(String errMsg) {
                Unity.SendMessageToUnityFail(WXMethodName.WXLogin, errMsg);
            }
        });
    }

    private static void WXAccountLogin(String content) {
        try {
            JSONObject request = new JSONObject(content);
            String templateId = request.optString("templateId");
            // Only "templateId" is read, and this call sends no reply to Unity.
            WXApiManager.getInstance().WXAccountLogin(templateId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 分享图片到微信好友
     */
    private static void ShareToWXFriend(String content) {
        _ShareToWX(0, content, WXMethodName.ShareToWXFriend);
    }

    /**
     * 分享图片到微信群
     */
    private static void ShareToWXGroup(String content) {
        _ShareToWX(1, content, WXMethodName.ShareToWXGroup);
    }

    /**
     * Friend uses scene 0 and group uses scene 1; WXApiManager.ShareToWX maps 0 to a chat session
     * and any other value to the timeline.
     */
    private static void _ShareToWX(int scene, String content, String methodName) {
        try {
            JSONObject request = new JSONObject(content);

            String openId = request.optString("openId");//用户的openId
            String title = request.optString("title");//标题
            String desc = request.optString("desc");//描述
            String path = request.optString("path");//图片地址

            // optString gives "" for a missing key, so an absent "path" fails here before any file
            // is read.
            if (StringUtils.isEmpty(path)) {
                Unity.SendMessageToUnityFail(methodName, "图片地址为空");
                return;
            }

            // False means the file could not be decoded into a bitmap, for example because of a
            // wrong path, and nothing was sent to WeChat.
            if (!WXApiManager.getInstance().ShareToWX(scene, openId, title, desc, path)) {
                Unity.SendMessageToUnityFail(methodName, "图片无法读取");
                return;
            }
            JSONObject response = new JSONObject();
            // Success means the request was handed to WeChat, not that the user finished sharing.
            Unity.SendMessageToUnitySuccess(methodName, response);
        } catch (JSONException e) {
            // Bad JSON is only printed; Unity gets neither a success nor a fail reply.
            e.printStackTrace();
        }
    }


    /**
     * 打开小程序
     */
    private static void OpenApplet(String content) {
        try {
            JSONObject request = new JSONObject(content);
            // A missing "miniprogramType" reads as 0 and is then mapped by openApplet like any
            // other number.
            int miniprogramType = request.optInt("miniprogramType"); // 小程序类型
            String  userName = request.optString("userName"); // 小程序原始id
            String path = request.optString("path"); // 小程序页面路径
            // No reply is sent, so Unity is not told whether the applet opened.
            WXApiManager.getInstance().openApplet(userName,miniprogramType,path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 分享链接到微信好友
     */
    private static void ShareWebpageToWXFriend(String content) {
        _ShareWebpageToWX(0, content, WXMethodName.ShareWebpageToWXFriend);
    }

    private static void ShareWebpageToWXGroup(String content) {
        _ShareWebpageToWX(1, content, WXMethodName.ShareWebpageToWXGroup);
    }

    /**
     * 分享链接到微信
     */
    private static void _ShareWebpageToWX(int scene, String content, String methodName) {
        try {
            JSONObject request = new JSONObject(content);
            String openId = request.optString("openId");//用户的openId
            String webpageUrl = request.optString("webpageUrl");//微信网页地址
            String title = request.optString("title");//标题
            String description = request.optString("description");//描述
            String imgPath = request.optString("imgPath");//图片地址

            // Both the page URL and the image path are required; the URL is checked first, so a
            // call missing both reports the URL error.
            if (StringUtils.isEmpty(webpageUrl)) {
                Unity.SendMessageToUnityFail(methodName, "网页地址为空");
                return;
            }

            if (StringUtils.isEmpty(imgPath)) {
                Unity.SendMessageToUnityFail(methodName, "图片地址为空");
                return;
            }

            // This call returns nothing and may send from a background thread, and it returns
            // without sending when WeChat is absent; the success below only means the call
            // returned.
            WXApiManager.getInstance().ShareWebpageToWX(scene, openId, webpageUrl, title, description, imgPath);
            JSONObject response = new JSONObject();
            Unity.SendMessageToUnitySuccess(methodName, response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 微信支付
     */
    private static void WXPay(String content) {
        try {
            JSONObject request = new JSONObject(content);
            String appId = request.optString("appId");
            String partnerId = request.optString("partnerId");
            String prepayId = request.optString("prepayId");
            String noncestr = request.optString("noncestr");
            String timestamp = request.optString("timestamp");
            String sign = request.optString("sign");
            String preEntrustwebId = request.optString("preEntrustwebId");

            // The install check runs first, so with WeChat absent the reply is the not-installed
            // message even when fields are missing.
            if (!WXApiManager.getInstance().isWxInstalled()) {
                Unity.SendMessageToUnityFail(WXMethodName.WXPay, "没有安装微信客户端！");
                return;
            }

            // appId may be empty only when preEntrustwebId is set, because that path sends a
            // webview request instead of a PayReq; appId "" with preEntrustwebId "x" passes, while
            // both empty fails.
            if (TextUtils.isEmpty(preEntrustwebId) && TextUtils.isEmpty(appId)) {
                Unity.SendMessageToUnityFail(WXMethodName.WXPay, "appId is null");
                return;
            }

            AddOrderResponseBean bean = new AddOrderResponseBean();
            bean.setAppId(appId);
            bean.setPartnerId(partnerId);
            bean.setPrepayId(prepayId);
            bean.setNoncestr(noncestr);
            bean.setTimestamp(timestamp);
            bean.setSign(sign);
            bean.setPreEntrustwebId(preEntrustwebId);

            // These callbacks come from onPayResp, or OnCancel comes from OnActivityResume while
            // the payment is pending; Unity receives a cancel as a fail with its own message.
            WXApiManager.getInstance().WXPay(bean, new IWXPayCallback() {
                @Override
                public void OnSuccess() {
                    Unity.SendMessageToUnitySuccess(WXMethodName.WXPay, new JSONObject());
                }

                @Override
                public void OnFail(String msg) {
                    Unity.SendMessageToUnityFail(WXMethodName.WXPay, msg);
                }

                @Override
                public void OnCancel() {
                    Unity.SendMessageToUnityFail(WXMethodName.WXPay, "支付取消");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
