/*
 * Sends a broadcast with a fixed action to report a plugin lifecycle stage, carried as an int
 * extra.
 */
package com.torrono.brainadventure.plugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 插件发送广播工具类
 */
public class PluginBroadcastUtil {

	/**
	 * Receivers filter on this action and read the stage from the PLUGIN_LIFE_CIRCLE extra.
	 */
	public static final String PLUGIN_ACTION = "com.torrono.ott.PLUGIN_LIFE_CIRCLE";
	public static final String PLUGIN_LIFE_CIRCLE = "pluginLifeCircle";

	public static final int PLUGIN_APP_EXIT = 0; // 插件退出
	public static final int PLUGIN_ACTIVITY_CREATED = 1; // 插件页面初始化
	public static final int PLUGIN_ACTIVITY_START = 2; // 插件页面待呈现
	public static final int PLUGIN_ACTIVITY_RESTART = 3;// 插件页面重新激活
	public static final int PLUGIN_ACTIVITY_RESUME = 4; // 插件页面已呈现
	public static final int PLUGIN_ACTIVITY_PAUSE = 5; // 插件页面待消失
	public static final int PLUGIN_ACTIVITY_STOP = 6; // 插件页面已消失
	public static final int PLUGIN_ACTIVITY_DESTROY = 7; // 插件页面被销毁
	public static final int PLUGIN_ACTIVITY_NEW_INTENT = 8; // 插件页面重复激活
	public static final int PLUGIN_RENDER_SUCCESS = 9; // 页面渲染成功
	public static final int PLUGIN_APP_CRASH = -1;// 插件发生crash

	/**
	 * 发送插件生命周期广播
	 */
	public static void sendPluginLifeBroadcast(Context context, int lifeCircleEnum) {
		// A null context makes the call a silent no-op.
		if (context != null) {
			Log.i("wtf", "send broadcast,lifeCircle:" + lifeCircleEnum);
			Intent intent = new Intent(PLUGIN_ACTION);
			// Any int is sent as given; it is not checked against the constants above.
			intent.putExtra(PLUGIN_LIFE_CIRCLE, lifeCircleEnum);
			context.sendBroadcast(intent);
		}
	}

}
