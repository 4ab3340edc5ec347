package cn.com.heaton.blelibrary.ble.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the BLE library BleManager was written against (a fork that no registry serves):
 * its settings, in the app's SharedPreferences.
 */
public class PreferenceUtils {
    public static final String KEY_REQUEST_PERMISSION = "ble_request_permission_always_denied";
    private final SharedPreferences preferences;

    private PreferenceUtils(Context context) {
        preferences = context.getSharedPreferences("ble_preferences", Context.MODE_PRIVATE);
    }

    public static PreferenceUtils getInstance(Context context) {
        return new PreferenceUtils(context);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }
}
