/*
 * Lets the user pick an image from the camera or the gallery, crops it to a square, and reports
 * the cropped file path to an IPhotoCallback. CreateSelectImageDialog stores the callback and asks
 * for camera permission. On success it shows a bottom sheet whose buttons start the camera
 * (request code 1) or the gallery (code 2). The host must forward onActivityResult to
 * OnActivityResult. Camera and gallery results go to photoClip, which starts a crop (code 3), and
 * the crop result delivers the path of sUriCropPic. Failures before the crop are reported as an
 * empty path. The static fields carry state from one step to the next.
 */
package com.torrono.sdk.photos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.torrono.sdk.R;
import com.torrono.sdk.permission.IPermissionCallback;
import com.torrono.sdk.permission.Permissions;
import com.torrono.sdk.tools.PhotoAlbumUtils;
import com.torrono.sdk.tools.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 图库类管理
 *
 */
public class PhotoMgr {

    private final static String TAG = "PhotoMgr";

    /**
	 * 接口回调
	 */
	private static IPhotoCallback sPhotoCallback;
	/**
	 * This is where the camera writes the full image. It is reset to null each time the sheet
	 * opens, so a stale path is not reused.
	 */
	private static String sCurrentPhotoFilePath;

	/**
	 * 创建选择图片对话框
	 * 不同SDK版本兼容写法有区别
	 *
	 * @param activity
	 */
	public static void CreateSelectImageDialog(final Activity activity, IPhotoCallback photoCallback) {
		//触发获取图片的回调
		sPhotoCallback = photoCallback;

		// Camera permission gates the whole sheet, including the gallery choice. Cancel and fail
		// both report an empty path.
		Permissions.RequestCamera(activity, new IPermissionCallback() {


			@Override
			public void OnCancel() {
				if (sPhotoCallback != null) {
					sPhotoCallback.OnPhotoSelect("");
				}
			}

			@Override
			public void OnSuccess() {
				openBottomDialog(activity);
			}

			@Override
			public void OnFail(String message) {
				if (sPhotoCallback != null) {
					sPhotoCallback.OnPhotoSelect("");
				}
			}
		});
	}

	public static void OnActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled camera, gallery or crop screen produces no
		// callback.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Log.i(TAG, "相机返回");
			Uri uri;
			// The saved full-size photo is preferred. Otherwise the method falls back to a bitmap
			// in the "data" extra.
			if(!StringUtils.isEmpty(sCurrentPhotoFilePath)){
				uri = Uri.fromFile(new File(sCurrentPhotoFilePath));
				// From API 24, file URIs cannot be shared with other apps, so a FileProvider
				// content URI is used. Its authority, package name plus ".fileProvider", must
				// match the manifest provider.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", new File(sCurrentPhotoFilePath));
				}
				photoClip(activity, uri);
			}
			else if (null != data) {
				Bundle extras = data.getExtras();
				// The bitmap is written to a file so the cropper can receive a URI.
				String path = saveImageToFile(activity, (Bitmap) extras.get("data"));
				if (path == null) {
					// The thumbnail could not be written: told as a failure, an empty path.
					if (sPhotoCallback != null) {
						sPhotoCallback.OnPhotoSelect("");
					}
					return;
				}
				uri = Uri.fromFile(new File(path));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", new File(path));
				}
				photoClip(activity, uri);
			}
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			// The real path is only logged; the picked URI itself goes to the cropper.
			Log.i(TAG, "相册返回:" + PhotoAlbumUtils.getRealPathFromUri(activity, data.getData()));
			photoClip(activity, data.getData());
		} else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
			// The crop writes to the file URI chosen in photoClip, and that file's path is
			// reported.
			Log.i(TAG, "截图返回" + sUriCropPic.getPath());
			if(sPhotoCallback != null){
				sPhotoCallback.OnPhotoSelect(sUriCropPic.getPath());
			}		
		}
	}

	private static void openBottomDialog(final Activity activity){
		BottomDialog(activity);
	}

	/**
	 * 底部弹框兼容适配低版本
	 * @param activity
	 */
	private static void BottomDialog(final Activity activity){
		sCurrentPhotoFilePath = null;

		final Dialog dialog = new Dialog(activity,R.style.PicDialogTheme);
		// The layout must contain tv_take_photo, tv_take_pic and tv_cancel, which are looked up
		// below.
		View inflate = View.inflate(activity, R.layout.bottom_dialog, null);
		dialog.setContentView(inflate);

		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.main_menu_animStyle);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);

		// Outside taps do not close the sheet. The cancel button closes it without calling
		// sPhotoCallback.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		inflate.findViewById(R.id.tv_take_photo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The camera is launched first, then the sheet is dismissed.
				startTackPicFromCamera(activity);
				dialog.dismiss();
			}
		});

		inflate.findViewById(R.id.tv_take_pic).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goPhotoAlbum(activity);
				dialog.dismiss();
			}
		});

		inflate.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 进入相册
	 * @param activity
	 */
	private static void goPhotoAlbum(final Activity activity) {
		Intent intent = new Intent();

		/* 开启Pictures画面Type设定为image */
		intent.setAction(Intent.ACTION_PICK);
		// ACTION_PICK with an image type opens an image chooser, and its result returns under code
		// 2.
		intent.setType("image/*");

		/* 取得相片后返回本画面 */
		activity.startActivityForResult(intent, 2);
	}

	/**
	 * 进入相机
	 * @param activity
	 */
	private static void startTackPicFromCamera(final Activity activity) {
		File file = getOutputMediaFile(activity);
		// A null file means the folder could not be made, so the method reports an empty path and
		// starts nothing.
		if (file == null) {
			// No folder for the photo: told as a failure, an empty path.
			if (sPhotoCallback != null) {
				sPhotoCallback.OnPhotoSelect("");
			}
			return;
		}
		// The path is recorded before launching, because OnActivityResult reads it to find the
		// photo.
		sCurrentPhotoFilePath = file.getAbsolutePath();
		file = new File(sCurrentPhotoFilePath);
		String authority= activity.getPackageName() + ".fileProvider";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = Uri.fromFile(file);// 拍照保存路径
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// 需要FileProvider类，定义权限
			uri = FileProvider.getUriForFile(activity, authority, file);
		}
		// With EXTRA_OUTPUT set, the camera writes the full image to this URI, which is why
		// OnActivityResult reads sCurrentPhotoFilePath first.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		activity.startActivityForResult(intent, 1);
	}

	/**
	 * 设置指定路径
	 * @param name
	 * @return
	 */
	@SuppressLint("WrongConstant")
	private static File getFileFromName(String name) {
		String dirPath = null;
		// This uses the external storage root when it is mounted, otherwise the data directory if
		// it has more than 10 MB free. For example, 4096-byte blocks × 5120 available gives
		// 4096*5120/1024/1024 = 20 MB. If neither applies, dirPath stays null and the File is
		// built from the name alone.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			dirPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else if (Environment.getDataDirectory() != null) {
			File dataPath = Environment.getDataDirectory();
			StatFs sf = new StatFs(dataPath.getPath());
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getAvailableBlocks();
			long availCount = blockSize * blockCount / 1024 / 1024;
			if (availCount > 10) {
				dirPath = dataPath.getAbsolutePath();
			}
		}
		return new File(dirPath, name);
	}

	private static Uri sUriCropPic;

	private static void photoClip(final Activity activity, Uri uri) {

		// 调用系统中自带的图片剪裁
		Intent intent = new Intent("com.android.camera.action.CROP");

		// Each crop writes to the same small.jpg at the storage root, overwriting the previous
		// result.
		sUriCropPic = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");

		Log.i("20210118", "裁剪存储路径=" + sUriCropPic.getPath());
		Log.i("20210118", "原始存储路径=" + uri.getPath());
		if (null != sUriCropPic) {// 如果剪裁之后的图片路径不为空
			// 将剪裁之后的图片路径转换为URI路径存储
			intent.putExtra(MediaStore.EXTRA_OUTPUT, sUriCropPic);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 图片质量用JPEG表示
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// This grants the cropper read access to FileProvider content URIs.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		intent.setDataAndType(uri, "image/*");// 设置要剪切的图片的URI和类型
		intent.putExtra("crop", "true");// 允许修剪

		/**
		 * aspectX aspectY 是宽高的比例，这里设置的是正方形（长宽比为1:1）
		 */
		intent.putExtra("aspectX", 1);
		// A 1:1 ratio gives a square crop.
		intent.putExtra("aspectY", 1);

		intent.putExtra("scale", true);

		// With no data returned in the intent, the cropped image exists only in the EXTRA_OUTPUT
		// file.
		intent.putExtra("return-data", false);// 不以字节流的形式返回
		activity.startActivityForResult(intent, 3);// 开启剪裁功能
	}

	/**
	 * Bitmap保存到文件
	 *
	 * @param bitmap
	 */
	private static String saveImageToFile(final Activity activity, Bitmap bitmap) {
		// Writes PNG at quality 100. Returns null when there is no folder or writing throws IOException.
		File imgFile = getOutputMediaFile(activity);
		if (imgFile == null) {
			return null;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(imgFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The finally block closes the stream when compress or flush threw. After a normal
			// close, closing a FileOutputStream again has no effect.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imgFile.getAbsolutePath();
	}

	@SuppressLint("SimpleDateFormat")
	private static File getOutputMediaFile(final Activity activity) {
		// Files go under DCIM/<package name>/ on external storage.
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "DCIM"
				+ File.separator + activity.getPackageName() + File.separator);

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// If the folder cannot be created, null is returned and both callers report an empty
			// path.
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyAppName", "Failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = SimpleDateFormat.getDateTimeInstance().format(new Date());
		// Names are epoch milliseconds plus ".jpg", so two calls within the same millisecond get
		// the same file.
		return new File(
				mediaStorageDir.getPath() + File.separator + System.currentTimeMillis() + ".jpg");
	}

}
