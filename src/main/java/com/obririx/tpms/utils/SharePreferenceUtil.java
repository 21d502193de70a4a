/*
 * Wraps one private SharedPreferences store named "TPMS" in static typed getters and setters, so
 * callers read and write settings by key without holding a Context. The KEY_ constants name the
 * stored units, pressure and temperature limits, per-wheel data and alarm and vibrate flags. Each
 * getter has an overload that falls back to an empty string, 0, 0.0f or false when the key is
 * absent.
 */
package com.obririx.tpms.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obririx.tpms.TpmsApplication;

public class SharePreferenceUtil {
    /**
     * Opened once when the class is first loaded, so TpmsApplication.getInstance() must already
     * return a usable Context before any method here is called; every method shares this one
     * store.
     */
    private static SharedPreferences sharedPreferences = TpmsApplication.getInstance().getSharedPreferences("TPMS", Context.MODE_PRIVATE);

    /**
     * These string values are the persisted key names; changing one makes values saved under the
     * old name unreachable.
     */
    public static final String KEY_UNIT_PRESS = "unit_press";
    public static final String KEY_UNIT_TEMP = "unit_temp";
    public static final String KEY_LOW_PRESS = "lowLimitPress";
    public static final String KEY_HIGH_PRESS = "highLimitPress";
    public static final String KEY_HIGH_TEMP = "hightLimitTemp";
    public static final String KEY_LF_DATA = "lf_data";
    public static final String KEY_RF_DATA = "rf_data";
    public static final String KEY_LR_DATA = "lr_data";
    public static final String KEY_RR_DATA = "rr_data";
    public static final String KEY_FLAGALARM = "flagAlarm";
    public static final String KEY_FLAGVIBRATE = "flagVibrate";

    /**
     * 获取保存的数据，默认值为 defValue
     * @param key
     * @param defValue
     * @return
     */
    public static String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }
    /**
     * 获取保存的数据，默认值为""
     * @param key
     * @return
     */
    public static String getString(String key) {
        return SharePreferenceUtil.getString(key, "");
    }
    public static void putString(String key, String value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply() updates the in-memory store at once and writes to disk in the background, so a
        // following get sees the new value even before the write finishes.
        editor.apply();
    }

    /**
     * 获取保存的数据，默认值为 defValue
     * @param key
     * @param defValue
     * @return
     */
    public static int getInt(String key, int defValue) {
        // Reading a key that was stored with another type, for example through putString, throws
        // ClassCastException rather than returning defValue.
        return sharedPreferences.getInt(key, defValue);
    }
    /**
     * 获取保存的数据，默认值为 0
     * @param key
     * @return
     */
    public static int getInt(String key) {
        return SharePreferenceUtil.getInt(key, 0);
    }
    public static void putInt(String key, int value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * 获取保存的数据，默认值为 defValue
     * @param key
     * @param defValue
     * @return
     */
    public static float getFloat(String key, float defValue) {
        return sharedPreferences.getFloat(key, defValue);
    }
    /**
     * 获取保存的数据，默认值为 0.0f
     * @param key
     * @return
     */
    public static float getFloat(String key) {
        return SharePreferenceUtil.getFloat(key, 0.0f);
    }
    public static void putFloat(String key, float value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * 获取保存的数据，默认值为 defValue
     * @param key
     * @param defValue
     * @return
     */
    public static boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }
    /**
     * 获取保存的数据，默认值为 false
     * @param key
     * @return
     */
    public static boolean getBoolean(String key) {
        return SharePreferenceUtil.getBoolean(key, false);
    }
    public static void putBoolean(String key, boolean value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
