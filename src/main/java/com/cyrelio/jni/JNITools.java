/*
 * Exposes int-returning native functions from the kystb library, which the static block loads once
 * when the class is initialized. Most methods share the shape flag, session id and one string
 * argument. A failed load is only logged, so the class still initializes and any later native call
 * throws UnsatisfiedLinkError.
 */
package com.cyrelio.jni;

import android.util.Log;

public class JNITools {
	static {
		try {
			Log.v("SignalProbe", "load JNI lte_prober.do");
			// System.loadLibrary maps the bare name to the platform file name, such as libkystb.so
			// on Android.
			System.loadLibrary("kystb");
		}catch (UnsatisfiedLinkError e) {
			// Catching only UnsatisfiedLinkError lets any other throwable from loading escape the
			// static block and fail class initialization.
			Log.i("JNI", "WARNING: Could not load ");
		}
	}
	
	/**
	 * 初始化SDK
	 */
	public native int KYinit(String app_id, String key, String ver, String channel, String udid, int network, String phoneinfo, String osinfo, String encrypt);
	
	/**
	 * 设置用户ID
	 */
	public native int KYuserSingIn(String usrid);
	
	/**
	 * 取消用户ID
	 */
	public native int KYuserSingOut(String usrid);
	
	/**
	 * 反初始化SDK
	 */
	public native int KYuninit();
	
	/**
	 * 页面时长统计
	 */
	public native int KYtrackPageBegin(int flag, String sessionid, String pagename);
	
	/**
	 * 页面时长统计
	 */
	public native int KYtrackPageEnd(int flag, String sessionid, String pagename);
	
	/**
	 * 自定义标识
	 * 与KYtrackCustomEnd成对使用
	 */
	public native int KYtrackCustomBegin(int flag, String sessionid, String customname);
	
	/**
	 * 自定义标识
	 */
	public native int KYtrackCustom(int flag, String sessionid, String customname);
	
	/**
	 * 与KYtrackCustomBegin成对使用
	 */
	public native int KYtrackCustomEnd(int flag, String sessionid, String customname);
	
	/**
	 * 专题统计
	 */
	public native int KYtrackTopic(int flag, String sessionid, String topicname);
	
	/**
	 * 广告位统计
	 */
	public native int KYtrackAd(int flag, String sessionid, String adtopic);
	
	/**
	 * 按钮统计
	 */
	public native int KYtrackButton(int flag, String sessionid, String button);
	
	/**
	 * 搜索统计
	 */
	public native int KYtrackSearch(int flag, String sessionid, String search_key);
	
	/**
	 * 网络流量统计
	 */
	public native int KYNetwork(int flag, String sessionid, String bytes);
	
	/**
	 * 播放统计
	 */
	public native int KYplayStart(int flag, String sessionid, String array);
	/**
	 * The remaining play methods take the same flag, session id and string argument as
	 * KYplayStart.
	 */
	public native int KYplayEnd(int flag, String sessionid, String array);
	public native int KYplayPause(int flag, String sessionid, String array);
	public native int KYplayResume(int flag, String sessionid, String array);
	public native int KYplayBufStart(int flag, String sessionid, String array);
	public native int KYplayBufEnd(int flag, String sessionid, String array);
}
