/*
 * Static helpers that convert between px, dp and sp using the context's display metrics, rounding
 * to the nearest integer, and that read the default display's width and height in pixels. With a
 * null context the converters return the input truncated to int, and getScreenWidth returns -1.
 */
package com.garvabex.widget.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * 描述: 屏幕尺寸相关工具类
 *
 */
public class ScreenUtils {

    /**
     * 根据手机的分辨率将px(像素)转成dp(设备独立像素)
     */
    public static int px2dp(Context context, float pxValue) {
        if (context == null) return (int) pxValue;
        float density;
        try {
            density = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) pxValue;
        }
        // Adding 0.5 before the int cast rounds positive values to the nearest integer: 100 px at
        // density 3 gives 33.33 + 0.5, so 33.
        return (int) (pxValue / density + 0.5f);
    }

    /**
     * 根据手机的分辨率将dp(设备独立像素)转成px(像素)
     */
    public static int dp2px(Context context, float dpValue) {
        if (context == null) return (int) dpValue;
        float density;
        try {
            density = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) dpValue;
        }
        // Example: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * 根据手机的分辨率 px(像素)转换成sp
     */
    public static int px2sp(Context context, float pxValue) {
        if (context == null) return (int) pxValue;
        // scaledDensity includes the user's font size setting, so sp results differ from dp
        // results when that setting is not the default.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    /**
     * 根据手机的分辨率 sp转换成px(像素)
     */
    public static int sp2px(Context context, float spValue) {
        if (context == null) return (int) spValue;
        float fontScale;
        try {
            fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        } catch (Exception e) {
            return (int) spValue;
        }
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * 屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        if (context == null) return -1;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return -1;
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getMetrics reports the area usable by the app, which may leave out system decoration
        // such as a navigation bar.
        display.getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * 屏幕高度
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return -1;
        Point point = new Point();
        // From API 17, getRealSize gives the full physical display height including system bars;
        // older releases fall back to getSize, which may not include them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealSize(point);
        } else {
            wm.getDefaultDisplay().getSize(point);
        }
        return point.y;
    }
}
