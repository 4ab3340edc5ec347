/*
 * Sends each line twice: to logcat under the NetworkTool tag with the caller's tag as a prefix,
 * and, when an IMetaStat is set, to its tlog with level "i".
 */
package com.garvabex.networksdk.internal.track;

import android.util.Log;

import com.garvabex.networksdk.NetworkTool;

/**
 * Log of the network SDK: logcat, and the IMetaStat set on NetworkTool.
 */
public class NTLog {
    public static void i(String tag, String msg) {
        Log.i("NetworkTool", tag + ": " + msg);
        if (NetworkTool.getMetaStat() != null) {
            NetworkTool.getMetaStat().tlog("i", tag + ": " + msg);
        }
    }
}
