/*
 * Reports native results to Unity. A success or failure call builds a {code, data, message}
 * object. The two-argument overload turns that object into the "result" string of a {method,
 * result} envelope and delivers it through UnityPlayer.UnitySendMessage to the CallBack method of
 * the UnityAndroid object.
 */
package com.torrono.sdk.unity;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class Unity {
	public static final int ResultCode_Success = 0;
	public static final int ResultCode_Fail = -1;

	private static final String TAG = "Unity";

	public static void SendMessageToUnitySuccess(String method, JSONObject data) {
		SendMessageToUnity(method, ResultCode_Success, data, "");
	}

	public static void SendMessageToUnityFail(String method, String message) {
		SendMessageToUnity(method, ResultCode_Fail, null, message);
	}

	private static void SendMessageToUnity(String method, int code, JSONObject data, String message) {
		JSONObject jsonObject_send = new JSONObject();
		try {
			jsonObject_send.put("code", code);
			// For failures, data is null, and org.json's put removes the key for a null value, so
			// the sent object has no data field at all.
			jsonObject_send.put("data", data);
			jsonObject_send.put("message", message);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		SendMessageToUnity(method, jsonObject_send.toString());
	}

	private static void SendMessageToUnity(String method, String result) {
		Log.i(TAG, "SendMessageToUnity method=>" + method + " params=>" + result);
		JSONObject jsonObject_send = new JSONObject();
		try {
			jsonObject_send.put("method", method);
			jsonObject_send.put("result", result);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		UnityPlayer.UnitySendMessage("UnityAndroid", "CallBack", jsonObject_send.toString());
	}
}
