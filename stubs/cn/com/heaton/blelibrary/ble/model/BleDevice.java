package cn.com.heaton.blelibrary.ble.model;

/**
 * Stand-in for the BLE library BleManager was written against (a fork that no registry serves):
 * a peripheral, its connection state, and the GATT status it last reported.
 */
public class BleDevice {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    private final String address;
    private final String name;
    private int connectionState = DISCONNECTED;
    public int status;

    public BleDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getBleName() {
        return name;
    }

    public String getBleAddress() {
        return address;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isConnected() {
        return connectionState == CONNECTED;
    }

    public boolean isConnecting() {
        return connectionState == CONNECTING;
    }

    public boolean isDisconnected() {
        return connectionState == DISCONNECTED;
    }
}
