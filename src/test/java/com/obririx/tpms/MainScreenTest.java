/*
 * Tests MainActivity under Robolectric: the empty first display, the location-permission flow that
 * gates scanning, readings of paired sensors shown in chosen units and saved, the alarm with its
 * sound and vibration, the battery-optimisation prompt, the back button and the foreground
 * monitoring service. Readings enter either as broadcasts through the running scan or directly
 * through TyreController.parsingDataFromScanResult, and a refresh tick or a pause and resume then
 * redraws the screen.
 */
package com.obririx.tpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.obririx.tpms.control.TyreController;
import com.obririx.tpms.service.MainWorkService;
import com.obririx.tpms.utils.SharePreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class MainScreenTest extends AppTestCase {
    /**
     * Wheel prefixes of the per-wheel view ids, such as tv_lf_press.
     */
    private static final String[] WHEELS = {"lf", "rf", "lr", "rr"};
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Granting location before launch lets the screen scan at once; without it the screen asks for
     * the permission and waits.
     */
    private MainActivity launchMain(boolean located) {
        if (located) {
            shadowOf(app).grantPermissions(LOCATION);
        }
        return launch(MainActivity.class, null).get();
    }

    /**
     * The resource a view's background was built from, which tells the normal background from the
     * alarm one.
     */
    private static int drawableOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void launchShowsEveryWheelEmptyInDefaultUnits() {
        MainActivity main = launchMain(false);
        for (String wheel : WHEELS) {
            assertEquals("---", text(main, "tv_" + wheel + "_press"));
            assertEquals("---", text(main, "tv_" + wheel + "_temp"));
            assertEquals("---", text(main, "tv_" + wheel + "_vol"));
            assertEquals("Psi", text(main, "tv_" + wheel + "_press_unit"));
            assertEquals("°C", text(main, "tv_" + wheel + "_temp_unit"));
        }
    }

    @Test
    public void locationIsAskedOnResumeGrantStartsScanRefusalStopsAsking() {
        ActivityController<MainActivity> screen = launch(MainActivity.class, null);
        MainActivity main = screen.get();
        // The first request is for fine location, and no scan has started yet.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // 1001 is the request code the screen handles; a grant starts the scan at once.
        main.onRequestPermissionsResult(1001, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // Kept so the check below can show, by identity, that the resume after a refusal makes no
        // new request.
        Object asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(1001, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        screen.pause().resume();
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void locationAllowedInSettingsAfterRefusalStartsScanOnReturn() {
        ActivityController<MainActivity> screen = launch(MainActivity.class, null);
        screen.get().onRequestPermissionsResult(1001, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(LOCATION);
        // Pause and resume stand for returning from the system settings with the permission now
        // granted.
        screen.pause().resume();
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void pairedSensorReadingsShowInChosenUnitsAndAreSaved() throws Exception {
        MainActivity main = launchMain(true);
        TyreController.getInstance().getLfData().setMac(MAC_A);
        TyreController.getInstance().getRrData().setMac(MAC_B);
        TyreController.setUnitPress("kPa");
        TyreController.setUnitTemp("F");

        // Worked values: adapter pressure 300 is 30.0 - 14.696 = 15.304 Psi, about 105.5 kPa; 25
        // °C is 77 F; voltage 30 shows 3.0. For MAC_B, major 0x1F28 gives 0x1F = 31, so 3.1 V, and
        // 0x28 = 40 °C, 104 F; minor 350 is 20.304 Psi, about 140.0 kPa.
        broadcast(MAC_A, SENSOR, adapterRecord(30, 25, 300));
        broadcast(MAC_B, SENSOR, iBeaconRecord(0x1F28, 350));
        // These three are ignored: an unpaired MAC, a paired MAC under another name, and a
        // broadcast with no record, so the left front keeps its first reading.
        broadcast("C4:00:00:00:00:0C", SENSOR, adapterRecord(30, 25, 300));
        broadcast(MAC_A, "OTHER", adapterRecord(40, 50, 400));
        broadcast(MAC_A, SENSOR, null);
        awaitRefresh();

        assertEquals("105.5", text(main, "tv_lf_press"));
        assertEquals("kPa", text(main, "tv_lf_press_unit"));
        assertEquals("77", text(main, "tv_lf_temp"));
        assertEquals("F", text(main, "tv_lf_temp_unit"));
        assertEquals("3.0", text(main, "tv_lf_vol"));
        assertEquals("140.0", text(main, "tv_rr_press"));
        assertEquals("104", text(main, "tv_rr_temp"));
        assertEquals("3.1", text(main, "tv_rr_vol"));
        // Right front and left rear have no sensor and stay empty.
        assertEquals("---", text(main, "tv_rf_press"));
        assertEquals("---", text(main, "tv_lr_press"));
        // The saved reading keeps the raw pressure in tenths of absolute Psi, not the kPa shown.
        assertTrue(SharePreferenceUtil.getString("lf_data").contains("\"pressure\":300.0"));
        assertTrue(SharePreferenceUtil.getString("rr_data").contains("\"pressure\":350.0"));
    }

    @Test
    public void readingPastLimitRaisesAlarmUntilBackWithinLimits() throws Exception {
        ActivityController<MainActivity> screen = launch(MainActivity.class, null);
        MainActivity main = screen.get();
        TyreController.getInstance().setFlagAlarm(true);
        TyreController.getInstance().setFlagVibrate(main, true);
        // Limits here are in the display unit, Psi by default: 300 tenths is 15.3 Psi, under the
        // low limit of 20, so only pressure alarms; 25 °C stays under 60.
        TyreController.setHighLimitPress(40);
        TyreController.setLowLimitPress(20);
        TyreController.setHighLimitTemp(60);
        TyreController.getInstance().getLfData().setMac(MAC_A);
        TyreController.getInstance().parsingDataFromScanResult(scanResult(MAC_A, SENSOR, adapterRecord(30, 25, 300)));
        // Pause and resume make the screen redraw from TyreController's data without waiting for
        // the timer.
        screen.pause().resume();

        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_lf_press).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.iv_lf_temp).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.iv_lf_vol).getVisibility());
        assertEquals(R.mipmap.main_bg_alarm, drawableOf(main.findViewById(R.id.view_lf_data)));
        assertEquals(R.mipmap.main_alarm_tyre, shadowOf(((ImageView) main.findViewById(R.id.iv_lf_tyre)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.main_bg, drawableOf(main.findViewById(R.id.view_rf_data)));
        // The player is read from a private field; it plays and loops while the alarm stands.
        MediaPlayer player = ReflectionHelpers.getField(TyreController.getInstance(), "mPlayer");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        ShadowVibrator vibrator = shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE));
        // Polls up to 100 times at 20 ms for the 500 ms vibration to be recorded.
        for (int wait = 0; wait < 100 && vibrator.getMilliseconds() != 500; wait++) {
            Thread.sleep(20);
        }
        assertEquals(500, vibrator.getMilliseconds());

        // 400 tenths is 25.3 Psi, inside 20 to 40, so the alarm clears and the player field goes
        // back to null.
        TyreController.getInstance().parsingDataFromScanResult(scanResult(MAC_A, SENSOR, adapterRecord(30, 25, 400)));
        screen.pause().resume();
        assertEquals(View.GONE, main.findViewById(R.id.iv_lf_press).getVisibility());
        assertEquals(R.mipmap.main_bg, drawableOf(main.findViewById(R.id.view_lf_data)));
        assertNull(ReflectionHelpers.getField(TyreController.getInstance(), "mPlayer"));
    }

    @Test
    public void batteryPromptAtLaunchOnlyWhileNotExemptButtonAlwaysAsks() {
        // At launch the prompt shows because the app is not yet exempt from battery optimisation.
        launchMain(false);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.dismiss();

        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Once exempt, a launch shows no prompt, yet the button below still opens it.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowAlertDialog.reset();
        MainActivity main = launchMain(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        main.findViewById(R.id.tv_IgnoringBattery).performClick();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The positive button opens the system request to exempt this package, named in a
        // "package:" URI.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());
    }

    @Test
    public void backGoesHomeWithoutFinishing() {
        MainActivity main = launchMain(false);
        // Back starts the home screen and leaves MainActivity running.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void monitoringServiceRunsInForegroundASecondAfterLaunch() {
        launchMain(false);
        // Nothing starts at launch; the service starts only after one second of main-looper time.
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MainWorkService.class.getName(), start.getComponent().getClassName());

        // onStartCommand must put the service in the foreground with a notification using the
        // launcher icon and return START_STICKY.
        MainWorkService service = Robolectric.buildService(MainWorkService.class, start).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(start, 0, 1));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
    }
}
