package cn.com.heaton.blelibrary.ble;

import android.util.Log;

/**
 * Stand-in for the BLE library BleManager was written against (a fork that no registry serves):
 * its log, to logcat.
 */
public class BleLog {
    /**
     * These log always here, whatever logBleEnable says; the library prints only when it is on.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
