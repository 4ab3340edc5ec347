package cn.com.heaton.blelibrary.ble.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import com.garvabex.widget.permission.PermissionChecker;

import cn.com.heaton.blelibrary.ble.PermissionResult;
import cn.com.heaton.blelibrary.ble.callback.IPermissionRequest;

/**
 * Stand-in for the BLE library BleManager was written against (a fork that no registry serves):
 * the runtime permissions BLE needs on the running SDK, asked through the app's
 * PermissionChecker, and the GPS switch.
 */
public class PermissionUtils {
    public static final int PERMISSIONS_GRANTED = 0;
    public static final int PERMISSIONS_DENIED = 1;
    public static final int PERMISSIONS_ALWAYS_DENIED = 2;

    public static String[] getPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    public static boolean isPermissions(Activity activity, String[] permissions) {
        return PermissionChecker.hasPermissions(activity, permissions);
    }

    /**
     * PERMISSIONS_GRANTED, PERMISSIONS_DENIED, or PERMISSIONS_ALWAYS_DENIED when the user refused
     * for good.
     */
    public static int hasPermissions(Activity activity) {
        PermissionResult result = getPermissionResult(activity, getPermissions());
        return result == PermissionResult.PERMISSION_GRANTED ? PERMISSIONS_GRANTED
                : result == PermissionResult.PERMISSION_ALWAYS_DENIED ? PERMISSIONS_ALWAYS_DENIED : PERMISSIONS_DENIED;
    }

    public static PermissionResult getPermissionResult(Activity activity, String[] permissions) {
        if (isPermissions(activity, permissions)) {
            return PermissionResult.PERMISSION_GRANTED;
        }
        boolean asked = PreferenceUtils.getInstance(activity).getBoolean(PreferenceUtils.KEY_REQUEST_PERMISSION);
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                    && asked && !activity.shouldShowRequestPermissionRationale(permission)) {
                return PermissionResult.PERMISSION_ALWAYS_DENIED;
            }
        }
        return PermissionResult.PERMISSION_DENIED;
    }

    public static void requestPermissions(Activity activity, IPermissionRequest request) {
        if (isPermissions(activity, getPermissions())) {
            request.onResult(true, PermissionResult.PERMISSION_GRANTED);
            return;
        }
        realRequestPermission(activity, request);
    }

    public static void realRequestPermission(Activity activity, IPermissionRequest request) {
        new PermissionChecker(activity).request((isAllow, granted, denied) -> {
            if (request == null) {
                return;
            }
            boolean forGood = false;
            for (String permission : denied) {
                forGood |= !activity.shouldShowRequestPermissionRationale(permission);
            }
            request.onResult(isAllow, isAllow ? PermissionResult.PERMISSION_GRANTED
                    : forGood ? PermissionResult.PERMISSION_ALWAYS_DENIED : PermissionResult.PERMISSION_DENIED);
        }, getPermissions());
    }

    public static boolean isGpsOpen(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
