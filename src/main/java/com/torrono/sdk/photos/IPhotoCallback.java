package com.torrono.sdk.photos;

/**
 * 图库类相关回调
 *
 */
public interface IPhotoCallback {

	/**
	 * 照片选择回调
	 */
	public void OnPhotoSelect(String photoPath);
	
}
