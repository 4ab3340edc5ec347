package com.garvabex.widget.unity;

import android.app.Activity;

import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.im.IMUtils;

import java.util.HashMap;

/**
 * Static entry points for Unity. Most of them hop to the UI thread.
 */
public class NativeViewConfigInterface {

    public static void setLanguage(boolean isZH) {
        NativeHelper.getInstance().runUIThread(() -> {
            NativeViewConfigManage.getInstance().setLanguage(isZH);
        });
    }

    public static void interruptMedia() {
        NativeHelper.getInstance().runUIThread(() -> {
            NativeViewConfigManage.getInstance().interruptMedia();
        });
    }

    public static void setRequestHeader(String header){
        NativeHelper.getInstance().runUIThread(() -> {
            // The header must be a JSON object that can be parsed into a map.
            HashMap<String,Object> map=IMUtils.fromJson(header,HashMap.class);
            HttpsRequestHelper.getInstance().setCommonHeader(map);
        });
    }

    public static void setGlobalCallback(AndroidConfigListener callback) {
        NativeHelper.getInstance().runUIThread(() -> {
            NativeViewConfigManage.getInstance().setGlobalCallback(callback);
        });
    }

    public static void configureTestMode(boolean isTestMode){
        // Unlike the other entry points, this runs on the caller's thread.
        HttpsRequestHelper.getInstance().setDebug(isTestMode);
    }


    /**
     * 展示toast
     */
    public static void showToast(Activity context,String msg){
        NativeHelper.getInstance().runUIThread(()->{
            NativeViewConfigManage.getInstance().showToast(context,msg);
        });

    }

}
