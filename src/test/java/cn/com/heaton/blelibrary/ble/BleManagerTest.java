/*
 * Drives BleManager through Robolectric's Bluetooth, location and permission shadows and checks
 * what it reports to Unity. setUp launches the Unity activity, turns the adapter on and
 * initialises the manager with a sender that records each message as "gameObject.method message";
 * messages and last pick one function's JSON payloads out of that record. Tests that need a
 * peripheral call connected, which scans a robot through scanDevice, connects it and publishes one
 * service holding a characteristic built by characteristic(). idle() sits between each
 * asynchronous step and the asserts that read its result.
 */
package cn.com.heaton.blelibrary.ble;

import static com.garvabex.widget.unity.UnityLaunch.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.garvabex.unityide.activity.UnityIdeActivity;
import com.garvabex.widget.permission.PermissionFragment;
import com.garvabex.widget.unity.UnityLaunch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /** The Ble library keeps its connections for the process, so each test connects its own robot. */
    private String address = ADDRESS;
    private static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    /**
     * Given in 16-bit short form; the tests show the manager resolving it to
     * 0000fff1-0000-1000-8000-00805f9b34fb within SERVICE.
     */
    private static final String CHARACTERISTIC = "fff1";
    private ActivityController<UnityIdeActivity> controller;
    private UnityIdeActivity activity;
    private BluetoothAdapter adapter;
    private final List<String> unity = new ArrayList<>();
    private BleManager ble;

    @Before
    public void setUp() throws Exception {
        controller = UnityLaunch.controller();
        activity = controller.get();
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ble = BleManager.getInstance();
        // init runs for every test, so the manager reports to this test's activity and recorder.
        ble.init(activity, (gameObject, method, message) -> unity.add(gameObject + "." + method + " " + message));
    }

    /** What Unity got through one function, the JSON after "<function>~". */
    private List<JSONObject> messages(String function) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String line : unity) {
            // Only BLEReceiver.OnReceiveMessage lines for that function count, and the JSON starts
            // after the first '~', so a function name cannot contain '~'; e.g.
            // "BLEReceiver.OnReceiveMessage onConnectResult~{"deviceUUID":"00:11:22:33:44:01"}"
            // yields one object with that deviceUUID.
            if (line.startsWith("BLEReceiver.OnReceiveMessage " + function + "~")) {
                found.add(new JSONObject(line.substring(line.indexOf('~') + 1)));
            }
        }
        return found;
    }

    private JSONObject last(String function) throws Exception {
        List<JSONObject> found = messages(function);
        // Throws IndexOutOfBoundsException when the function sent nothing, which fails the test at
        // that assert.
        return found.get(found.size() - 1);
    }

    private void userReturns() {
        // Stands for the user coming back from a system screen; the asserts after each call show
        // the manager answers requestPermissions on this pause and resume cycle.
        controller.pause().resume();
        idle();
    }

    private BluetoothDevice scanDevice() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Robot");
        ble.startScan("");
        ScanResult result = new ScanResult(device, null, -40, 0);
        // the radio hears the robot twice
        for (int i = 0; i < 2; i++) {
            // Both rounds reach every callback the manager registered; the repeat is what lets
            // scanReportsEachDeviceOnceAndItsEnd see a device heard twice reported once.
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        idle();
        return device;
    }

    /** Scans the robot and connects it; it offers one service with one readable, writable, notifying characteristic. */
    private BluetoothGatt connected(BluetoothGattCharacteristic characteristic) throws Exception {
        BluetoothDevice device = scanDevice();
        ble.connect(address);
        // The GATT object the manager's connect opened; the shadow keeps every object opened for
        // the device, in order.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // 0x2902 is the Client Characteristic Configuration descriptor, which subscribing writes
        // into; without it a subscribe is refused, as unknownAddressesAndBadUuidsAreRefused shows.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The service must be in place before notifyConnection, because the connection leads to
        // the discovery that discoverCharacteristic reports.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).notifyConnection(address);
        idle();
        return gatt;
    }

    private static BluetoothGattCharacteristic characteristic() {
        return new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    @Test
    public void switchesGpsPermissionsAndSettingsAnswerWithTheirRequestType() throws Exception {
        assertTrue(ble.isBluetoothOpen());
        // setUp turned the adapter on, so openBluetooth answers at once with requestType 2 and
        // isGranted true.
        ble.openBluetooth();
        assertTrue(last("requestPermissions").getBoolean("isGranted"));
        assertEquals(2, last("requestPermissions").getInt("requestType"));
        ble.turnOffBlueTooth();
        assertFalse(ble.isBluetoothOpen());
        ble.openBluetooth();
        // With the adapter off, the system enable request is started and the answer waits until
        // the user returns.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        adapter.enable();
        userReturns();
        assertTrue(last("requestPermissions").getBoolean("isGranted"));

        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both providers off makes openGPS open the location settings; turning on GPS alone is
        // enough for a granted answer with requestType 3.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ble.openGPS();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        userReturns();
        assertEquals(3, last("requestPermissions").getInt("requestType"));
        assertTrue(last("requestPermissions").getBoolean("isGranted"));

        // 1 while the Bluetooth permissions are missing, 0 once they are granted.
        assertEquals(1, ble.hasPermissions());
        ble.requestPermissions();
        idle();
        // requestPermissions adds a PermissionFragment; the system's answer, both permissions
        // denied, is handed to it directly and gives requestType 1 with isGranted false.
        PermissionFragment asking = (PermissionFragment) activity.getFragmentManager().getFragments().get(0);
        asking.onRequestPermissionsResult(0, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, last("requestPermissions").getInt("requestType"));
        assertFalse(last("requestPermissions").getBoolean("isGranted"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(0, ble.hasPermissions());

        ble.openAppSettings();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Also checks the advertisement parser: in {3, (byte) 0xFF, 1, 2} the length 3 covers the type
     * byte and two data bytes, and since (byte) 0xFF is -1 as a Java byte, the expected 255 means
     * the type is read unsigned.
     */
    @Test
    public void scanReportsEachDeviceOnceAndItsEnd() throws Exception {
        scanDevice();
        assertEquals(1, messages("discoveredDevice").size());
        assertEquals(ADDRESS, messages("discoveredDevice").get(0).getString("address"));
        assertEquals("Robot", messages("discoveredDevice").get(0).getString("name"));
        ble.stopScan();
        // stopScan ends the scan with an empty discoveredDeviceResult object and no error.
        assertEquals("{}", last("discoveredDeviceResult").toString());
        // a manufacturer data record (type 0xFF) keeps its type
        assertEquals(0xFF, ble.new AdRecordList().parseScanRecord(new byte[]{3, (byte) 0xFF, 1, 2}).get(0).Type);

        // No idle comes between startScan and the assert, so the BLUETOOTH_NOT_ENABLED refusal is
        // reported synchronously.
        shadowOf(adapter).setEnabled(false);
        ble.startScan("");
        assertEquals(BleStates.BLUETOOTH_NOT_ENABLED, last("discoveredDeviceResult").getJSONObject("error").getInt("code"));
    }

    @Test
    public void connectDiscoversFailsAndDisconnects() throws Exception {
        address = "00:11:22:33:44:01";
        BluetoothGatt gatt = connected(characteristic());
        // Discovery reports the service UUID and its characteristics as full lower-case UUID
        // strings.
        assertEquals(SERVICE, last("discoverCharacteristic").getString("serviceUuid"));
        assertEquals("0000fff1-0000-1000-8000-00805f9b34fb", last("discoverCharacteristic").getJSONArray("characteristics").getString(0));
        // A successful connect answers with the device address alone and no error object.
        assertEquals("{\"deviceUUID\":\"" + address + "\"}", last("onConnectResult").toString());

        ble.disconnect(address);
        idle();
        assertEquals(address, last("onConnectionChanged").getString("deviceUUID"));
        assertTrue(((org.robolectric.shadows.ShadowBluetoothGatt) org.robolectric.shadow.api.Shadow.extract(gatt)).isClosed());

        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Connecting the same address again opens a new GATT object beside the closed one, hence
        // at least two below.
        ble.connect(address);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Status 133 with a disconnected state before any connection becomes CONNECT_FAILED,
        // carrying 133 as sysCode and the text "connection failed".
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        JSONObject failed = last("onConnectResult");
        assertEquals(BleStates.CONNECT_FAILED, failed.getJSONObject("error").getInt("code"));
        assertEquals(133, failed.getJSONObject("error").getInt("sysCode"));
        assertEquals("connection failed", failed.getJSONObject("error").getString("message"));
        assertTrue(gatts.size() >= 2);

        // a new connection starts from a clean status: its timeout carries no earlier refusal
        ble.connect(address);
        // Nothing answers this attempt; idling the main looper 21 seconds reaches the manager's
        // timeout, so that timeout is at most 21 seconds, and sysCode 0 shows the earlier 133 was
        // not kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        JSONObject timedOut = last("onConnectResult");
        assertEquals(BleStates.CONNECT_TIMEOUT, timedOut.getJSONObject("error").getInt("code"));
        assertEquals(0, timedOut.getJSONObject("error").getInt("sysCode"));
    }

    @Test
    public void deInitStopsTheScanAndClosesEveryConnection() throws Exception {
        address = "00:11:22:33:44:04";
        BluetoothGatt gatt = connected(characteristic());
        // The scan scanDevice started is still registered when deInit runs, so its removal shows
        // deInit stopped it.
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ble.deInit();
        idle();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ShadowBluetoothGatt closed = Shadow.extract(gatt);
        assertTrue(closed.isClosed());
        assertFalse(closed.isConnected());
    }

    @Test
    public void mtuWriteReadAndNotificationsReachUnity() throws Exception {
        address = "00:11:22:33:44:02";
        BluetoothGattCharacteristic characteristic = characteristic();
        BluetoothGatt gatt = connected(characteristic);
        // the peripheral settles on less than was asked, and later refuses a change
        ble.requestMtu(address, 185);
        // The MTU callback is invoked by hand; the result reports the 100 the peripheral settled
        // on, not the 185 asked for.
        shadowOf(gatt).getGattCallback().onMtuChanged(gatt, 100, BluetoothGatt.GATT_SUCCESS);
        idle();
        assertTrue(last("onMTUResult").getBoolean("success"));
        assertEquals(100, last("onMTUResult").getInt("mtu"));
        shadowOf(gatt).getGattCallback().onMtuChanged(gatt, 185, BluetoothGatt.GATT_FAILURE);
        idle();
        // A failed change reports mtu 0 rather than the requested value.
        assertFalse(last("onMTUResult").getBoolean("success"));
        assertEquals(0, last("onMTUResult").getInt("mtu"));

        ble.writeCharacteristic(address, SERVICE, CHARACTERISTIC, new byte[]{1, 2, 3});
        idle();
        assertArrayEquals(new byte[]{1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(last("onWriteResult").getBoolean("success"));
        assertEquals("0000fff1-0000-1000-8000-00805f9b34fb", last("onWriteResult").getString("characteristic"));
        // a new scan keeps the connected device
        ble.startScan("");
        ble.writeCharacteristic(address, SERVICE, CHARACTERISTIC, new byte[]{4});
        idle();
        assertArrayEquals(new byte[]{4}, shadowOf(gatt).getLatestWrittenBytes());

        characteristic.setValue(new byte[]{7, 8});
        // true means the read was started; the value arrives later in onReadResult, Base64 encoded
        // with DEFAULT flags, which end the text with a newline.
        assertTrue(ble.readCharacteristic(address, SERVICE, CHARACTERISTIC));
        idle();
        assertEquals(Base64.encodeToString(new byte[]{7, 8}, Base64.DEFAULT), last("onReadResult").getString("data"));

        ble.subscribeCharacteristic(address, SERVICE, CHARACTERISTIC);
        idle();
        // getLatestWrittenBytes now holds the descriptor write, ENABLE_NOTIFICATION_VALUE, made
        // before success was reported.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(last("onSubscribeResult").getBoolean("success"));
        // The three-argument onCharacteristicChanged carries the new value itself instead of
        // reading it from the characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, new byte[]{9});
        idle();
        assertEquals(Base64.encodeToString(new byte[]{9}, Base64.DEFAULT), last("onDataChanged").getString("data"));
        ble.unsubscribeCharacteristic(address, SERVICE, CHARACTERISTIC);
        // After unsubscribe a further change is not forwarded, so onDataChanged still holds only
        // the one for {9}.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, new byte[]{10});
        idle();
        assertEquals(1, messages("onDataChanged").size());
    }

    @Test
    public void unknownAddressesAndBadUuidsAreRefused() throws Exception {
        // An address that never connected: subscribe answers code 1003, write NOT_CONNECTED, and
        // read returns false with code 5002, each with no idle between call and assert.
        ble.subscribeCharacteristic("AA:BB:CC:DD:EE:FF", SERVICE, CHARACTERISTIC);
        assertEquals(1003, last("onSubscribeResult").getJSONObject("error").getInt("code"));
        ble.writeCharacteristic("AA:BB:CC:DD:EE:FF", SERVICE, CHARACTERISTIC, new byte[]{1});
        assertEquals(BleStates.NOT_CONNECTED, last("onWriteResult").getJSONObject("error").getInt("code"));
        assertFalse(ble.readCharacteristic("AA:BB:CC:DD:EE:FF", SERVICE, CHARACTERISTIC));
        assertEquals(5002, last("onReadResult").getJSONObject("error").getInt("code"));

        address = "00:11:22:33:44:03";
        BluetoothGatt gatt = connected(characteristic());
        // "123456789" matches no characteristic of the service, giving NOT_FOUND_CHARACTERISTIC.
        ble.writeCharacteristic(address, SERVICE, "123456789", new byte[]{1});
        assertEquals(BleStates.NOT_FOUND_CHARACTERISTIC, last("onWriteResult").getJSONObject("error").getInt("code"));
        // A truncated service UUID gets the same 1003 as an unknown address.
        ble.subscribeCharacteristic(address, "0000fff0-000", CHARACTERISTIC);
        assertEquals(1003, last("onSubscribeResult").getJSONObject("error").getInt("code"));
        // a characteristic that notifies but has no notification descriptor cannot be subscribed
        BluetoothGattCharacteristic bare = new BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        gatt.getService(UUID.fromString(SERVICE)).addCharacteristic(bare);
        shadowOf(gatt).allowCharacteristicNotification(bare);
        ble.subscribeCharacteristic(address, SERVICE, "fff2");
        idle();
        // Three answers for three subscribe calls show each refusal is reported once, with no
        // further answer after idle.
        assertEquals(3, messages("onSubscribeResult").size());
        assertEquals(1003, last("onSubscribeResult").getJSONObject("error").getInt("code"));
    }
}
