package cn.com.heaton.blelibrary.ble.callback;

/**
 * Stand-in for the BLE library BleManager was written against (a fork that no registry serves):
 * a Java listener for the messages sent to Unity.
 */
public interface BleMessageCallback {
    void sendMessage(String gameObject, String method, String message);
}
