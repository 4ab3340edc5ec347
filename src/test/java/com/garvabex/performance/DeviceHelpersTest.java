/*
 * Checks AppInfo, PelvibexInstance and PerformanceHelper on the Robolectric host, adding shadows
 * where the host has no real data: an adapter that reports a connection so the keyboard check can
 * succeed, and fixed process memory figures. The performance test also points Process.myPid at the
 * JVM's own pid and keeps one thread spinning, so the CPU reading comes from this process's /proc
 * entries. The expected numbers follow from those fixed figures.
 */
package com.garvabex.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Debug;
import android.provider.Settings;

import com.pelvibex.mylibrary.PelvibexInstance;
import com.ta.appinfo.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDebug;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** The app, device and performance helpers Unity can call, on the Robolectric host. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {

    @Test
    public void appInfoNamesThisAppAndItsProcess() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.renvedor.platform", AppInfo.getPackageName(context));
        assertEquals("com.renvedor.platform", AppInfo.getProcessName(context));
        // Robolectric runs everything in one process named after the package, so it counts as the
        // main process.
        assertTrue(AppInfo.isMainProcess(context));
        assertEquals(34, AppInfo.getTargetSdkVersion(context));
    }

    @Test
    public void settingsScreensOpenAndNoKeyboardWithoutAConnection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PelvibexInstance.openBluetoothSetting(activity);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        PelvibexInstance.openSetting(activity);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // With the adapter on but no connection reported, no keyboard is found.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertFalse(PelvibexInstance.getConnectedBluetoolthKeyboard());
    }

    /** An adapter that reports a connection, which Robolectric's own never does. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowConnectedAdapter extends ShadowBluetoothAdapter {
        /**
         * Reporting STATE_CONNECTED lets the keyboard check go on to the bonded devices.
         */
        @Implementation
        protected int getConnectionState() {
            return BluetoothAdapter.STATE_CONNECTED;
        }
    }

    @Test
    @Config(shadows = ShadowConnectedAdapter.class)
    public void onlyABondedConnectedKeyboardCounts() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice keyboard = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(keyboard).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.PERIPHERAL_KEYBOARD)));
        // A bonded keyboard counts only once it is connected, and stops counting when its class
        // becomes headphones.
        shadowOf(adapter).setBondedDevices(Set.of(keyboard));
        assertFalse(PelvibexInstance.getConnectedBluetoolthKeyboard());
        shadowOf(keyboard).setConnected(true);
        assertTrue(PelvibexInstance.getConnectedBluetoolthKeyboard());
        shadowOf(keyboard).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)));
        assertFalse(PelvibexInstance.getConnectedBluetoolthKeyboard());
    }

    /** The proportional set sizes a device reports for the process (KB), which Robolectric leaves empty. */
    @Implements(Debug.class)
    public static class ShadowDebugMemory extends ShadowDebug {
        @Implementation
        protected static void getMemoryInfo(Debug.MemoryInfo info) {
            // 100 + 60 + 40 = 200 MB, given in KB as 204800, which getAppMemoryUsage reports as
            // 200.0.
            info.dalvikPss = 100 * 1024;
            info.nativePss = 60 * 1024;
            info.otherPss = 40 * 1024;
        }
    }

    @Test
    @Config(shadows = ShadowDebugMemory.class)
    public void performanceFiguresAreReal() throws Exception {
        // the device's memory, which the Robolectric host does not make up
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        // 4096 MB total and 1024 MB available, in bytes.
        memory.totalMem = 4096L * 1024 * 1024;
        memory.availMem = 1024L * 1024 * 1024;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // this process, whose /proc entries exist, while one of its threads keeps a core busy
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        AtomicBoolean busy = new AtomicBoolean(true);
        new Thread(() -> {
            while (busy.get()) {
                Thread.onSpinWait();
            }
        }).start();
        PerformanceHelper helper = new PerformanceHelper(RuntimeEnvironment.getApplication());
        helper.startCpuMonitoring(1);
        assertTrue(helper.isCpuMonitoringActive());
        // The reading is taken after 2.5 seconds with the spinning thread running, and the spinner
        // is stopped right after.
        Thread.sleep(2500);
        double cpu = helper.getCpuUsagePercent();
        busy.set(false);
        // The lower bound is a quarter of one core's share, e.g. 100 / 8 / 4 = 3.125 percent on
        // eight cores; the upper bound is 100.
        assertTrue(String.valueOf(cpu), cpu >= 100.0 / helper.getCpuCoreCount() / 4 && cpu <= 100);
        helper.stopCpuMonitoring();
        assertFalse(helper.isCpuMonitoringActive());
        // Both memory figures are in MB: 200.0 from the Debug shadow, then 200 / 4096 × 100 =
        // 4.8828125 percent of the total.
        assertEquals(200.0, helper.getAppMemoryUsage(), 0.001);
        assertEquals(200.0 / 4096 * 100, helper.getMemoryUsagePercentage(), 0.001);
        assertEquals(Runtime.getRuntime().availableProcessors(), helper.getCpuCoreCount());
        // totalMem in MB: 4096L × 1024 × 1024 bytes gives 4096.
        assertEquals(4096, helper.getSystemTotalMemoryMB());
        assertTrue(helper.getSystemLoadAverage() >= 0);
    }
}
