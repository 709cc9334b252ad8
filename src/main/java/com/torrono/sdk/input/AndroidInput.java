/*
 * Keeps the latest mouse action code and raw x and y coordinates in global static fields.
 */
package com.torrono.sdk.input;

public class AndroidInput {


	/** 最近一次鼠标操作的事件码 **/
	public static int GenericMotion_ACTION;

	/** 最近一次鼠标操作的x坐标 **/
	public static float GenericMotion_RawX;

	/** 最近一次鼠标操作的y坐标 **/
	public static float GenericMotion_RawY;
}
