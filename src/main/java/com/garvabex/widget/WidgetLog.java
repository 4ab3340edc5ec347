/*
 * Writes messages to Android Logcat and forwards each one to NativeViewConfigManage's log.
 */
package com.garvabex.widget;

import android.util.Log;

import com.garvabex.widget.unity.NativeViewConfigManage;

public class WidgetLog {
    public static final WidgetLog INSTANCE = new WidgetLog();

    public void log(String message) {
        i(message);
    }

    public void i(String message) {
        // The tag carries the thread id, e.g. "WidgetLog2" on thread 2; errors use the bare tag.
        Log.i("WidgetLog" + Thread.currentThread().getId(), message);
        NativeViewConfigManage.getInstance().log(message);
    }

    public void e(String message) {
        Log.e("WidgetLog", message);
        NativeViewConfigManage.getInstance().log(message);
    }
}
