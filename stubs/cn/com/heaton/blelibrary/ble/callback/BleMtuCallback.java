package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

/**
 * Stand-in for the BLE library BleManager was written against (a fork that no registry serves):
 * the result of an MTU request.
 */
public abstract class BleMtuCallback<T> {
    public void onMtuChanged(BleDevice device, int mtu, int status) {
    }
}
