package com.torrono.sdk.permission;

/**
 * 权限申请结果回调接口
 * 
 */
public interface IPermissionCallback {

	/**
	 * 成功
	 */
	public void OnSuccess();
	
	/**
	 * 失败
	 * @param tips 提示说明
	 */
	public void OnFail(String tips);
	
	/**
	 * 取消
	 */
	public void OnCancel();
}
