/*
 * Loads font files from the app's assets under fonts/ and applies them to text views. The file is
 * picked either by a weight enum or by a numeric weight such as 300 or 700, which setFontWeight
 * maps to the enum before setTypeFace loads it. replaceTypefaceField separately overwrites a named
 * static field of Typeface by reflection. Nothing is cached, so each apply builds a new Typeface
 * from assets.
 */
package com.garvabex.widget.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.lang.reflect.Field;

public class TypefaceUtils {
    private static final String FONTS_ROOT = "fonts/";
    private static final String AlibabaPuHuiTi_Light = FONTS_ROOT + "AlibabaPuHuiTi_Light.ttf";//fontWeight 300
    private static final String AlibabaPuHuiTi_Regular = FONTS_ROOT + "AlibabaPuHuiTi_Regular.ttf";//fontWeight 400
    private static final String AlibabaPuHuiTi_Medium = FONTS_ROOT + "AlibabaPuHuiTi_Medium.ttf";//fontWeight 500
    private static final String AlibabaPuHuiTi_SemiBold = FONTS_ROOT + "AlibabaPuHuiTi_SemiBold.ttf";//fontWeight 600
    private static final String AlibabaPuHuiTi_Bold = FONTS_ROOT + "AlibabaPuHuiTi_Bold.ttf";//fontWeight 700
    private static final String BebasKai = FONTS_ROOT + "BebasKai.ttf";//fontWeight 400 for number

    /**
     * 设置系统字体
     */
    public static void replaceTypefaceField(String fieldName, Typeface typeface) {
        try {
            // getDeclaredField throws NoSuchFieldException if the platform has no field with that
            // name; the exception is caught and printed, and the fonts stay unchanged.
            Field field = Typeface.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            // For a static field the object argument is ignored, so passing Typeface.class works;
            // setAccessible lets a private field be written.
            field.set(Typeface.class, typeface);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public enum FONTS_TYPE {
        /**
         * NUMBER shares weight 400 with REGULAR but maps to a separate font file; setFontWeight
         * never chooses it, so it is reachable only through setTypeFace or getTypeface.
         */
        LIGHT(300), REGULAR(400), MEDIUM(500), SEMIBOLD(600), BOLD(700), NUMBER(400);
        int weight;

        FONTS_TYPE(int weight) {
            this.weight = weight;
        }
    }

    /**
     * 获取typeface
     */
    public static Typeface getTypeface(Context context, FONTS_TYPE fontType) {
        String fonts = AlibabaPuHuiTi_Regular;
        switch (fontType) {
            case LIGHT:
                fonts = AlibabaPuHuiTi_Light;
                break;
            case REGULAR:
                fonts = AlibabaPuHuiTi_Regular;
                break;
            case MEDIUM:
                fonts = AlibabaPuHuiTi_Medium;
                break;
            case SEMIBOLD:
                fonts = AlibabaPuHuiTi_SemiBold;
                break;
            case BOLD:
                fonts = AlibabaPuHuiTi_Bold;
                break;
            case NUMBER:
                fonts = BebasKai;
                break;
        }
        // createFromAsset throws if the file is missing from assets, and a new Typeface is built
        // on every call.
        return Typeface.createFromAsset(context.getAssets(), fonts);
    }

    /**
     * 设置字体
     */
    public static void setTypeFace(TextView textView, FONTS_TYPE fontType) {
        if (textView == null) {
            return;
        }
        textView.setTypeface(getTypeface(textView.getContext(), fontType));
    }

    public static void setFontWeight(TextView textView, int fontWeight){
        if (textView == null) {
            return;
        }
        FONTS_TYPE fontType = FONTS_TYPE.REGULAR;
        // Only the exact weights 300, 400, 500, 600 and 700 match; other values such as 350 or 800
        // fall back to REGULAR.
        switch (fontWeight){
            case 300:
                fontType = FONTS_TYPE.LIGHT;
                break;
            case 400:
                fontType = FONTS_TYPE.REGULAR;
                break;
            case 500:
                fontType = FONTS_TYPE.MEDIUM;
                break;
            case 600:
                fontType = FONTS_TYPE.SEMIBOLD;
                break;
            case 700:
                fontType = FONTS_TYPE.BOLD;
                break;
        }
        setTypeFace(textView, fontType);
    }
}
