/*
 * Base class for the app's Robolectric tests. Before each test it empties the saved preferences,
 * replaces the TyreController singleton with a freshly initialised one and clears BLeUtil's static
 * device list; after each test it destroys every screen opened through launch. Its static helpers
 * build the two sensor broadcast formats as raw advertising bytes, wrap them in a ScanResult and
 * feed them to the registered scan callbacks, so readings travel the same path as real scans.
 */
package com.obririx.tpms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.obririx.tpms.control.TyreController;
import com.obririx.tpms.utils.BLeUtil;
import com.obririx.tpms.utils.SharePreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Resets the app's static state before each test, closes the screens a test opened, and builds
 * sensor broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static final String MAC_A = "C4:00:00:00:00:0A";
    static final String MAC_B = "C4:00:00:00:00:0B";
    /**
     * The device name the tests give their sensors; its first seven bytes are also written into
     * adapterRecord.
     */
    static final String SENSOR = TyreController.model;

    Application app;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void resetState() {
        app = RuntimeEnvironment.getApplication();
        // Clears the alarm flag on the instance left by the previous test, before that instance is
        // dropped below.
        TyreController.getInstance().setFlagAlarm(false);
        // The store is taken from SharePreferenceUtil's static field; commit writes synchronously,
        // so it is empty before the next lines run.
        SharedPreferences prefs = ReflectionHelpers.getStaticField(SharePreferenceUtil.class, "sharedPreferences");
        prefs.edit().clear().commit();
        // Nulling the singleton field makes getInstance build a new TyreController, so its
        // instance state does not carry over between tests.
        ReflectionHelpers.setStaticField(TyreController.class, "instance", null);
        TyreController.getInstance().initData();
        // The device list is static in BLeUtil and would otherwise keep devices from earlier
        // tests.
        BLeUtil.clearData();
        // The host's media service knows the alarm sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
    }

    <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume; the controller is kept so
        // closeScreens can destroy it.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    static void idle() {
        // Runs every task queued on the main looper, such as callbacks posted from other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next tick of a screen's two-second refresh timer. */
    static void awaitRefresh() throws InterruptedException {
        // 2100 ms of real time leaves a 100 ms margin over the two-second timer; idle then runs
        // what the tick posted to the main thread.
        Thread.sleep(2100);
        idle();
    }

    static String text(Activity screen, String id) {
        // Resolves the view id from its resource name, such as "tv_lf_press".
        TextView view = screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
        return view.getText().toString();
    }

    /** The adapter's own format: length 0x08, then 0xFF at byte 10, voltage, temperature, pressure. */
    static byte[] adapterRecord(int voltage, int temp, int pressure) {
        // Everything past byte 15 stays zero; RulesTest relies on that zero tail to pick the
        // adapter format.
        byte[] record = new byte[31];
        record[0] = 0x08;
        record[1] = 0x09;
        System.arraycopy(SENSOR.getBytes(), 0, record, 2, 7);
        record[9] = 0x0C;
        record[10] = (byte) 0xFF;
        record[12] = (byte) voltage;
        record[13] = (byte) temp;
        // Pressure takes two bytes, high byte first: 300 gives 0x01 then 0x2C. Voltage and
        // temperature take one byte each, so negative values are stored in two's complement.
        record[14] = (byte) (pressure >> 8);
        record[15] = (byte) pressure;
        return record;
    }

    /** An iBeacon record: major = voltage and temperature, minor = pressure. */
    static byte[] iBeaconRecord(int major, int minor) {
        byte[] record = new byte[30];
        byte[] prefix = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(prefix, 0, record, 0, prefix.length);
        // Bytes 9 to 24 hold 0x10 to 0x1F, which read back as the UUID
        // "10111213-1415-1617-1819-1a1b1c1d1e1f".
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) (0x10 + i);
        }
        // Major and minor are big-endian: 0x1F28 puts 0x1F in byte 25 and 0x28 in byte 26.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        // Read back as a signed byte, 0xC5 is a txPower of -59.
        record[29] = (byte) 0xC5;
        return record;
    }

    static ScanResult scanResult(String mac, String name, byte[] record) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, record));
        // RSSI -60 and the current elapsed time as the timestamp.
        return new ScanResult(device, scanRecord, -60, SystemClock.elapsedRealtimeNanos());
    }

    /** Hands a broadcast to the running scan's callbacks, as the system does. */
    static void broadcast(String mac, String name, byte[] record) {
        ScanResult result = scanResult(mac, name, record);
        // Only callbacks registered by a started scan are reached; with no scan running the
        // broadcast goes nowhere.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
