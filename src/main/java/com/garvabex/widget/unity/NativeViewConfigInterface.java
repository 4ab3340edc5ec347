/*
 * Static entry points for global settings. Every method except configureTestMode hands its work to
 * the main thread through NativeHelper and then calls NativeViewConfigManage or
 * HttpsRequestHelper.
 */
package com.garvabex.widget.unity;

import android.app.Activity;

import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.im.IMUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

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
            // The header must be a JSON object that can be parsed into a map. Its values go into
            // the request as text; Gson reads every number as a double, so 7 is written "7".
            HashMap<String,Object> map=IMUtils.fromJson(header,HashMap.class);
            HashMap<String,String> headers=new HashMap<>();
            for (Map.Entry<String,Object> entry : map.entrySet()) {
                Object value = entry.getValue();
                // Numbers become plain decimal text: 7.0 becomes "7", 2.50 becomes "2.5", and
                // 1.0E7 becomes "10000000". Other values use String.valueOf, so a JSON null
                // becomes "null".
                headers.put(entry.getKey(), value instanceof Number
                        ? new BigDecimal(value.toString()).stripTrailingZeros().toPlainString() : String.valueOf(value));
            }
            HttpsRequestHelper.getInstance().setCommonHeader(headers);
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
