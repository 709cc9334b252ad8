/*
 * Runs Android runtime permission requests for storage, camera and audio recording, and reports
 * each outcome through one shared IPermissionCallback. A Request method stores the callback and
 * then either reports at once or starts a system request. The result comes back through
 * OnRequestPermissionsResult, which the host Activity must forward. For the all-files storage
 * path, the result comes through OnActivityResume on return from Settings. The three private
 * outcome helpers invoke the stored callback at most once, then clear it along with sIsRequesting.
 * The class also has status queries that return 0 or -1, a JSON snapshot, and a way to change a
 * permission.
 */
package com.torrono.sdk.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torrono.sdk.tools.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 权限管理
 *
 */
public class Permissions {

	private final static String TAG = "Permissions";

	/**
	 * All three requests use this code, and OnRequestPermissionsResult ignores any other code.
	 * Because the field is public and not final, changing it while a request is pending would
	 * leave that callback pending.
	 */
	public static int REQUEST_PERMISSION_CODE = 10086;

	/**
	 * Only RequestStorage sets this to true. Every outcome helper resets it, whether or not a
	 * callback is stored.
	 */
	public static boolean sIsRequesting;

	/**
	 * A single slot: a new request overwrites a pending callback, so the earlier caller never
	 * hears back.
	 */
	private static IPermissionCallback m_permissionCallback = null;
	private static String[] m_permissions = null;

	/** 从设置返回时，标记正在等待 **/
	private static boolean s_waitingSettingBack;

	/**
	 * 请求读写权限
	 *
	 * @param activity
	 *            相关Activity
	 */
	public static void RequestStorage(final Activity activity, IPermissionCallback permissionCallback) {
		// Storage needs both write and read; a missing one causes both to be requested.
		String[] all_permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE };

		//触发获取文件读写权限的回调
		m_permissionCallback = permissionCallback;
		m_permissions = all_permissions;
		// The state is set before branching, so the synchronous success paths below also clear it.
		sIsRequesting = true;

		//对于Android 11以上系统的读写文件，引导用户打开“访问所有文件权限”
		final int version = Build.VERSION.SDK_INT;
		// On API 30 and later, the storage grant is the all-files access toggle in Settings, not a
		// runtime dialog.
		if(version>=Build.VERSION_CODES.R){
			// Already granted, so success is reported before this method returns.
			if(Environment.isExternalStorageManager()){
				Log.i(TAG,"Android 11以上，当前已有权限");
				OnPermissionSuccess();
			}
			else{
				// The dialog has three exits: negative cancels, positive opens Settings and waits
				// for the resume, and back or an outside tap cancels.
				final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("提示")
						.setMessage("请开启文件访问权限，否则无法正常使用本应用！")
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								OnPermissionCancel();
							}
						})
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								@SuppressLint("InlinedApi")
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
								// This is started without a result. The outcome is read later in
								// OnActivityResume, which is the reason for the flag set next.
								activity.startActivity(intent);
								s_waitingSettingBack = true;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// the back key or a tap outside the dialog
								OnPermissionCancel();
							}
						}).create();

				// This moves focus to the confirm button when the dialog appears, so key
				// navigation starts there.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						Log.i(TAG, "dialog open ....");
						// getButton only returns a button once the dialog is shown, which is why
						// this runs in onShow.
						Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
						Log.i(TAG, "dialog open positiveButton=>" + positiveButton);
						positiveButton.requestFocus();
					}});
				dialog.show();
			}
		}
		else{
			// API 23 to 29 checks each permission and stops at the first one that is missing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				boolean permission_granted = true;
				for (int i = 0; i < all_permissions.length; i++) {
					if (activity.checkSelfPermission(all_permissions[i]) != PackageManager.PERMISSION_GRANTED) {
						permission_granted = false;
						break;
					}
				}

				if (permission_granted) {
					// 都有读写权限
					OnPermissionSuccess();
				} else {
					// 无读写权限，向用户申请读写权限
					activity.requestPermissions(all_permissions, REQUEST_PERMISSION_CODE);
				}
			} else {
				// 无需申请权限
				OnPermissionSuccess();
			}
		}
	}

	/**
	 * 请求相机权限
	 *
	 * @param activity
	 *            相关Activity
	 */
	public static void RequestCamera(final Activity activity, IPermissionCallback permissionCallback) {
		// Unlike storage, this does not set sIsRequesting, though any outcome still clears it.
		String[] all_permissions = { Manifest.permission.CAMERA };
		//触发获取相机权限的回调
		m_permissionCallback = permissionCallback;
		m_permissions = all_permissions;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean permission_granted = true;
			for (int i = 0; i < all_permissions.length; i++) {
				if (activity.checkSelfPermission(all_permissions[i]) != PackageManager.PERMISSION_GRANTED) {
					permission_granted = false;
					break;
				}
			}

			if (permission_granted) {
				// 已有相机权限
				OnPermissionSuccess();
			} else {
				// 无相机权限，向用户申请相机权限
				activity.requestPermissions(all_permissions, REQUEST_PERMISSION_CODE);
			}
		} else {
			// 无需申请权限
			OnPermissionSuccess();
		}
	}

	/**
	 * 请求录音权限
	 *
	 * @param activity
	 *            相关Activity
	 */
	public static void RequestRecording(final Activity activity, IPermissionCallback permissionCallback) {
		String[] all_permissions = { Manifest.permission.RECORD_AUDIO };
		//触发获取录音权限的回调
		m_permissionCallback = permissionCallback;
		m_permissions = all_permissions;
		// The compat helpers replace the explicit SDK branch that the other two requests use.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
			// 向用户申请录音权限
			ActivityCompat.requestPermissions(activity, all_permissions, REQUEST_PERMISSION_CODE);
		} else {
			// 有录音权限
			OnPermissionSuccess();
		}
	}

	/**
	 * 权限申请回调
	 *
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	public static void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		for (int i = 0; i < permissions.length; i++) {
			Log.i(TAG, permissions[i]);
		}
		for (int j = 0; j < grantResults.length; j++) {
			Log.i(TAG, "" + grantResults[j]);
		}

		// A result carrying another request code is ignored, and the stored callback stays
		// pending.
		if (requestCode == REQUEST_PERMISSION_CODE) {
			if (m_permissionCallback != null) {
				// An interrupted request delivers empty results and counts as cancelled.
				if (grantResults.length == 0) {
					OnPermissionCancel();
				}
				// For example, results {GRANTED, DENIED}: i=1 is denied, so OnPermissionFail fires
				// and clears the callback. For {GRANTED, GRANTED} nothing fails, and the success
				// call below is the one that fires.
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						OnPermissionFail();
						break;
					}
				}

				// After a failure or cancel the callback is already cleared, so this call only
				// resets sIsRequesting.
				OnPermissionSuccess();
			}
		}
	}

	/**
	 * 从设置界面返回的回调
	 *
	 * @param activity
	 */
	public static void OnActivityResume(Activity activity) {
		// This is true only after the confirm button sent the user to Settings, so ordinary
		// resumes pass through.
		if (s_waitingSettingBack) {
			int status = GetPermissionStorageStatus(activity);
			// 0 means granted and -1 means not granted.
			if (status >= 0) {
				OnPermissionSuccess();
			} else {
				OnPermissionCancel();
			}
			// The flag is cleared after reporting, so a later resume does not report again.
			s_waitingSettingBack = false;
		}
	}

	/**
	 * 查询读写权限状态，各版本兼容问题
	 *
	 * @param activity
	 * @return
	 */
	public static int GetPermissionStorageStatus(final Activity activity) {
		Log.i(TAG, "查询权限状态");
		// 0 means granted. Below API 23 nothing is checked, so the result stays 0.
		int status = 0;

		final int version = Build.VERSION.SDK_INT;
		if (version >= Build.VERSION_CODES.R){
			if (Environment.isExternalStorageManager()) {
				status = 0;
			} else {
				status = -1;
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Both read and write must be granted for 0; either one missing gives -1.
			if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED && activity
					.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				status = 0;
			} else {
				status = -1;
			}
		}
		return status;
	}

	/**
	 * 查询相机权限状态，各版本兼容问题
	 *
	 * @param activity
	 * @return
	 */
	public static int GetPermissionCameraStatus(final Activity activity) {
		Log.i(TAG, "查询权限状态");
		// As with storage, any API level below 23 reports 0 for the camera.
		int status = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (activity.checkSelfPermission(Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
				status = -1;
			}
		}
		return status;
	}

	/**
	 * 查询权限状态
	 *
	 * @param activity
	 * @return
	 */
	public static String GetPermissionStatus(final Activity activity) {
		Log.i(TAG, "查询权限状态");
		// Keys are permission names and values are PackageManager constants (0 granted, -1
		// denied). Below API 23, camera, phone state and recording report granted.
		JSONObject statuses = new JSONObject();

		try {
			//默认有相机权限
			statuses.put(Manifest.permission.CAMERA,  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? activity.checkSelfPermission(Manifest.permission.CAMERA) : PackageManager.PERMISSION_GRANTED);
			//是否允许程序读写外部设备
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// A made-up key combines read and write: granted only if both are. It is absent
				// below API 23.
				statuses.put("android.permission.READANDWRITE",
						(activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && activity
								.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
			}
			//允许程序访问手机状态
			statuses.put(Manifest.permission.READ_PHONE_STATE,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) : PackageManager.PERMISSION_GRANTED);
			//允许程序录音
			statuses.put(Manifest.permission.RECORD_AUDIO, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) : PackageManager.PERMISSION_GRANTED);
		} catch (JSONException e) {
			// Entries put before the exception are still returned.
			e.printStackTrace();
		}

		Log.i(TAG, "当前获取到的权限状态:" + statuses.toString());
		return statuses.toString();
	}

	/**
	 * 权限变更，各版本兼容问题
	 *
	 * @param activity
	 */
	public static void ChangePermission(final Activity activity, String permission, int status) {
		Log.i(TAG, "执行权限变更操作 permission=" + permission + ",status=" + status);
		// Status is a PackageManager constant: 0 asks PermissionUtils to request this single
		// permission, -1 calls PermissionUtils.gotoSystemDetailPage, and any other value is only
		// logged.
		if(status == PackageManager.PERMISSION_GRANTED){
			PermissionUtils.requestSinglePermission(activity, permission);
		}
		else if(status == PackageManager.PERMISSION_DENIED){
			PermissionUtils.gotoSystemDetailPage(activity);
		}
		else{
			Log.i(TAG, "错误的操作码，请核对！");
		}
	}

	//具体的回调
	private static void OnPermissionSuccess() {
		// The callback is invoked and then cleared, so a second outcome for the same request finds
		// null and only resets the flag.
		if (m_permissionCallback != null) {
			m_permissionCallback.OnSuccess();
			m_permissionCallback = null;
		}
		sIsRequesting = false;
	}

	private static void OnPermissionFail() {
		if (m_permissionCallback != null) {
			// The same fixed message is used whichever permission was refused.
			m_permissionCallback.OnFail("抱歉，未获得读写文件或相机权限！请在设置中，对应用开放权限许可后操作。");
			m_permissionCallback = null;
		}
		sIsRequesting = false;
	}

	private static void OnPermissionCancel() {
		if (m_permissionCallback != null) {
			m_permissionCallback.OnCancel();
			m_permissionCallback = null;
		}
		sIsRequesting = false;
	}
}
