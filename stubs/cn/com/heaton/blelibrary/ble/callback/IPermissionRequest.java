package cn.com.heaton.blelibrary.ble.callback;

import cn.com.heaton.blelibrary.ble.PermissionResult;

/**
 * Stand-in for the BLE library BleManager was written against (a fork that no registry serves):
 * the answer to a permission, Bluetooth or GPS request.
 */
public interface IPermissionRequest {
    void onResult(boolean isGranted, PermissionResult permissionResult);
}
