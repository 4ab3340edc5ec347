package cn.com.heaton.blelibrary.ble.model;

/**
 * Stand-in for the BLE library BleManager was written against (a fork that no registry serves):
 * a scanned peripheral with its signal strength.
 */
public class BleRssiDevice extends BleDevice {
    private int rssi;

    public BleRssiDevice(String address, String name) {
        super(address, name);
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }
}
