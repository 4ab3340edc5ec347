/*
 * Writes caught exceptions with their message to Android's error log.
 */
package com.ta.appinfo;

import android.util.Log;

/**
 * Logs the exceptions the app info helpers catch.
 */
class ExceptionLogger {
    static void log(String msg, Throwable e) {
        Log.e("AppInfo", msg, e);
    }
}
