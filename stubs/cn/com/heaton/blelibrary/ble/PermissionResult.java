package cn.com.heaton.blelibrary.ble;

/**
 * Stand-in for the BLE library BleManager was written against (a fork that no registry serves):
 * how a permission request ended.
 */
public enum PermissionResult {
    PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_ALWAYS_DENIED
}
