/*
 * Holds fixed string constants for an application id, application key, cp id and account key,
 * shared statically across the process.
 */
package com.torrono.brainadventure.plugin.pay.mobile.vivo;

public class Config {

	public final static String APP_ID = "YOUR_APP_ID";   //application id 应用id
	public final static String APP_KEY = "YOUR_APP_KEY";   //application key 应用key
	public final static String CP_ID = "YOUR_CP_ID";   //cp id
	public final static String APP_KEY_ACCUNT = "YOUR_APP_KEY_ACCOUNT";   //game key 游戏key
}
