package cn.com.heaton.blelibrary.ble.model;

/**
 * Stand-in for the BLE library BleManager was written against (a fork that no registry serves):
 * makes the device objects that scans report.
 */
public abstract class BleFactory<T extends BleDevice> {
    @SuppressWarnings("unchecked")
    public T create(String address, String name) {
        return (T) new BleDevice(address, name);
    }
}
