/*
 * Keeps an account UUID and a device code and exposes them to WebView JavaScript through
 * @JavascriptInterface methods. Values live in a private SharedPreferences file and are mirrored
 * as one JSON object with UUID and DEVICECODE fields. That JSON sits in a text file in a folder
 * named after the package on external storage. Reads check preferences first, then the file, and
 * copy a value found in the file back into preferences; a missing device code is also requested
 * from the content providers of the listed packages. Every write updates preferences and then
 * rewrites the whole file, taking the other field from preferences.
 */
package com.torrono.brainadventure.plugin;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountHelper {
	/**
	 * 将account保存文件中SharedPreferences的键名
	 */
	public static final String KEY_ACCOUNT = "ACOUNT";
	/**
	 * 将account保存文件中SharedPreferences的uuid键名
	 */
	public static final String KEY_UUID = "UUID";
	/**
	 * 将account保存文件中SharedPreferences的设备码键名
	 */
	public static final String KEY_DEVICECODE = "DEVICECODE";
	/**
	 * 将account保存到sdcard下时文件的名字
	 */
	public static final String FILE_ACOUNT = "LTACCOUNT.txt";
	private static volatile AccountHelper mInstance;
	private Context mContext;
	//ott接入账号体系，以下为接入的包名
	private String[] packageNames = {
			"com.torrono.kalaok2",
			"com.torrono.ott.health",
			"com.torrono.ott.ggly",
			"com.torrono.ott.mxly",
			"com.torrono.ott.ysj",
			"com.torrono.ott.erge",
			"com.torrono.ott.lama",
			"com.torrono.ott.mcsj",
			"com.torrono.ott.qzly",
			"com.torrono.ott.affiche",
			"com.torrono.ott.ahdj",
			"com.torrono.ott.sxdj",
			"com.torrono.nldmx",
	};
	private AccountHelper(Context context){
		mContext = context;
	}
	
	/**
	 * The Context passed on the first call is kept for good; later calls with another Context get
	 * the same instance, still bound to the first one.
	 */
	public static AccountHelper getInstance(Context context){
		if(mInstance == null){
			synchronized (AccountHelper.class) {
				if(mInstance == null){
					mInstance = new AccountHelper(context);
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * 获取UUID
	 */
	@JavascriptInterface
	public String getUUID(){
		SharedPreferences preference = this.mContext.getSharedPreferences(
				KEY_ACCOUNT, mContext.MODE_PRIVATE);
		// An empty value in preferences sends the lookup to the external file. A missing or empty
		// file, invalid JSON, or a JSON object without UUID all give an empty string.
		String uuid = preference.getString(KEY_UUID, "");
		if (TextUtils.isEmpty(uuid)) {
			JSONObject json = null;
			String content = getFromDisk(this.mContext);
			if (TextUtils.isEmpty(content)) {
				return "";
			} else {
				try {
					json = new JSONObject(content);
					uuid = json.optString(KEY_UUID, "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A UUID found in the file is copied into preferences, so later calls skip
				// external storage.
				if (!TextUtils.isEmpty(uuid)) {
					Editor edit = preference.edit();
					edit.putString(KEY_UUID, uuid);
					edit.commit();
				} else {
					return "";
				}
			}
		}

		return uuid;
	}
	/**
	 * 获取设备码，如果本地存储没有则到其他应用去查找
	 */
	@JavascriptInterface
	public String getDeviceCode(){
		// The lookup order is preferences, then the external file (both inside
		// getDeviceCodeFromLocal), then the other packages' providers.
		String deviceCode =getDeviceCodeFromLocal();
		if(TextUtils.isEmpty(deviceCode)){
			//本地没有的话到其他应用去取
			deviceCode  = getDeviceCodeFromOtherApps();
			if(!TextUtils.isEmpty(deviceCode)){
				SharedPreferences preference = this.mContext.getSharedPreferences(
						KEY_ACCOUNT, mContext.MODE_PRIVATE);
				Editor edit = preference.edit();
				edit.putString(KEY_DEVICECODE, deviceCode);
				edit.commit();
				// The stored UUID is read back so that rewriting the file does not drop it.
				String uuid = preference.getString(KEY_UUID, "");
				//存储到sdcard
				JSONObject json = new JSONObject();
				try {
					json.put(AccountHelper.KEY_UUID, uuid);
					json.put(KEY_DEVICECODE, deviceCode);
					saveToDisk(this.mContext, json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return deviceCode;
	}
	
	/**
	 * 从SharedPreferences或sdcard文件中读取设备码
	 */
	public String getDeviceCodeFromLocal(){
		SharedPreferences preference = this.mContext.getSharedPreferences(
				KEY_ACCOUNT, mContext.MODE_PRIVATE);
		String deviceCode = preference.getString(KEY_DEVICECODE, "");
		if (TextUtils.isEmpty(deviceCode)) {
			JSONObject json = null;
			String content = getFromDisk(this.mContext);
			if (TextUtils.isEmpty(content)) {
				return "";
			} else {
				try {
					json = new JSONObject(content);
					deviceCode = json.optString(KEY_DEVICECODE, "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!TextUtils.isEmpty(deviceCode)) {
					Editor edit = preference.edit();
					edit.putString(KEY_DEVICECODE, deviceCode);
					edit.commit();
				} else {
					return "";
				}
			}

		}
		return deviceCode;
	}

	/**
	 * 设置UUID
	 */
	@JavascriptInterface
	public void setUUID(String uuid){
		SharedPreferences preference = this.mContext.getSharedPreferences(KEY_ACCOUNT, mContext.MODE_PRIVATE);
		Editor edit = preference.edit();
		edit.putString(KEY_UUID, uuid);
		edit.commit();
		// Only preferences are read here, not the file, so the rewritten file carries whatever
		// device code preferences hold, even an empty one.
		String deviceCode = preference.getString(KEY_DEVICECODE, "");
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_UUID, uuid);
			json.put(KEY_DEVICECODE, deviceCode);
			saveToDisk(this.mContext, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置设备码，仅在尚无设备码时生效
	 */
	@JavascriptInterface
	public int setDeviceCode(String deviceCode) {
		int result = 0;
		// getDeviceCode may itself find and store a code from another package, and then this call
		// stores nothing and returns 0. The argument is written only when no code exists anywhere.
		String dc = getDeviceCode();
		if(TextUtils.isEmpty(dc)){
			SharedPreferences preference = this.mContext.getSharedPreferences(
					KEY_ACCOUNT, mContext.MODE_PRIVATE);
			Editor edit = preference.edit();
			edit.putString(KEY_DEVICECODE, deviceCode);
			edit.commit();
			String uuid = preference.getString(KEY_UUID, "");
			JSONObject json = new JSONObject();
			try {
				json.put(KEY_UUID, uuid);
				json.put(KEY_DEVICECODE, deviceCode);
				saveToDisk(this.mContext, json.toString());
				// result becomes 1 once the JSON is built, whatever saveToDisk returns.
				result = 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private String getFromDisk(Context context) {
		// 从sdcard读取
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String filePath = sdcardPath + File.separator + this.getPackageName(context) + File.separator
					+ FILE_ACOUNT;
			File file = new File(filePath);
			if (file.exists()) {
				InputStream input;
				try {
					input = new FileInputStream(file);
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len = 0;
					// The file is read in 1 KB chunks and decoded with the platform default
					// charset, the same charset saveToDisk encodes with.
					while ((len = input.read(buffer)) != -1) {
						output.write(buffer, 0, len);
					}
					output.close();
					input.close();
					return output.toString();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Unmounted storage, a missing file, or a read error all give an empty string.
		return "";
	}

	private boolean saveToDisk(Context context, String content) {
		boolean saveSucc = false;
		// 存储到sdcard
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String filePath = sdcardPath + File.separator + this.getPackageName(context) + File.separator
					+ FILE_ACOUNT;
			File file = new File(filePath);
			if (!file.exists()) {
				try {
					File dirFile = new File(sdcardPath + File.separator + this.getPackageName(context));
					// Only the package folder directly under the external root is created (mkdir,
					// not mkdirs). If the folder or the file cannot be created, the method returns
					// false.
					if ((!dirFile.exists() && !dirFile.mkdir()) || (!file.createNewFile())) {
						return saveSucc;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return saveSucc;
				}
			}

			OutputStream output;
			try {
				// FileOutputStream truncates the file, so each save replaces the whole JSON
				// instead of appending to it.
				output = new FileOutputStream(file);
				byte[] buffer = content.getBytes();
				output.write(buffer, 0, buffer.length);
				output.close();
				saveSucc = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return saveSucc;
	}

	private String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * 从其它接入账号体系的应用中获取deviceCode
	 */
	private String getDeviceCodeFromOtherApps() {
		for (String packageName : packageNames) {
			Uri uri = Uri.parse("content://" + packageName + "/deviceCode");
			String deviceCode = "";
			final ContentResolver resolver = mContext.getContentResolver();
			// query returns null when no provider answers for that authority, and that package is
			// then skipped.
			final Cursor cursor = resolver.query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					deviceCode = cursor.getString(0);
					if (!TextUtils.isEmpty(deviceCode)) {
						return deviceCode;
					}
				}
			} finally {
				// The cursor is closed in finally, which also covers the early return.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return "";
	}
	
}
