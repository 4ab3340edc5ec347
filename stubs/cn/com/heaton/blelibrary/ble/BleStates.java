package cn.com.heaton.blelibrary.ble;

/**
 * Stand-in for the BLE library BleManager was written against (a fork that no registry serves):
 * its error codes and their descriptions.
 */
public class BleStates {
    public static final int NOT_SUPPORT_BLE = 2005;
    public static final int BLUETOOTH_NOT_ENABLED = 2006;
    public static final int DEVICE_NULL = 2007;
    public static final int CONNECT_FAILED = 2031;
    public static final int CONNECT_TIMEOUT = 2032;
    public static final int NOT_CONNECTED = 2033;
    public static final int NOT_FOUND_CHARACTERISTIC = 2040;
    public static final int GATT_OPERATION_FAILED = 2041;

    public static String getErrorDescription(int code) {
        switch (code) {
            case NOT_SUPPORT_BLE:
                return "BLE is not supported";
            case BLUETOOTH_NOT_ENABLED:
                return "Bluetooth is off";
            case DEVICE_NULL:
                return "unknown device";
            case CONNECT_FAILED:
                return "connection failed";
            case CONNECT_TIMEOUT:
                return "connection timed out";
            case NOT_CONNECTED:
                return "device not connected";
            case NOT_FOUND_CHARACTERISTIC:
                return "service or characteristic not found";
            case GATT_OPERATION_FAILED:
                return "GATT operation could not be started";
            default:
                return "error " + code;
        }
    }
}
