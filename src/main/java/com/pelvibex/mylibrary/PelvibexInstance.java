/*
 * Static helpers that open the system Bluetooth settings screen or the general settings screen,
 * and check whether a bonded device with the keyboard device class is connected now. The check
 * calls two framework methods by reflection, getConnectionState and isConnected, and returns false
 * on any failure along the way.
 */
package com.pelvibex.mylibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

public class PelvibexInstance {

    /**
     * 进入蓝牙设置
     *
     * @param activity
     */
    public static void openBluetoothSetting(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    public static void openSetting(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    /**
     * Returns true only when the adapter exists and is enabled, reports STATE_CONNECTED, and a
     * bonded device that reports itself connected has the peripheral keyboard class. Every other
     * path, including a thrown exception, returns false.
     */
    public static boolean getConnectedBluetoolthKeyboard() {
        boolean isConnectBluetooth = false;
        //手机蓝牙适配器
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (null == adapter) {
            //设备不支持蓝牙
            Log.i("BLUETOOTH", "设备不支持蓝牙");
        } else {
            if (!adapter.isEnabled()) {
                Log.i("BLUETOOTH", "蓝牙未开启");
            } else {
                try {
                    // The method is looked up by name and made accessible, so if it is missing or
                    // the call fails, the outer catch prints the stack trace and false is
                    // returned.
                    Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null);
                    method.setAccessible(true);
                    int state = (int) method.invoke(adapter, (Object[]) null);

                    // The adapter-wide state gates the device loop, so no bonded device is
                    // inspected unless the adapter reports STATE_CONNECTED.
                    if (state == BluetoothAdapter.STATE_CONNECTED) {
                        Log.i("BLUETOOTH", "BluetoothAdapter.STATE_CONNECTED");
                        try {
                            // A SecurityException from here or from the loop is caught by the
                            // inner handler, which also leaves the result false.
                            Set bts = adapter.getBondedDevices();
                            Log.i("BLUETOOTH", "devices:" + bts.size());

                            for (Iterator iterator = bts.iterator(); iterator.hasNext(); ) {
                                BluetoothDevice bt = (BluetoothDevice) iterator.next();
                                // The method is looked up again for each device. Only devices
                                // whose isConnected call returns true go on to the class check.
                                Method isConnectedMethod = BluetoothDevice.class
                                        .getDeclaredMethod("isConnected", (Class[]) null);
                                isConnectedMethod.setAccessible(true);
                                boolean isConnected = (boolean) isConnectedMethod.invoke(bt, (Object[]) null);

                                if (isConnected) {
                                    Log.i("BLUETOOTH", "connected:" + bt.getName());

                                    Log.i("BLUETOOTH", "getDeviceClass:" + bt.getBluetoothClass().getDeviceClass());
                                    // 蓝牙键盘
                                    if (bt.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.PERIPHERAL_KEYBOARD) {
                                        isConnectBluetooth = true;
                                        // Returns on the first match, so the remaining bonded
                                        // devices are not examined.
                                        return isConnectBluetooth;

                                    }
                                }
                            }

                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isConnectBluetooth;
    }


}
