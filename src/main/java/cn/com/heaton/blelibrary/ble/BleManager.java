/*
 * Bridges a BLE library to a Unity app. Unity-side calls start scans, connect, read, write and
 * subscribe using an address plus service and characteristic UUID strings. The library's callbacks
 * are turned into JSON messages of the form "function~json" and sent to the BLEReceiver object's
 * OnReceiveMessage handler. The singleton's deviceMap is the shared state: the scan callback fills
 * it, and every per-device call except requestMtu looks the device up there, so a device must be
 * scanned or added first. init must run before anything else, because it sets the activity,
 * configures the library and registers the lifecycle hook that delivers the deferred
 * open-Bluetooth and open-GPS results.
 */
package cn.com.heaton.blelibrary.ble;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleMessageCallback;
import cn.com.heaton.blelibrary.ble.callback.BleMtuCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.callback.IPermissionRequest;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.BleFactory;
import cn.com.heaton.blelibrary.ble.model.BleRssiDevice;
import cn.com.heaton.blelibrary.ble.utils.PermissionUtils;
import cn.com.heaton.blelibrary.ble.utils.PreferenceUtils;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BleManager {

    /**
     * Shared library singleton that every scan, connect and I/O call goes through; onLeScan holds
     * its getLocker() lock while it reads and writes deviceMap.
     */
    private final Ble<BleRssiDevice> ble = Ble.getInstance();

    /**
     * Keyed by getBleAddress(). The String "uuid" parameters of connect, disconnect, write, read
     * and notify are looked up here, so an address that is not present passes a null device to the
     * library.
     */
    private Map<String, BleRssiDevice> deviceMap = new HashMap<>();
    private Map<String, BluetoothGatt> deviceGattMap = new HashMap<>();
    private Activity activity;
    private IPermissionRequest bleOpenCallback;//开蓝牙
    private IPermissionRequest GPSOpenCallback;//定位
    private IPermissionRequest permissionCallback;//权限
    /**
     * Applied in onServicesDiscovered on every connection that uses connectCallback, right after
     * services are found.
     */
    private int _connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
    private int _scanMode = ScanSettings.SCAN_MODE_BALANCED;
    private boolean _noManufacturerData = false;
    private int _recordType = 0xFF;

    private Map<String,BleRssiDevice> map = new HashMap<>();

    /**
     * Registers a device under an address without scanning, so that connect can find it. It
     * replaces any earlier entry for that address. onLeScan then treats the address as already
     * seen and does not report it to Unity, unless startScan has dropped it as disconnected.
     */
    public void addDevice(String address, BleRssiDevice device) {
        if (deviceMap == null){
            deviceMap = new HashMap<>();
        }
        deviceMap.put(address, device);
    }
    /**
     * Optional second scan listener, set only by the two-argument startScan. The one-argument
     * startScan does not clear it, so an earlier listener keeps receiving start, stop, failure and
     * new-device events.
     */
    BleScanCallback<BleRssiDevice> callerScanCallback;

    /**
     * The standard Client Characteristic Configuration descriptor UUID, the same value getUUID
     * builds from the short form "2902".
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static so the static UnitySend methods can reach it. When it is set by init(Activity, ...),
     * every message goes to it first and then to UnityPlayer.
     */
    private static BleMessageCallback bleMessageCallback;
    public Activity getActivity(){
        return activity;
    }
    private BleManager() {
    }

    /**
     * Holder idiom: INSTANCE is created once, when SingletonHolder is first loaded by getInstance,
     * which relies on the JVM's one-time class initialization.
     */
    private static class SingletonHolder {
        private static final BleManager INSTANCE = new BleManager();
    }

    public static BleManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Both timeouts are given in seconds and converted to milliseconds; for example, 10 gives
     * 10000 ms for the connect timeout, the discovery timeout and the scan period alike. Without
     * an activity it falls back to UnityPlayer.currentActivity, which must be non-null here. The
     * success and failure of initialization are only logged, never sent to Unity.
     */
    public void init(int connTimeoutInSeconds, int scanTimeoutInSeconds) {
        if (activity == null) {
            activity = UnityPlayer.currentActivity;
        }

        // IgnoreRepeat is false, so the library keeps delivering repeat advertisements and
        // onLeScan's deviceMap check does the de-duplication. The factory makes the library build
        // BleRssiDevice objects, which is the type every callback in this class expects.
        Ble.options()
                .setLogBleEnable(true)//设置是否输出打印蓝牙日志
                .setThrowBleException(true)//设置是否抛出蓝牙异常
                .setLogTAG("AndroidBLE")//设置全局蓝牙操作日志TAG
                .setLogLevel(5)
                .setAutoConnect(false)//设置是否自动连接
                .setIgnoreRepeat(false)//设置是否过滤扫描到的设备(已经扫描到的不会再次扫描)
                .setConnectFailedRetryCount(0)
                .setConnectTimeout(connTimeoutInSeconds * 1000L)//设置连接超时时长
                .setDiscoverServiceTimeout(connTimeoutInSeconds * 1000L)
                .setScanPeriod(scanTimeoutInSeconds * 1000L)//设置扫描时长
                .setMaxConnectNum(7)//设置最大连接数
                .setFactory(new BleFactory<BleRssiDevice>() {//实现自定义蓝牙设备的工厂类
                    @Override
                    public BleRssiDevice create(String address, String name) {
                        return new BleRssiDevice(address, name);
                    }
                })
                .create(activity.getApplicationContext(), new Ble.InitCallback() {
                    @Override
                    public void success() {

                        BleLog.i(TAG, "初始化成功");
                    }

                    @Override
                    public void failed(int failedCode) {
                        BleLog.e(TAG, "初始化失败, errorCode：" + failedCode + ", " + BleStates.getErrorDescription(failedCode));
                    }
                });
        // Needed for openBluetooth/openGPS: their results are only checked when the activity
        // resumes after the system screen closes.
        // Dropped first, so a second init does not register it twice.
        activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * Uses 10 seconds for both the connection and scan timeouts.
     */
    public void init() {
        init(10, 10);
    }

    /**
     * Stores the callback and activity before delegating, so the passed activity is used instead
     * of UnityPlayer.currentActivity.
     */
    public void init(Activity activity, BleMessageCallback messageCallback){
        BleManager.bleMessageCallback = messageCallback;
        this.activity = activity;
        init(10, 10);
    }

    private static final String TAG = "BleManager";
    /**
     * Every scan goes through the shared scanCallback, which reports each named device to Unity
     * once per scan as a discoveredDevice message.
     */
    public void startScan(String uuids) {
        BleLog.i(TAG, "蓝牙扫描=>: 扫描调用");
        // Clearing the map makes every device be reported again in each new scan. Connected and
        // connecting devices stay, so later calls still find them.
        deviceMap.values().removeIf(BleDevice::isDisconnected);
        ble.startScan(scanCallback);
    }

    /**
     * Same as the one-argument form, but it also installs callback as the forwarding listener for
     * this scan and later ones.
     */
    public void startScan(String uuids, BleScanCallback<BleRssiDevice> callback) {
        this.callerScanCallback = callback;
        BleLog.i(TAG,"startScan: serviceUUIDsString:"+uuids);
        deviceMap.values().removeIf(BleDevice::isDisconnected);
        ble.startScan(scanCallback);
    }

    /**
     * Sends an empty JSON object before stopping. onScanFailed sends the same function name with
     * an "error" object, so Unity tells a plain stop from a failure by whether "error" is present.
     */
    public void stopScan() {
        UnitySend("discoveredDeviceResult","{}");
        ble.stopScan();
    }

    private final BleScanCallback<BleRssiDevice> scanCallback = new BleScanCallback<BleRssiDevice>() {

        @Override
        public void onLeScan(BleRssiDevice device, int rssi, byte[] scanRecord) {
            // Null devices and devices without a name are dropped. They never enter deviceMap, so
            // they cannot be connected by address unless addDevice is used.
            if(device == null)
                return;

            if(TextUtils.isEmpty(device.getBleName()))
                return;

            synchronized (ble.getLocker()) {
                device.setRssi(rssi);
                // Only the first sighting of an address is reported. For example, a device that
                // advertises three times during one scan yields one discoveredDevice message
                // {"name":...,"address":...} and one forwarded onLeScan.
                if (!deviceMap.containsKey(device.getBleAddress())) {
                    deviceMap.put(device.getBleAddress(), device);
                    Map<String, Object> map = new HashMap<>();
                    map.put("name", device.getBleName());
                    map.put("address", device.getBleAddress());
                    BleLog.i(TAG, "蓝牙扫描:" + device);
                    UnitySend("discoveredDevice", map);
                    if (callerScanCallback != null) {
                        callerScanCallback.onLeScan(device, rssi, scanRecord);
                    }
                } else {
                    BleRssiDevice bleDevice = map.get(device.getBleAddress());
                    if (!device.equals(bleDevice)) {

                    }
                }
            }
        }

        // Each scan lifecycle event is forwarded to callerScanCallback, when one is set, before it
        // is logged.
        @Override
        public void onStart() {
            super.onStart();
            if (callerScanCallback != null) {
                callerScanCallback.onStart();
            }
            BleLog.i(TAG, "蓝牙扫描=>: 扫描开始");
        }

        @Override
        public void onStop() {
            super.onStop();
            if (callerScanCallback != null) {
                callerScanCallback.onStop();
            }
            BleLog.i(TAG, "蓝牙扫描=>停止扫描");
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            if (callerScanCallback != null) {
                callerScanCallback.onScanFailed(errorCode);
            }
            // Payload sent to Unity: {"error":{"code":N,"message":description}}.
            Map<String, Object> map = new HashMap<>();
            map.put("error", new HashMap<String, Object>() {{
                put("code", errorCode);
                put("message", BleStates.getErrorDescription(errorCode));
            }});

            BleLog.e(TAG, "蓝牙扫描=>: 扫描失败,错误码:" + errorCode+",错误信息:"+BleStates.getErrorDescription(errorCode));
            UnitySend("discoveredDeviceResult", map);
        }
    };

    /**
     * Uses the internal connectCallback, which produces every connection message Unity receives.
     * uuid is the deviceMap address key.
     */
    public void connect(String uuid) {
        BleRssiDevice device = deviceMap.get(uuid);
        ble.connect(device, connectCallback);
    }

    /**
     * With a caller callback, connectCallback is not attached, so this class sends no
     * onConnectionChanged or onConnectResult messages for the connection. The caller's callback
     * receives all events.
     */
    public void connect(String uuid, BleConnectCallback<BleRssiDevice> callback) {
        BleRssiDevice device = deviceMap.get(uuid);
        BleLog.i(TAG, "蓝牙连接=>收到连接请求,uuid:" + uuid+",设备是否为空:"+ (device == null));
        ble.connect(device, callback);
    }

    /**
     * Unity learns of a successful connection only from onServicesDiscovered. The connected and
     * connecting states are only logged, and a disconnect is sent as onConnectionChanged.
     */
    private final BleConnectCallback<BleRssiDevice> connectCallback = new BleConnectCallback<BleRssiDevice>() {
        @Override
        public void onConnectionChanged(final BleRssiDevice device) {
            if (device.isConnected()) {
                BleLog.d(TAG, "蓝牙连接状态=>已连接");
                return;
            }
            if (device.isConnecting()) {
                BleLog.d(TAG, "蓝牙连接状态=>连接中");
                return;
            }
            if (device.isDisconnected()) {
                BleLog.d(TAG, "蓝牙连接状态=>断开连接");
                Map<String, Object> map = new HashMap<>();
                map.put("deviceUUID", device.getBleAddress());
                // status is 0 in every message sent here; the device's own status value goes into
                // error.code.
                map.put("status", 0);
                map.put("error", new HashMap<String, Object>() {{
                    put("code", device.status);
                }});

                UnitySend("onConnectionChanged", map);
            }
        }

        @Override
        public void onConnectFailed(BleRssiDevice device, int errorCode) {
            super.onConnectFailed(device, errorCode);
            BleLog.e(TAG, "蓝牙连接=>连接失败,错误码:" + errorCode+",错误原因:"+BleStates.getErrorDescription(errorCode));
            Map<String, Object> map = new HashMap<>();
            map.put("deviceUUID", device.getBleAddress());
            map.put("error", new HashMap<String, Object>() {{
                put("code", errorCode);
                put("sysCode", device.status);
                put("message", BleStates.getErrorDescription(errorCode));
            }});

            UnitySend("onConnectResult", map);
        }

        @Override
        public void onConnectCancel(BleRssiDevice device) {
            super.onConnectCancel(device);
            BleLog.d(TAG, "蓝牙连接=>连接取消,设备:" + device.getBleName());
        }

        @Override
        public void onServicesDiscovered(BleRssiDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);

            // The priority is requested before the services are read, using _connectionPriority
            // (HIGH unless changed).
            gatt.requestConnectionPriority(_connectionPriority);
            List<BluetoothGattService> list = gatt.getServices();
            try {
                BleLog.i(TAG, "蓝牙连接=>服务已发现, size:" + list.size());
                if (!list.isEmpty()) {
                    // One discoverCharacteristic message per service,
                    // {"serviceUuid":...,"characteristics":[...]}. The inner try lets the
                    // remaining services still be sent when one fails.
                    for (BluetoothGattService service : list) {
                        try {
                            JSONObject object = new JSONObject();
                            String serviceUuid = service.getUuid().toString();
                            JSONArray characteristics = new JSONArray();
                            object.put("serviceUuid", serviceUuid);
                            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                                characteristics.put(c.getUuid().toString());
                            }
                            object.put("characteristics", characteristics);
                            UnitySend("discoverCharacteristic", object.toString());

                        } catch (Exception e) {
                            BleLog.e(TAG, "onServicesDiscovered: " + e.getMessage());
                        }

                    }
                }

                // Sent after all discoverCharacteristic messages, so Unity already holds the full
                // service list when it sees onConnectResult. The success message carries only
                // deviceUUID and no "error" key.
                JSONObject object = new JSONObject();
                object.put("deviceUUID", device.getBleAddress());
                UnitySend("onConnectResult", object.toString());
            } catch (Exception e) {

            }
        }

        @Override
        public void onReady(BleRssiDevice device) {
            super.onReady(device);


        }
    };

    /**
     * false both when the device has no Bluetooth adapter and when the adapter is switched off.
     */
    public boolean isBluetoothOpen() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Three outcomes, all sent as requestPermissions with requestType 2. Status 0 replies at once
     * with granted. Status 1 registers a callback and asks the system to enable Bluetooth, and the
     * reply comes on the next activity resume. Any other status replies not granted with a reason.
     */
    public void openBluetooth() {
        BleLog.i(TAG, "权限请求=>请求打开蓝牙开关");
        Map<String, Object> map = new HashMap<>();
        int bluetoothStatus = Ble.getInstance().getBluetoothStatus(activity);
        if (bluetoothStatus == 0) {
            BleLog.i(TAG, "权限请求=>蓝牙已打开");
            map.put("isGranted", true);
            map.put("requestType", 2);
            map.put("reason", "");
            UnitySend("requestPermissions", map);
            return;
        } else if (bluetoothStatus == 1) {
            BleLog.i(TAG, "权限请求=>蓝牙未打开，执行请求");
            // Registered before turnOnBlueTooth, so the resume that follows the system dialog
            // finds the callback. The deferred message reuses map and carries no "reason" key.
            registerBlueOpenCallback(new IPermissionRequest() {
                @Override
                public void onResult(boolean requestPermission, PermissionResult permissionResult) {
                    map.put("isGranted", requestPermission);
                    map.put("requestType", 2);
                    UnitySend("requestPermissions", map);
                    BleLog.i(TAG, "权限请求=>蓝牙请求结果，isGranted:" + requestPermission);
                }
            });
            ble.turnOnBlueTooth(activity);
        } else {
            map.put("isGranted", false);
            map.put("requestType", 2);
            map.put("reason", "蓝牙不支持");
            UnitySend("requestPermissions", map);
            BleLog.i(TAG, "权限请求=>蓝牙不支持");
            return;
        }
    }

    /**
     * requestType 3. When location is off, it opens the system location settings (request code 0).
     * The activity result is not read; onActivityResumed re-checks isGpsOpen when the user
     * returns.
     */
    public void openGPS() {
        BleLog.i(TAG, "权限请求=>请求打开GPS开关");
        Map<String, Object> map = new HashMap<>();
        if (PermissionUtils.isGpsOpen(activity)) {
            map.put("isGranted", true);
            map.put("requestType", 3);
            map.put("reason", "");
            UnitySend("requestPermissions", map);
            BleLog.i(TAG, "权限请求=>GPS已打开");
            return;
        } else {
            BleLog.i("权限请求=>", "GPS未打开，执行请求");
            registerGPSOpenCallback(new IPermissionRequest() {
                @Override
                public void onResult(boolean isGranted, PermissionResult permissionResult) {
                    map.put("isGranted", isGranted);
                    map.put("requestType", 3);
                    UnitySend("requestPermissions", map);
                    BleLog.i(TAG, "权限请求=>GPS请求结果，isGranted:" + isGranted);
                }
            });
            Intent settingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(settingIntent, 0);
        }
    }

    /**
     * Sends no Unity message and skips the status check; request gets the adapter state on the
     * next resume.
     */
    public void openBluetooth(IPermissionRequest request) {
        registerBlueOpenCallback(request);
        ble.turnOnBlueTooth(activity);
    }

    public void turnOffBlueTooth() {
        ble.turnOffBlueTooth();
    }

    /**
     * Stores true under KEY_REQUEST_PERMISSION only when the user denied with
     * PERMISSION_ALWAYS_DENIED, and false in every other case, then reports the result with
     * requestType 1.
     */
    public void requestPermissions() {
        PermissionUtils.requestPermissions(activity, new IPermissionRequest() {
            @Override
            public void onResult(boolean isGranted, PermissionResult permissionResult) {
                if (!isGranted) {
                                PreferenceUtils.getInstance(activity).setBoolean(PreferenceUtils.KEY_REQUEST_PERMISSION,
                                permissionResult == PermissionResult.PERMISSION_ALWAYS_DENIED);
                } else {
                    PreferenceUtils.getInstance(activity).setBoolean(PreferenceUtils.KEY_REQUEST_PERMISSION, false);
                }

                Map<String, Object> map = new HashMap<>();
                map.put("isGranted", isGranted);
                map.put("requestType", 1);
                UnitySend("requestPermissions", map);
                BleLog.i(TAG, "权限请求=>隐私权限请求结果，isGranted:" + isGranted);
            }
        });
    }


    public int hasPermissions() {
        return PermissionUtils.hasPermissions(activity);
    }

    /**
     * JSONObject wraps nested maps as nested objects; for example, map {"error":{"code":5}}
     * becomes the string {"error":{"code":5}}. Any exception is swallowed, so a failed send just
     * drops the message.
     */
    public static void UnitySend(String functionName, Map<String, Object> params) {
        try {
            // 如果 Unity 发送消息的代码不可用，则忽略该错误
            UnitySend(functionName, new JSONObject(params).toString());
        } catch (Exception e){
        }
    }

    /**
     * The message is functionName, '~', then message, for example "onWriteResult~{...}". Both
     * sinks share one try, so if bleMessageCallback throws, the UnityPlayer send is skipped.
     */
    public static void UnitySend(String functionName, String message) {
        try {
            if (bleMessageCallback != null) {
                bleMessageCallback.sendMessage("BLEReceiver", "OnReceiveMessage", functionName + '~' + message);
            }
            UnityPlayer.UnitySendMessage("BLEReceiver", "OnReceiveMessage", functionName + '~' + message);
        } catch (Exception e){
        }
    }

    /**
     * The message is sent as given, with no prefix and no try, so exceptions reach the caller.
     * parseScanRecord passes text that already has the "Error~" form.
     */
    public static void UnitySend(String message) {
        if (bleMessageCallback != null) {
            bleMessageCallback.sendMessage("BLEReceiver", "OnReceiveMessage", message);
        }
        UnityPlayer.UnitySendMessage("BLEReceiver", "OnReceiveMessage", message);
    }
    /**
     * Separate OnReceiveLog channel with no function prefix; failures are swallowed.
     */
    public static void UnitySendLog(String message) {
        try {
            if (bleMessageCallback != null) {
                bleMessageCallback.sendMessage("BLEReceiver", "OnReceiveLog", message);
            }
            UnityPlayer.UnitySendMessage("BLEReceiver", "OnReceiveLog", message);
        } catch (Exception e) {
        }
    }

    /**
     * uuid is passed straight to the library instead of being looked up in deviceMap. The reported
     * mtu is the value from the callback, not the requested one. For example, a request for 247
     * that succeeds sends {"success":true,"mtu":247}, and any failure sends mtu 0.
     */
    public void requestMtu(String uuid, int mtu) {
        BleLog.i(TAG, "蓝牙连接=>请求MTU,设备:" + uuid+",MTU:" + mtu);
        ble.setMTU(uuid, mtu, new BleMtuCallback<BleRssiDevice>() {
            @Override
            public void onMtuChanged(BleDevice device, int mtu, int status) {
                super.onMtuChanged(device, mtu, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BleLog.i(TAG, "蓝牙连接=>MTU设置成功: " + mtu+ "status: "+ status);
                }else
                    {
                    BleLog.e(TAG, "蓝牙连接=>MTU设置失败: " + mtu+ "status: "+ status);
                }
                Map<String, Object> map = new HashMap<>();
                map.put("success", status == BluetoothGatt.GATT_SUCCESS);
                map.put("mtu", status == BluetoothGatt.GATT_SUCCESS ? mtu : 0);
                UnitySend("onMTUResult", map);
            }

        });
    }

    /**
     * No Unity message is sent here; Unity hears of the disconnect only through the connection's
     * callback.
     */
    public void disconnect(String uuid) {
        final BleRssiDevice bleRssiDevice = deviceMap.get(uuid);
        BleLog.i(TAG, "准备断开连接的设备: " + uuid + " ，设备是否为空: " + (deviceMap.get(uuid) == null));
        ble.disconnect(deviceMap.get(uuid));
        // 检查设备是否有效并提供连接状态
        if (bleRssiDevice != null) {
            if (bleRssiDevice.isConnecting()) {
                // 取消正在进行的连接
                ble.cancelConnecting(bleRssiDevice);
            } else if (bleRssiDevice.isConnected()) {
                // 断开当前连接
                ble.disconnect(bleRssiDevice);
            }
        }
    }

    /**
     * Defaults to a write with response.
     */
    public void writeCharacteristic(String uuid, String serviceUuid, String characteristicUuid, byte[] data) {
        writeCharacteristic(uuid, serviceUuid, characteristicUuid, data, true);
    }

    /**
     * A success sends onWriteResult with the characteristic's full UUID. A failure sends success
     * false, error.code and an empty characteristic string.
     */
    public void writeCharacteristic(String uuid, String serviceUuid, String characteristicUuid, byte[] data, boolean withResponse) {
        BleLog.i(TAG, "数据写入=>开始写入, withResponse" + withResponse + ", address:" + uuid);
        BleWriteCallback<BleDevice> bleWriteCallback = new BleWriteCallback<BleDevice>() {
            @Override
            public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
                String deviceUuid = "";
                if (device != null) {
                    deviceUuid = device.getBleAddress();
                }
                BleLog.i(TAG, "数据写入=>onWriteSuccess: " + deviceUuid);
                Map<String, Object> map = new HashMap<>();
                map.put("success", true);
                map.put("deviceUUID", deviceUuid);
                map.put("characteristic", characteristic.getUuid().toString());
                UnitySend("onWriteResult", map);
            }

            @Override
            public void onWriteFailed(BleDevice device, int failedCode) {
                super.onWriteFailed(device, failedCode);
                String deviceUuid = "";
                if (device != null) {
                    deviceUuid = device.getBleAddress();
                }
                BleLog.e(TAG, "数据写入=>onWriteFailed: " + failedCode);

                Map<String, Object> map = new HashMap<>();
                map.put("success", false);
                map.put("deviceUUID", deviceUuid);
                map.put("error", new HashMap<String, Object>() {{
                    put("code", failedCode);
                }});
                map.put("characteristic", "");
                UnitySend("onWriteResult", map);
            }
        };
        // Service and characteristic strings go through getUUID. A non-zero return code is routed
        // through onWriteFailed, so Unity receives it in the same onWriteResult shape.
        int errorCode = Ble.getInstance().writeByUuid(deviceMap.get(uuid), data, getUUID(serviceUuid), getUUID(characteristicUuid), bleWriteCallback, withResponse);
        if (errorCode != 0) {
            bleWriteCallback.onWriteFailed(deviceMap.get(uuid), errorCode);
        }
    }

    /**
     * Returns readByUuid's result. When that is false, it also reports failure code 5002 through
     * onReadFailed, so Unity gets an onReadResult either way.
     */
    public boolean readCharacteristic(String uuid, String serviceUuid, String characteristicUuid) {

        BleReadCallback<BleDevice> bleReadCallback = new BleReadCallback<BleDevice>() {
            @Override
            public void onReadSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
                String deviceUuid = "";
                if (device != null) {
                    deviceUuid = device.getBleAddress();
                }
                Map<String, Object> map = new HashMap<>();
                map.put("success", true);
                map.put("deviceUUID", deviceUuid);
                map.put("characteristic", characteristic.getUuid().toString());
                // Base64.DEFAULT inserts line breaks, including a trailing newline, unlike the
                // NO_WRAP used in decodeServiceData.
                map.put("data", Base64.encodeToString(characteristic.getValue(), Base64.DEFAULT));

                UnitySend("onReadResult", map);
                BleLog.i(TAG, "数据读取=>成功: " + new String(characteristic.getValue()));
            }

            @Override
            public void onReadFailed(BleDevice device, int failedCode) {
                String deviceUuid = "";
                if (device != null) {
                    deviceUuid = device.getBleAddress();
                }

                Map<String, Object> map = new HashMap<>();
                map.put("success", false);
                map.put("deviceUUID", deviceUuid);
                map.put("error", new HashMap<String, Object>() {{
                    put("code", failedCode);
                }});
                map.put("characteristic", "");

                UnitySend("onReadResult", map);
                BleLog.i(TAG, "数据读取=>失败: " + failedCode);
            }
        };
        boolean success = Ble.getInstance().readByUuid(deviceMap.get(uuid), getUUID(serviceUuid), getUUID(characteristicUuid), bleReadCallback);

        if (!success) {
            bleReadCallback.onReadFailed(deviceMap.get(uuid), 5002);
        }
        return success;
    }

    public void subscribeCharacteristic(String uuid, String serviceUuid, String characteristicUuid) {
        notifyEnable(uuid, serviceUuid, characteristicUuid, true);
    }

    public void unsubscribeCharacteristic(String uuid, String serviceUuid, String characteristicUuid) {
        notifyEnable(uuid, serviceUuid, characteristicUuid, false);
    }

    /**
     * enable is captured by the callback. When subscribing is turned off, the callbacks only log
     * and send nothing to Unity. A false result from enableNotifyByUuid is reported as code 1003
     * through onNotifyFailed.
     */
    private void notifyEnable(String uuid, String serviceUuid, String characteristicUuid, final boolean enable) {
        BleLog.i(TAG, "蓝牙订阅=>订阅调用,设备:" + uuid+",服务:" + serviceUuid+",特征:" + characteristicUuid+",订阅状态:" + enable);
        BleNotifyCallback<BleRssiDevice> bleNotifyCallback = new BleNotifyCallback<BleRssiDevice>() {
            @Override
            public void onChanged(BleRssiDevice device, BluetoothGattCharacteristic characteristic) {
                if (!enable) return;
                try {
                    // Each notification becomes onDataChanged {"data":base64,"characteristic":full
                    // UUID}, with no device address.
                    String data = Base64.encodeToString(characteristic.getValue(), Base64.DEFAULT);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("data", data);
                    jsonObject.put("characteristic", characteristic.getUuid().toString());
                    UnitySend("onDataChanged", jsonObject.toString());
                } catch (Exception e) {

                }
            }

            @Override
            public void onNotifySuccess(BleRssiDevice device) {
                BleLog.i(TAG, "蓝牙订阅=>订阅成功,设备:" + device.getBleAddress()+",服务:" + serviceUuid +",特征:" + characteristicUuid);
                if (!enable) return;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("success", true);
                    // Echoes the caller's string as given, so "2A19" stays "2A19" here, while
                    // onDataChanged reports the 36-character lowercase form from the
                    // characteristic.
                    jsonObject.put("characteristic", characteristicUuid);
                    UnitySend("onSubscribeResult", jsonObject.toString());
                } catch (Exception e) {

                }
            }

            @Override
            public void onNotifyFailed(BleRssiDevice device, int failedCode) {
                // device is null for an address that is not in deviceMap, so the address is logged.
                BleLog.e(TAG, "蓝牙订阅=>订阅失败,设备:" + uuid+",服务:" + serviceUuid+",特征:" + characteristicUuid+",错误码:" + failedCode);
                if (!enable) return;
                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject jsonObjectError = new JSONObject();
                    jsonObject.put("success", false);
                    jsonObjectError.put("code", failedCode);
                    jsonObject.put("error", jsonObjectError);
                    jsonObject.put("characteristic", characteristicUuid);
                    UnitySend("onSubscribeResult", jsonObject.toString());
                } catch (Exception e) {

                }
            }
        };
        boolean success = ble.enableNotifyByUuid(deviceMap.get(uuid), enable, getUUID(serviceUuid), getUUID(characteristicUuid), bleNotifyCallback);
        if (!success) {
            bleNotifyCallback.onNotifyFailed(deviceMap.get(uuid), 1003);
        }
    }

    /**
     * Opens this app's system details page with request code 123. Nothing checks the result, and
     * exceptions are swallowed.
     */
    public void openAppSettings() {
        try{
            Uri packageUri = Uri.fromParts("package", activity.getPackageName(), null);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
            activity.startActivityForResult(intent, 123);
        } catch (Exception e){

        }

    }



    /**
     * One advertising data structure. Length is the length byte as read, which counts the type
     * byte plus the data; Type is read unsigned; Data holds the Length - 1 bytes after the type.
     */
    public class AdRecord {
        public int Length;
        public int Type;
        public byte[] Data;

        public AdRecord(int length, int type, byte[] data) {
            Length = length;
            Type = type;
            Data = data;
        }

        /**
         * Decodes Data as UTF-8. Java always provides UTF-8, so the empty-string fallback path is
         * not expected to run.
         */
        public String decodeRecord() {
            String text = "";
            try {
                text = new String(Data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return text;
        }

        /**
         * Data needs at least two bytes. The first two bytes are printed in reverse order as hex;
         * for example, Data {0x0F,0x18,0x64} gives "180F|ZA==", where ZA== is the Base64 of the
         * remaining byte 0x64.
         */
        public String decodeServiceData() {
            String serviceUuid = String.format("%02X", Data[1]) + String.format("%02X", Data[0]);
            String serviceDataString = serviceUuid + "|";
            byte[] resultByte = new byte[Data.length - 2];
            for (int i = 2; i < Data.length; i++) {
                resultByte[i - 2] = Data[i];
            }
            return serviceDataString + Base64.encodeToString(resultByte, Base64.NO_WRAP);
        }
    }

    /**
     * parseScanRecord appends to Records and returns that same list, so repeated calls on one
     * instance accumulate records that getRecord and getRecordList then search.
     */
    public class AdRecordList {
        List<AdRecord> Records = new ArrayList<>();

        /**
         * Walks [length][type][length-1 data bytes] blocks. For example, {02,01,06,00} yields one
         * record (length 2, type 1, data {06}), then stops at the zero length byte. Malformed
         * input sends an Error message to Unity and returns the records parsed so far.
         */
        public List<AdRecord> parseScanRecord(byte[] scanRecord) {
            int index = 0;
            while (index < scanRecord.length) {
                // Bytes are signed, so a length byte of 0x80 or more reads as negative here.
                int length = scanRecord[index++];
                //Zero value indicates that we are done with the record now
                if (length == 0) break;
                if (length < 0) {
                    BleManager.UnitySend("Error~Malformed scan record (index is -1)");
                    break;
                }
                if (index >= scanRecord.length) {
                    BleManager.UnitySend("Error~Malformed scan record (index out of range)");
                    break;
                }
                // Read unsigned, so manufacturer data (0xFF) is type 255.
                int type = scanRecord[index] & 0xFF;
                //if the type is zero, then we are past the significant section of the data,
                // and we are thus done
                if (type == 0) break;

                byte[] data;
                // The block's last byte is at index + length - 1. A length of 5 with only 3 bytes
                // left fails this check and ends parsing.
                if (index < scanRecord.length && index + length - 1 < scanRecord.length) {
                    data = Arrays.copyOfRange(scanRecord, index + 1, index + length);
                } else {
                    BleManager.UnitySend("Error~Malformed scan record (index out of range)");
                    break;
                }
                // index points at the type byte, so adding length lands exactly on the next length
                // byte.
                index += length;
                Records.add(new AdRecord(length, type, data));
            }

            return Records;
        }

        /**
         * Returns the first record of that type, or null.
         */
        public AdRecord getRecord(int type) {
            for (AdRecord record : Records) {
                if (record.Type == type) {
                    return record;
                }
            }
            return null;
        }

        /**
         * Returns null rather than an empty list when nothing matches, so callers must check for
         * null.
         */
        public List<AdRecord> getRecordList(int type) {
            List<AdRecord> records = new ArrayList<>();
            for (AdRecord record : Records) {
                if (record.Type == type) {
                    records.add(record);
                }
            }
            return records.size() > 0 ? records : null;
        }
    }

    /**
     * A 36-character string is parsed directly. Up to 8 characters are zero-padded into the
     * Bluetooth base UUID; for example, "2902" gives 00002902-0000-1000-8000-00805f9b34fb. Empty
     * input and every other length give null.
     */
    protected UUID getUUID(String string) {
        if (TextUtils.isEmpty(string))
            return null;

        if (string.length() == 36)
            return UUID.fromString(string);
        else if (string.length() <= 8)
            return UUID.fromString(
                    "00000000".substring(0, 8 - string.length()) + string + "-0000-1000-8000-00805f9b34fb");

        return null;
    }


    /**
     * Registered on the Application, so it runs for the resume of any of the app's activities;
     * only onActivityResumed does anything.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Each pending callback is called once with the current state and then cleared, so
            // later resumes do not report it again. The activity used here is the resumed one,
            // which shadows the field.
            if (bleOpenCallback != null) {
                boolean isBluetoothOpen = isBluetoothOpen();
                bleOpenCallback.onResult(isBluetoothOpen, null);
                unregisterBlueOpenCallback();
            }
            if (GPSOpenCallback != null) {
                boolean isGPSOpen = PermissionUtils.isGpsOpen(activity);
                GPSOpenCallback.onResult(isGPSOpen, null);
                unregisterGPSOpenCallback();
            }
            // When permissions are still missing, the request is started again before the current
            // state and its PermissionResult are reported.
            if (permissionCallback != null) {
                boolean permissions = PermissionUtils.isPermissions(activity, PermissionUtils.getPermissions());
                if(!permissions){
                    PermissionUtils.realRequestPermission(activity,null);
                }
                permissionCallback.onResult(permissions, PermissionUtils.getPermissionResult(activity, PermissionUtils.getPermissions()));
                unregisterPermissionCallback();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Each slot holds one pending callback. Registering again replaces the earlier one, which then
     * never fires; for example, two openBluetooth calls before a resume produce one message.
     */
    public void registerBlueOpenCallback(IPermissionRequest permissionCallback) {
        bleOpenCallback = permissionCallback;
    }
    public void registerGPSOpenCallback(IPermissionRequest permissionCallback) {
        GPSOpenCallback = permissionCallback;
    }

    public void registerPermissionCallback(IPermissionRequest permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    public void unregisterBlueOpenCallback() {
        bleOpenCallback = null;
    }

    public void unregisterGPSOpenCallback() {
        GPSOpenCallback = null;
    }

    public void unregisterPermissionCallback() {
        permissionCallback = null;
    }

    /**
     * Ends BLE for Unity: stops the scan, closes every connection and unregisters the lifecycle
     * callbacks, so that nothing more reaches Unity until init sets it up again.
     */
    public void deInit(){
        // The library is called directly, so this does not send the discoveredDeviceResult message
        // that stopScan sends.
        ble.stopScan();
        ble.disconnectAll();
        if (activity != null) {
            // Pending open callbacks stay stored but are not delivered until a later init
            // registers the hook again. activity is null only if init never ran.
            activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
    }
}
