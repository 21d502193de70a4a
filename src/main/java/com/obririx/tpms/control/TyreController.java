/*
 * Central state for the four wheel slots. It restores the slots and the user's units, limits and
 * alarm switches from preferences. It decodes sensor broadcasts from BLE scan results into the
 * matching slot, and it drives the sound and vibration alarm. initData must run before anything
 * that touches a slot, because the four TyreData fields stay null until then. Scan results pass
 * from parsingDataFromScanResult to parseData, which matches the sender's address to a slot,
 * stores the readings and saves that slot as JSON. alarmNotify then checks every slot and starts
 * or stops sound and vibration.
 */
package com.obririx.tpms.control;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.obririx.tpms.R;
import com.obririx.tpms.bean.IBeaconClass;
import com.obririx.tpms.bean.TyreData;
import com.obririx.tpms.utils.SharePreferenceUtil;
import com.obririx.tpms.utils.UnitChangeUtils;
import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

public class TyreController {

    private static TyreController instance = null;

    /**
     * Only advertisements whose device name equals this string are treated as tyre sensors.
     */
    public static final String model = "SY-4300";

    private TyreData lfData;
    private TyreData rfData;
    private TyreData lrData;
    private TyreData rrData;

    /**
     * Pressure limits are stored after conversion by pressToBasePsi, and the temperature limit is
     * stored in °C, whatever unit the user entered them in. TyreData compares readings with these
     * values directly.
     */
    public static float highLimitPress;
    public static float lowLimitPress;
    public static float lowLimitVoltage = 25f;
    public static float highLimitTemp;
    public static boolean flagAlarm = true;
    public static boolean flagVibrate;

    public static String unitTemp = "°C";
    public static String unitPress = "Psi";

    private MediaPlayer mPlayer = null;
    /**
     * True while the current alarm episode is sounding. alarmNotify uses it to start the sound
     * once instead of on every scan.
     */
    private boolean isAlarming = false;
    private Vibrator myVibrator;
    private Timer vibratorTimer = null;

    public static Gson mGson = new Gson();


    /**
     * 获取Instance
     *
     * @return instance
     */
    public static TyreController getInstance() {
        if (instance == null) {
            instance = new TyreController();
        }
        return instance;
    }

    private TyreController() {
    }

    /**
     * 初始化数据
     */
    public void initData() {
        // Each slot is restored the same way. With nothing saved it gets a fresh TyreData with its
        // wheel code and no address. Otherwise the saved JSON brings back the address and code,
        // and clearData(false) drops readings from a past session so they neither show nor alarm
        // before a new broadcast arrives.
        String lfStr = SharePreferenceUtil.getString("lf_data");
        if (TextUtils.isEmpty(lfStr)) {
            lfData = new TyreData();
            lfData.setType(TyreData.TYPE_LF_TYRE);
        } else {
            lfData = mGson.fromJson(lfStr, TyreData.class);
            lfData.clearData(false);
        }

        String rfStr = SharePreferenceUtil.getString("rf_data");
        if (TextUtils.isEmpty(rfStr)) {
            rfData = new TyreData();
            rfData.setType(TyreData.TYPE_RF_TYRE);
        } else {
            rfData = mGson.fromJson(rfStr, TyreData.class);
            rfData.clearData(false);
        }

        String lrStr = SharePreferenceUtil.getString("lr_data");
        if (TextUtils.isEmpty(lrStr)) {
            lrData = new TyreData();
            lrData.setType(TyreData.TYPE_LR_TYRE);
        } else {
            lrData = mGson.fromJson(lrStr, TyreData.class);
            lrData.clearData(false);

        }

        String rrStr = SharePreferenceUtil.getString("rr_data");
        if (TextUtils.isEmpty(rrStr)) {
            rrData = new TyreData();
            rrData.setType(TyreData.TYPE_RR_TYRE);
        } else {
            rrData = mGson.fromJson(rrStr, TyreData.class);
            rrData.clearData(false);
        }

        // The units fall back to Psi and °C when none were saved.
        unitPress = SharePreferenceUtil.getString("unit_press");
        unitTemp = SharePreferenceUtil.getString("unit_temp");
        if (TextUtils.isEmpty(unitPress)) {
            unitPress = TyreData.UNIT_PRESS_PSI;
        }
        if (TextUtils.isEmpty(unitTemp)) {
            unitTemp = TyreData.UNIT_TEMP_C;
        }

        highLimitPress = SharePreferenceUtil.getFloat("highLimitPress");
        lowLimitPress = SharePreferenceUtil.getFloat("lowLimitPress");
        // The key is spelled hightLimitTemp both here and in setHighLimitTemp. The two must stay
        // identical, or the saved limit is not found.
        highLimitTemp = SharePreferenceUtil.getFloat("hightLimitTemp");
        flagAlarm = SharePreferenceUtil.getBoolean("flagAlarm");
        flagVibrate = SharePreferenceUtil.getBoolean("flagVibrate");
    }

    /**
     * 从扫描到的设备信息中解析数据
     *
     * @param result
     */
    public void parsingDataFromScanResult(ScanResult result) {
        if (result == null) {
            return;
        }
        // Calling equals on the constant means a null device name just fails the check.
        String name = result.getDevice().getName();
        // 先识别一下该设备是不是胎压设备
        if (!model.equals(name)) {
            return;
        }
        String mac = result.getDevice().getAddress();
        if (TextUtils.isEmpty(mac)) {
            return;
        }

        // Some results come without a scan record, and then there is nothing to read.
        if (result.getScanRecord() == null) {
            return;
        }
        parseData(mac, result.getScanRecord().getBytes());

    }

    /**
     * 解析蓝牙广播中的部分
     *
     * @param mac  蓝牙设备mac
     * @param data 蓝牙广播
     */
    private void parseData(String mac, byte[] data) {
        if (data == null) {
            return;
        }

        // The record is read as the custom layout when every byte from index 22 on is zero, and as
        // an iBeacon otherwise. A custom-looking record whose header does not match is dropped
        // without an iBeacon attempt.
        boolean isObririxAdapter = isRightBleData(data);

        TyreData tyre = null;
        String key = null;
        if (isObririxAdapter) {
            if (data.length > 15 && (data[0] & 0xff) == 0x08 && (data[10] & 0xff) == 0xFF) {
                // 自定义蓝牙广播的转接板

                if (mac.equals(lfData.getMac())) {
                    tyre = lfData;
                    key = "lf_data";
                } else if (mac.equals(rfData.getMac())) {
                    tyre = rfData;
                    key = "rf_data";
                } else if (mac.equals(lrData.getMac())) {
                    tyre = lrData;
                    key = "lr_data";
                } else if (mac.equals(rrData.getMac())) {
                    tyre = rrData;
                    key = "rr_data";
                }
                if (tyre == null) {
                    return;
                }

                // Voltage and temperature are single signed bytes, so values above 0x7F come out
                // negative. Pressure is the big-endian pair at indexes 14 and 15, so 0x01, 0x2C
                // gives 300.
                int vol = data[12];
                int temp = data[13];
                int pressure = TyreController.byteArrayToInt(new byte[]{0, 0, data[14], data[15]});
                Log.w("test123", "voltage " + vol + " temp " + temp + " press " + pressure);
                tyre.setVoltage(vol);
                tyre.setTemp(temp);
                tyre.setPressure(pressure);

                // The slot is saved after every reading, so the stored JSON holds the latest
                // values until initData clears them on the next start.
                SharePreferenceUtil.putString(key, mGson.toJson(tyre));
            }

        } else {
            // 如果蓝牙广播中没有自定义数据段，则判断为iBeacon，使用IBeacon解析方式
            IBeaconClass.iBeacon iBeacon = IBeaconClass.fromScanData(data);
            if (iBeacon == null) {
                return;
            }

            Log.w("test123", "IBeaconClass " + mGson.toJson(iBeacon) + "temp " + iBeacon.major % 0x100 + " V " + iBeacon.major / 0x100 + " Psi " + UnitChangeUtils.pressUnitChange(null, (float) iBeacon.minor, TyreController.unitPress));

            if (mac.equals(lfData.getMac())) {
                tyre = lfData;
                key = "lf_data";
            } else if (mac.equals(rfData.getMac())) {
                tyre = rfData;
                key = "rf_data";
            } else if (mac.equals(lrData.getMac())) {
                tyre = lrData;
                key = "lr_data";
            } else if (mac.equals(rrData.getMac())) {
                tyre = rrData;
                key = "rr_data";
            }

            if (tyre == null) {
                return;
            }

            // Major carries voltage in its high byte and temperature in its low byte, and minor
            // carries pressure. Major 0x1A2B gives voltage 0x1A = 26 and temperature 0x2B = 43.
            int vol = iBeacon.major / 0x100;
            int temp = iBeacon.major % 0x100;
            int press = iBeacon.minor;

            Log.w("test123", "voltage " + vol + " temp " + temp + " press " + press);

            tyre.setVoltage(vol);
            tyre.setTemp(temp);
            tyre.setPressure(press);

            SharePreferenceUtil.putString(key, mGson.toJson(tyre));
        }
    }

    public TyreData getLfData() {
        return lfData;
    }

    public TyreData getRfData() {
        return rfData;
    }

    public TyreData getLrData() {
        return lrData;
    }

    public TyreData getRrData() {
        return rrData;
    }

    public static byte[] intToByteArray(int a) {
        return new byte[]{
                (byte) ((a >> 24) & 0xFF),
                (byte) ((a >> 16) & 0xFF),
                (byte) ((a >> 8) & 0xFF),
                (byte) (a & 0xFF)
        };
    }

    /**
     * Builds a big-endian int, so {0, 0, 0x01, 0x2C} gives 300. Any length other than 4 yields 0.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int num = 0;

        if (bytes.length != 4) {
            return num;
        }

        num = ((bytes[0] & 0xFF) << 24)
                | ((bytes[1] & 0xFF) << 16)
                | ((bytes[2] & 0xFF) << 8)
                | (bytes[3] & 0xFF);
        return num;
    }

    // 第22字节之后全为0时视为自定义数据格式
    private boolean isRightBleData(byte[] rawData) {
        // Records of 22 bytes or fewer have no bytes from index 22 on, so they always count as the
        // custom layout.
        boolean isRight = true;
        for (int i = 22; i < rawData.length; i++) {
            if (rawData[i] != 0) {
                isRight = false;
                break;
            }
        }
        return isRight;
    }

    /**
     * Requires initData to have run. A null or empty address is never paired.
     */
    public boolean isPaired(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return false;
        }
        if (mac.equals(lfData.getMac()) || mac.equals(rfData.getMac()) || mac.equals(lrData.getMac()) || mac.equals(rrData.getMac())) {
            return true;
        }
        return false;
    }

    /**
     * mac must be non-null here. An address held by no slot yields the empty code.
     */
    public String getPairSite(String mac) {
        if (mac.equals(lfData.getMac())) {
            return TyreData.TYPE_LF_TYRE;
        } else if (mac.equals(rfData.getMac())) {
            return TyreData.TYPE_RF_TYRE;
        } else if (mac.equals(lrData.getMac())) {
            return TyreData.TYPE_LR_TYRE;
        } else if (mac.equals(rrData.getMac())) {
            return TyreData.TYPE_RR_TYRE;
        }
        return "";
    }

    public static float getHighLimitPress() {
        return highLimitPress;
    }

    public static void setHighLimitPress(float highLimitPress) {

        // The entered value is taken to be in the current unitPress and converted before it is
        // stored. The unit must therefore be set before the limit.
        TyreController.highLimitPress = UnitChangeUtils.pressToBasePsi(TyreController.unitPress, highLimitPress);
        SharePreferenceUtil.putFloat("highLimitPress", TyreController.highLimitPress);
    }

    public static float getLowLimitPress() {
        return lowLimitPress;
    }

    public static void setLowLimitPress(float lowLimitPress) {

        TyreController.lowLimitPress = UnitChangeUtils.pressToBasePsi(TyreController.unitPress, lowLimitPress);
        SharePreferenceUtil.putFloat("lowLimitPress", TyreController.lowLimitPress);
    }

    public static float getHighLimitTemp() {
        return highLimitTemp;
    }

    public static void setHighLimitTemp(float highLimitTemp) {

        // Only a °C setting is stored as given; any other unit is treated as Fahrenheit and
        // converted to °C.
        if (TyreData.UNIT_TEMP_C.equals(TyreController.unitTemp)) {
            TyreController.highLimitTemp = highLimitTemp;
        } else {
            TyreController.highLimitTemp = UnitChangeUtils.tempF2C(highLimitTemp);
        }

        SharePreferenceUtil.putFloat("hightLimitTemp", TyreController.highLimitTemp);
    }

    public static void setUnitPress(String unitPress) {
        // Changing the unit does not rescale stored limits, because limits are kept in base units.
        TyreController.unitPress = unitPress;
        SharePreferenceUtil.putString("unit_press", unitPress);
    }

    public static void setUnitTemp(String unitTemp) {
        TyreController.unitTemp = unitTemp;
        SharePreferenceUtil.putString("unit_temp", unitTemp);
    }

    public void setFlagAlarm(boolean flagAlarm) {
        TyreController.flagAlarm = flagAlarm;
        // Switching alarms off stops sound and vibration at once and clears isAlarming. When
        // alarms are switched back on, the next alarmNotify can then start them again.
        if (!TyreController.flagAlarm) {
            destroyMediaPlayer();
            cancelVibrate();
            isAlarming = false;
        }
        SharePreferenceUtil.putBoolean("flagAlarm", TyreController.flagAlarm);
    }

    public void setFlagVibrate(Context context, boolean flag) {
        TyreController.flagVibrate = flag;
        // Switching vibration on starts nothing by itself. During an ongoing alarm, alarmNotify
        // returns early, so vibration only begins with the next alarm episode.
        if (!TyreController.flagVibrate) {
            cancelVibrate();
        }
        SharePreferenceUtil.putBoolean("flagVibrate", TyreController.flagVibrate);
    }

    /**
     * Checks all three conditions on all four slots. During an ongoing alarm it returns early, so
     * the sound is created once per episode. Once every check clears, it releases the player,
     * stops vibration and resets isAlarming.
     */
    public void alarmNotify(Context context) {
        if (!TyreController.flagAlarm) {
            return;
        }
        if (lfData.isVoltageAlarm() || lfData.isTempAlarm() || lfData.isPressAlarm()
                || rfData.isVoltageAlarm() || rfData.isTempAlarm() || rfData.isPressAlarm()
                || lrData.isVoltageAlarm() || lrData.isTempAlarm() || lrData.isPressAlarm()
                || rrData.isVoltageAlarm() || rrData.isTempAlarm() || rrData.isPressAlarm()) {
            if (isAlarming) {
                return;
            }
            isAlarming = true;
            openMPlayer(context);
            if (TyreController.flagVibrate) {
                setVibrate(context);
            }
        } else {
            if (isAlarming) {
                destroyMediaPlayer();
                if (TyreController.flagVibrate) {
                    cancelVibrate();
                }
            }
            isAlarming = false;
        }
    }

    /**
     * The timer fires at once and then every 1000 ms, vibrating for 500 ms each time. A call made
     * while a timer exists does nothing.
     */
    public void setVibrate(final Context mContext) {
        if (vibratorTimer != null) {
            return;
        }
        vibratorTimer = new Timer();
        vibratorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The vibrator is looked up on the timer thread the first time and kept for later
                // ticks.
                if (myVibrator == null) {
                    myVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                }
                myVibrator.vibrate(500);
            }
        }, 0, 1000);
    }

    public void cancelVibrate() {
        if (vibratorTimer != null) {
            vibratorTimer.cancel();
            // Nulling the field lets a later setVibrate create a new timer, since a cancelled
            // Timer cannot be scheduled again.
            vibratorTimer = null;
        }
    }

    private void openMPlayer(final Context mContext) {
        // The alarm sound loops until destroyMediaPlayer is called.
        mPlayer = MediaPlayer.create(mContext, R.raw.alarm);
        mPlayer.setLooping(true);
        mPlayer.start();
    }

    private void destroyMediaPlayer() {
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            // Nulling the field makes later calls do nothing.
            mPlayer = null;
        }
    }

}
