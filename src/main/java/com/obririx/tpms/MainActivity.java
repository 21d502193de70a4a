/*
 * Main screen that shows pressure, temperature and voltage readings for four tyre positions, named
 * lf, rf, lr and rr, and flags their alarms. onCreate binds the views, initialises TyreController,
 * sends the daemon start broadcast and starts MainWorkService one second later. Once fine location
 * permission is held, startScanBle starts the BLE scan and a Timer that calls refreshView every 2
 * s. refreshView reads each position's data from the TyreController singleton and, on the UI
 * thread, sets the text, alarm icons and panel background. onCreate, onResume and
 * onRequestPermissionsResult share the permission flow through isDenied and refreshTimer, and
 * onDestroy cancels the timer.
 */
package com.obririx.tpms;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obririx.tpms.control.TyreController;
import com.obririx.tpms.service.MainWorkService;
import com.obririx.tpms.utils.BLeUtil;
import com.shihoo.daemon.DaemonEnv;
import com.shihoo.daemon.IntentWrapper;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * other code is ignored there.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1001;
    /**
     * Container of the lf panel; refreshView switches its background between the normal and alarm
     * images, and initData posts the delayed service start through its handler.
     */
    private ConstraintLayout view_lf_data;
    private ImageView iv_lf_press;
    private TextView tv_lf_press;
    private TextView tv_lf_press_unit;
    private ImageView iv_lf_temp;
    private TextView tv_lf_temp;
    private TextView tv_lf_temp_unit;
    private ImageView iv_lf_vol;
    private TextView tv_lf_vol;
    private ImageView iv_lf_tyre;

    private ConstraintLayout view_rf_data;
    private ImageView iv_rf_press;
    private TextView tv_rf_press;
    private TextView tv_rf_press_unit;
    private ImageView iv_rf_temp;
    private TextView tv_rf_temp;
    private TextView tv_rf_temp_unit;
    private ImageView iv_rf_vol;
    private TextView tv_rf_vol;
    private ImageView iv_rf_tyre;

    private ConstraintLayout view_lr_data;
    private ImageView iv_lr_press;
    private TextView tv_lr_press;
    private TextView tv_lr_press_unit;
    private ImageView iv_lr_temp;
    private TextView tv_lr_temp;
    private TextView tv_lr_temp_unit;
    private ImageView iv_lr_vol;
    private TextView tv_lr_vol;
    private ImageView iv_lr_tyre;

    private ConstraintLayout view_rr_data;
    private ImageView iv_rr_press;
    private TextView tv_rr_press;
    private TextView tv_rr_press_unit;
    private ImageView iv_rr_temp;
    private TextView tv_rr_temp;
    private TextView tv_rr_temp_unit;
    private ImageView iv_rr_vol;
    private TextView tv_rr_vol;
    private ImageView iv_rr_tyre;

    /**
     * Set when the user refuses the location permission; onResume then stops asking again for the
     * life of this activity instance.
     */
    private boolean isDenied = false;
    /**
     * Non-null once startScanBle has run and until cancelTimer clears it; onResume treats null as
     * the sign that scanning has not been started yet.
     */
    private Timer refreshTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initData();
        // Without the permission nothing starts here; onResume, which runs right after onCreate,
        // makes the request, and the scan begins from onRequestPermissionsResult on a grant.
        if (hasPermission()) {
            startScanBle();
        }
        // Same call as the tv_IgnoringBattery click, but with false as the last argument; the
        // string is the description handed to IntentWrapper.
        IntentWrapper.whiteListMatters(this, "胎压监测服务的持续运行",false);
    }

    /**
     * Must run before initData, which posts its delayed task through view_lf_data and would throw
     * a NullPointerException if that field were still null.
     */
    private void initView() {
        findViewById(R.id.iv_setting).setOnClickListener(this);

        view_lf_data = findViewById(R.id.view_lf_data);
        iv_lf_press = findViewById(R.id.iv_lf_press);
        tv_lf_press = findViewById(R.id.tv_lf_press);
        tv_lf_press_unit = findViewById(R.id.tv_lf_press_unit);
        iv_lf_temp = findViewById(R.id.iv_lf_temp);
        tv_lf_temp = findViewById(R.id.tv_lf_temp);
        tv_lf_temp_unit = findViewById(R.id.tv_lf_temp_unit);
        iv_lf_vol = findViewById(R.id.iv_lf_vol);
        tv_lf_vol = findViewById(R.id.tv_lf_vol);
        iv_lf_tyre = findViewById(R.id.iv_lf_tyre);

        view_rf_data = findViewById(R.id.view_rf_data);
        iv_rf_press = findViewById(R.id.iv_rf_press);
        tv_rf_press = findViewById(R.id.tv_rf_press);
        tv_rf_press_unit = findViewById(R.id.tv_rf_press_unit);
        iv_rf_temp = findViewById(R.id.iv_rf_temp);
        tv_rf_temp = findViewById(R.id.tv_rf_temp);
        tv_rf_temp_unit = findViewById(R.id.tv_rf_temp_unit);
        iv_rf_vol = findViewById(R.id.iv_rf_vol);
        tv_rf_vol = findViewById(R.id.tv_rf_vol);
        iv_rf_tyre = findViewById(R.id.iv_rf_tyre);

        view_lr_data = findViewById(R.id.view_lr_data);
        iv_lr_press = findViewById(R.id.iv_lr_press);
        tv_lr_press = findViewById(R.id.tv_lr_press);
        tv_lr_press_unit = findViewById(R.id.tv_lr_press_unit);
        iv_lr_temp = findViewById(R.id.iv_lr_temp);
        tv_lr_temp = findViewById(R.id.tv_lr_temp);
        tv_lr_temp_unit = findViewById(R.id.tv_lr_temp_unit);
        iv_lr_vol = findViewById(R.id.iv_lr_vol);
        tv_lr_vol = findViewById(R.id.tv_lr_vol);
        iv_lr_tyre = findViewById(R.id.iv_lr_tyre);

        view_rr_data = findViewById(R.id.view_rr_data);
        iv_rr_press = findViewById(R.id.iv_rr_press);
        tv_rr_press = findViewById(R.id.tv_rr_press);
        tv_rr_press_unit = findViewById(R.id.tv_rr_press_unit);
        iv_rr_temp = findViewById(R.id.iv_rr_temp);
        tv_rr_temp = findViewById(R.id.tv_rr_temp);
        tv_rr_temp_unit = findViewById(R.id.tv_rr_temp_unit);
        iv_rr_vol = findViewById(R.id.iv_rr_vol);
        tv_rr_vol = findViewById(R.id.tv_rr_vol);
        iv_rr_tyre = findViewById(R.id.iv_rr_tyre);
        findViewById(R.id.tv_IgnoringBattery).setOnClickListener(this);
    }

    private void initData() {
        // TyreController is initialised before the service starts and before the first refreshView
        // reads its data.
        TyreController.getInstance().initData();
        DaemonEnv.sendStartWorkBroadcast(this);
        // Posting through the view's handler runs the service start on the main thread 1000 ms
        // after the broadcast is sent.
        view_lf_data.postDelayed(new Runnable() {
            @Override
            public void run() {
                DaemonEnv.startServiceSafely(MainActivity.this, MainWorkService.class);
            }
        }, 1000L);
    }

    private void startScanBle() {
        // false starts the scan; true would stop it.
        BLeUtil.scanLeDevice(false);
        // Any earlier timer is cancelled first, so repeated calls from onCreate, onResume and the
        // permission result never leave two timers refreshing at once.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        refreshTimer = new Timer();
        // Delay 0 and period 2000 ms: the first refresh runs at once, then at about 2000, 4000 and
        // 6000 ms, and so on, on the Timer's own background thread.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshView();
            }
        }, 0, 2000);
    }

    /**
     * Called both from the timer thread and from onResume, so all view work is posted to the UI
     * thread. Each of the four positions follows the same steps: show the three readings and the
     * current units, show each alarm icon only while its flag is set, and switch the panel
     * background and tyre image to the alarm pictures when at least one of the three flags is set.
     */
    private void refreshView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_lf_press.setText(TyreController.getInstance().getLfData().getPressure());
                tv_lf_temp.setText(TyreController.getInstance().getLfData().getTemp());
                tv_lf_vol.setText(TyreController.getInstance().getLfData().getVoltage());
                // Units are read from TyreController's static fields on every tick, so a unit
                // changed elsewhere shows here within one period.
                tv_lf_press_unit.setText(TyreController.unitPress);
                tv_lf_temp_unit.setText(TyreController.unitTemp);
                if (TyreController.getInstance().getLfData().isPressAlarm()) {
                    iv_lf_press.setVisibility(View.VISIBLE);
                } else {
                    iv_lf_press.setVisibility(View.GONE);
                }
                if (TyreController.getInstance().getLfData().isTempAlarm()) {
                    iv_lf_temp.setVisibility(View.VISIBLE);
                } else {
                    iv_lf_temp.setVisibility(View.GONE);
                }
                if (TyreController.getInstance().getLfData().isVoltageAlarm()) {
                    iv_lf_vol.setVisibility(View.VISIBLE);
                } else {
                    iv_lf_vol.setVisibility(View.GONE);
                }
                // Example: pressure alarm false, temperature alarm true and voltage alarm false
                // leave only iv_lf_temp visible and give this panel the alarm background and alarm
                // tyre image.
                if (TyreController.getInstance().getLfData().isPressAlarm() ||
                        TyreController.getInstance().getLfData().isTempAlarm() ||
                        TyreController.getInstance().getLfData().isVoltageAlarm()) {
                    view_lf_data.setBackground(getDrawable(R.mipmap.main_bg_alarm));
                    iv_lf_tyre.setImageDrawable(getDrawable(R.mipmap.main_alarm_tyre));
                } else {
                    view_lf_data.setBackground(getDrawable(R.mipmap.main_bg));
                    iv_lf_tyre.setImageDrawable(getDrawable(R.mipmap.main_tyre));
                }

                tv_rf_press.setText(TyreController.getInstance().getRfData().getPressure());
                tv_rf_temp.setText(TyreController.getInstance().getRfData().getTemp());
                tv_rf_vol.setText(TyreController.getInstance().getRfData().getVoltage());
                tv_rf_press_unit.setText(TyreController.unitPress);
                tv_rf_temp_unit.setText(TyreController.unitTemp);
                if (TyreController.getInstance().getRfData().isPressAlarm()) {
                    iv_rf_press.setVisibility(View.VISIBLE);
                } else {
                    iv_rf_press.setVisibility(View.GONE);
                }
                if (TyreController.getInstance().getRfData().isTempAlarm()) {
                    iv_rf_temp.setVisibility(View.VISIBLE);
                } else {
                    iv_rf_temp.setVisibility(View.GONE);
                }
                if (TyreController.getInstance().getRfData().isVoltageAlarm()) {
                    iv_rf_vol.setVisibility(View.VISIBLE);
                } else {
                    iv_rf_vol.setVisibility(View.GONE);
                }
                if (TyreController.getInstance().getRfData().isPressAlarm() ||
                        TyreController.getInstance().getRfData().isTempAlarm() ||
                        TyreController.getInstance().getRfData().isVoltageAlarm()) {
                    view_rf_data.setBackground(getDrawable(R.mipmap.main_bg_alarm));
                    iv_rf_tyre.setImageDrawable(getDrawable(R.mipmap.main_alarm_tyre));
                } else {
                    view_rf_data.setBackground(getDrawable(R.mipmap.main_bg));
                    iv_rf_tyre.setImageDrawable(getDrawable(R.mipmap.main_tyre));
                }

                tv_lr_press.setText(TyreController.getInstance().getLrData().getPressure());
                tv_lr_temp.setText(TyreController.getInstance().getLrData().getTemp());
                tv_lr_vol.setText(TyreController.getInstance().getLrData().getVoltage());
                tv_lr_press_unit.setText(TyreController.unitPress);
                tv_lr_temp_unit.setText(TyreController.unitTemp);
                if (TyreController.getInstance().getLrData().isPressAlarm()) {
                    iv_lr_press.setVisibility(View.VISIBLE);
                } else {
                    iv_lr_press.setVisibility(View.GONE);
                }
                if (TyreController.getInstance().getLrData().isTempAlarm()) {
                    iv_lr_temp.setVisibility(View.VISIBLE);
                } else {
                    iv_lr_temp.setVisibility(View.GONE);
                }
                if (TyreController.getInstance().getLrData().isVoltageAlarm()) {
                    iv_lr_vol.setVisibility(View.VISIBLE);
                } else {
                    iv_lr_vol.setVisibility(View.GONE);
                }
                if (TyreController.getInstance().getLrData().isPressAlarm() ||
                        TyreController.getInstance().getLrData().isTempAlarm() ||
                        TyreController.getInstance().getLrData().isVoltageAlarm()) {
                    view_lr_data.setBackground(getDrawable(R.mipmap.main_bg_alarm));
                    iv_lr_tyre.setImageDrawable(getDrawable(R.mipmap.main_alarm_tyre));
                } else {
                    view_lr_data.setBackground(getDrawable(R.mipmap.main_bg));
                    iv_lr_tyre.setImageDrawable(getDrawable(R.mipmap.main_tyre));
                }

                // alarmNotify runs once per refresh, on the UI thread, between the lr and rr
                // panels, with this activity passed as its context.
                TyreController.getInstance().alarmNotify(MainActivity.this);

                tv_rr_press.setText(TyreController.getInstance().getRrData().getPressure());
                tv_rr_temp.setText(TyreController.getInstance().getRrData().getTemp());
                tv_rr_vol.setText(TyreController.getInstance().getRrData().getVoltage());
                tv_rr_press_unit.setText(TyreController.unitPress);
                tv_rr_temp_unit.setText(TyreController.unitTemp);
                if (TyreController.getInstance().getRrData().isPressAlarm()) {
                    iv_rr_press.setVisibility(View.VISIBLE);
                } else {
                    iv_rr_press.setVisibility(View.GONE);
                }
                if (TyreController.getInstance().getRrData().isTempAlarm()) {
                    iv_rr_temp.setVisibility(View.VISIBLE);
                } else {
                    iv_rr_temp.setVisibility(View.GONE);
                }
                if (TyreController.getInstance().getRrData().isVoltageAlarm()) {
                    iv_rr_vol.setVisibility(View.VISIBLE);
                } else {
                    iv_rr_vol.setVisibility(View.GONE);
                }
                if (TyreController.getInstance().getRrData().isPressAlarm() ||
                        TyreController.getInstance().getRrData().isTempAlarm() ||
                        TyreController.getInstance().getRrData().isVoltageAlarm()) {
                    view_rr_data.setBackground(getDrawable(R.mipmap.main_bg_alarm));
                    iv_rr_tyre.setImageDrawable(getDrawable(R.mipmap.main_alarm_tyre));
                } else {
                    view_rr_data.setBackground(getDrawable(R.mipmap.main_bg));
                    iv_rr_tyre.setImageDrawable(getDrawable(R.mipmap.main_tyre));
                }

            }
        });
    }

    /**
     * A second call finds refreshTimer null and does nothing.
     */
    private void cancelTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The permission is only requested here, never on start-up. A refusal sets isDenied, which
        // suppresses further prompts. A permission granted since, in the system settings, starts
        // the scan that is not running yet. refreshView always runs so the panels show current
        // data even before scanning starts.
        if (!hasPermission()) {
            if (!isDenied) {
                requestPermission(this);
            }
        } else if (refreshTimer == null) {
            startScanBle();
        }
        refreshView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling ends the Timer thread, which would otherwise keep calling refreshView and
        // keep a reference to this activity after it is destroyed.
        cancelTimer();
    }

    /**
     * Runtime permissions exist only from API 23 (M); below that the install-time grant applies,
     * so the check reports true.
     */
    public boolean hasPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        }
    }

    /**
     * Below API 23 no prompt is shown and no result callback follows.
     */
    public void requestPermission(Activity context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                // An empty result array means the request was interrupted before the user
                // answered; isDenied stays false, so the next onResume asks again.
                if (grantResults.length > 0) {
                    // Only index 0 is read because the request asks for a single permission.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startScanBle();
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        isDenied = true;
                    }
                } else {
                    Log.e("MainActivity", "no result for the location permission");
                }
                break;
            default:
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so a back press does only what
        // IntentWrapper.onBackPressed does with this activity.
        IntentWrapper.onBackPressed(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.tv_IgnoringBattery:
                IntentWrapper.whiteListMatters(this, "胎压监测服务的持续运行",true);
                break;
        }
    }
}
