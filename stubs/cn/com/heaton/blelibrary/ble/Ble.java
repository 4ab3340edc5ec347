package cn.com.heaton.blelibrary.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleMtuCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.BleFactory;

/**
 * Stand-in for the BLE library BleManager was written against (a fork that no registry serves):
 * scans with BluetoothLeScanner, connects with BluetoothGatt, discovers services, sets the MTU,
 * and reads, writes and subscribes to characteristics by UUID. Results come on the main thread.
 */
@SuppressWarnings({"MissingPermission", "unchecked"})
public class Ble<T extends BleDevice> {
    private static final Ble<BleDevice> instance = new Ble<>();
    private static final Options options = new Options();
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Object locker = new Object();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private Context context;
    private ScanCallback systemScan;
    private BleScanCallback<T> scanCallback;
    private final Runnable scanTimeout = this::stopScan;

    public interface InitCallback {
        void success();

        void failed(int failedCode);
    }

    /** A connected (or connecting) device with the callbacks of its pending operations. */
    private class Connection extends BluetoothGattCallback {
        final T device;
        final BleConnectCallback<T> connectCallback;
        BluetoothGatt gatt;
        BleMtuCallback<T> mtuCallback;
        BleWriteCallback<T> writeCallback;
        BleReadCallback<T> readCallback;
        BleNotifyCallback<T> descriptorCallback;
        final Map<UUID, BleNotifyCallback<T>> notifyCallbacks = new HashMap<>();
        final Runnable timeout = () -> failed(BleStates.CONNECT_TIMEOUT);

        Connection(T device, BleConnectCallback<T> connectCallback) {
            this.device = device;
            this.connectCallback = connectCallback;
        }

        /** Forgets the connection and closes its GATT client. */
        void close() {
            handler.removeCallbacks(timeout);
            if (gatt != null) {
                gatt.close();
            }
            connections.remove(device.getBleAddress());
            device.setConnectionState(BleDevice.DISCONNECTED);
        }

        void failed(int code) {
            close();
            connectCallback.onConnectFailed(device, code);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> {
                device.status = status;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    device.setConnectionState(BleDevice.CONNECTED);
                    connectCallback.onConnectionChanged(device);
                    gatt.discoverServices();
                } else if (device.isConnecting()) {
                    failed(BleStates.CONNECT_FAILED);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    close();
                    connectCallback.onConnectionChanged(device);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> {
                handler.removeCallbacks(timeout);
                connectCallback.onServicesDiscovered(device, gatt);
                connectCallback.onReady(device);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            handler.post(() -> {
                if (mtuCallback != null) {
                    mtuCallback.onMtuChanged(device, mtu, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                if (writeCallback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeCallback.onWriteSuccess(device, characteristic);
                } else {
                    writeCallback.onWriteFailed(device, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> {
                if (readCallback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    characteristic.setValue(value);
                    readCallback.onReadSuccess(device, characteristic);
                } else {
                    readCallback.onReadFailed(device, status);
                }
            });
        }

        /** A subscription is on (or off) once its notification descriptor is written. */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                if (descriptorCallback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    descriptorCallback.onNotifySuccess(device);
                } else {
                    descriptorCallback.onNotifyFailed(device, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            handler.post(() -> {
                BleNotifyCallback<T> callback = notifyCallbacks.get(characteristic.getUuid());
                if (callback != null) {
                    characteristic.setValue(value);
                    callback.onChanged(device, characteristic);
                }
            });
        }
    }

    public static <T extends BleDevice> Ble<T> getInstance() {
        return (Ble<T>) instance;
    }

    public static Options options() {
        return options;
    }

    void init(Context context, InitCallback callback) {
        this.context = context.getApplicationContext();
        if (adapter() == null) {
            callback.failed(BleStates.NOT_SUPPORT_BLE);
        } else {
            callback.success();
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public Object getLocker() {
        return locker;
    }

    /** 0 when Bluetooth is on, 1 when off, 2 when the device has none. */
    public int getBluetoothStatus(Activity activity) {
        BluetoothAdapter adapter = adapter();
        return adapter == null ? 2 : adapter.isEnabled() ? 0 : 1;
    }

    public void turnOnBlueTooth(Activity activity) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
    }

    @SuppressWarnings("deprecation")
    public boolean turnOffBlueTooth() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.disable();
    }

    public void startScan(BleScanCallback<T> callback) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) {
            callback.onScanFailed(adapter == null ? BleStates.NOT_SUPPORT_BLE : BleStates.BLUETOOTH_NOT_ENABLED);
            return;
        }
        stopScan();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        scanCallback = callback;
        systemScan = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                // Every scan result is reported here, whatever ignoreRepeat says; the library
                // skips devices already found in the scan when ignoreRepeat is on.
                T bleDevice = ((BleFactory<T>) options.factory).create(device.getAddress(), device.getName());
                callback.onLeScan(bleDevice, result.getRssi(), result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }

            @Override
            public void onScanFailed(int errorCode) {
                systemScan = null;
                handler.removeCallbacks(scanTimeout);
                callback.onScanFailed(errorCode);
            }
        };
        scanner.startScan(systemScan);
        callback.onStart();
        handler.postDelayed(scanTimeout, options.scanPeriod);
    }

    public void stopScan() {
        handler.removeCallbacks(scanTimeout);
        if (systemScan != null) {
            adapter().getBluetoothLeScanner().stopScan(systemScan);
            systemScan = null;
            scanCallback.onStop();
        }
    }

    public void connect(T device, BleConnectCallback<T> callback) {
        BluetoothAdapter adapter = adapter();
        if (device == null || adapter == null || connections.containsKey(device.getBleAddress())) {
            BleLog.e(options.logTAG, "connect: " + BleStates.getErrorDescription(BleStates.DEVICE_NULL));
            return;
        }
        Connection connection = new Connection(device, callback);
        connections.put(device.getBleAddress(), connection);
        device.status = BluetoothGatt.GATT_SUCCESS;
        device.setConnectionState(BleDevice.CONNECTING);
        callback.onConnectionChanged(device);
        connection.gatt = adapter.getRemoteDevice(device.getBleAddress()).connectGatt(context, options.autoConnect, connection);
        handler.postDelayed(connection.timeout, options.connectTimeout + options.discoverServiceTimeout);
    }

    public void cancelConnecting(T device) {
        Connection connection = device == null ? null : connections.get(device.getBleAddress());
        if (connection != null) {
            connection.close();
            connection.connectCallback.onConnectCancel(device);
        }
    }

    /** Closes every connection, without reporting it: their callbacks hear no more. */
    public void disconnectAll() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.close();
        }
    }

    public void disconnect(T device) {
        Connection connection = device == null ? null : connections.get(device.getBleAddress());
        if (connection != null && connection.gatt != null) {
            connection.gatt.disconnect();
        }
    }

    public boolean setMTU(String address, int mtu, BleMtuCallback<T> callback) {
        Connection connection = connections.get(address);
        if (connection == null || !connection.device.isConnected()) {
            return false;
        }
        connection.mtuCallback = callback;
        return connection.gatt.requestMtu(mtu);
    }

    private BluetoothGattCharacteristic characteristic(Connection connection, UUID service, UUID characteristic) {
        BluetoothGattService gattService = service == null || characteristic == null ? null : connection.gatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    private Connection connected(T device) {
        Connection connection = device == null ? null : connections.get(device.getBleAddress());
        return connection != null && connection.device.isConnected() ? connection : null;
    }

    /** 0 when the write was issued, or why it was not. */
    @SuppressWarnings("deprecation")
    public int writeByUuid(T device, byte[] data, UUID service, UUID characteristic, BleWriteCallback<T> callback, boolean withResponse) {
        Connection connection = connected(device);
        if (connection == null) {
            return BleStates.NOT_CONNECTED;
        }
        BluetoothGattCharacteristic target = characteristic(connection, service, characteristic);
        if (target == null) {
            return BleStates.NOT_FOUND_CHARACTERISTIC;
        }
        connection.writeCallback = callback;
        target.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        target.setValue(data);
        return connection.gatt.writeCharacteristic(target) ? 0 : BleStates.GATT_OPERATION_FAILED;
    }

    public boolean readByUuid(T device, UUID service, UUID characteristic, BleReadCallback<T> callback) {
        Connection connection = connected(device);
        BluetoothGattCharacteristic target = connection == null ? null : characteristic(connection, service, characteristic);
        if (target == null) {
            return false;
        }
        connection.readCallback = callback;
        return connection.gatt.readCharacteristic(target);
    }

    /**
     * Turns the characteristic's notifications on or off through its notification descriptor;
     * false when that could not start, as for a characteristic without one.
     */
    @SuppressWarnings("deprecation")
    public boolean enableNotifyByUuid(T device, boolean enable, UUID service, UUID characteristic, BleNotifyCallback<T> callback) {
        Connection connection = connected(device);
        BluetoothGattCharacteristic target = connection == null ? null : characteristic(connection, service, characteristic);
        BluetoothGattDescriptor descriptor = target == null ? null : target.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(target, enable)) {
            return false;
        }
        if (enable) {
            connection.notifyCallbacks.put(characteristic, callback);
        } else {
            connection.notifyCallbacks.remove(characteristic);
        }
        connection.descriptorCallback = callback;
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return connection.gatt.writeDescriptor(descriptor);
    }
}
