/*
 * Scales layout sizes from a 1280x720 design to the current screen. Each value is multiplied by
 * the ratio of real pixels to design pixels, with width and height handled separately.
 */
package com.torrono.lib.player;

import android.content.Context;

/**
 * 用于分辨率适配的工具类
 */
public class DimensionUtils {

    /** 设计分辨率为1280*720 */
    private static final float SCREEN_WIDTH = 1280;
    private static final float SCREEN_HEIGHT = 720;

    public static float getPxByWidth(Context context, float workWidth){
        // widthPixels is divided by a float, so the ratio keeps its fraction: on a 1920-wide
        // screen, 100 becomes 100 * 1.5 = 150.
        return (workWidth * (context.getResources().getDisplayMetrics().widthPixels / SCREEN_WIDTH));
    }

    public static float getPxByHeight(Context context, float workHeight){
        return (workHeight * (context.getResources().getDisplayMetrics().heightPixels / SCREEN_HEIGHT));
    }

    public static float getWidthRatio(Context context){
        return context.getResources().getDisplayMetrics().widthPixels / SCREEN_WIDTH;
    }

    public static float getHeightRatio(Context context){
        return context.getResources().getDisplayMetrics().heightPixels / SCREEN_HEIGHT;
    }
}
