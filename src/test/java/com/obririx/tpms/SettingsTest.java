/*
 * Drives SettingActivity and MainActivity under Robolectric and checks that unit choices, limits
 * and toggles land in TyreController's static fields, show on both screens and come back after the
 * controller is rebuilt by initData. Both screens share those statics, so order matters: settings
 * change first, then main.onResume makes the main screen pick them up.
 */
package com.obririx.tpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;

import com.obririx.tpms.control.TyreController;
import com.obririx.tpms.utils.UnitChangeUtils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SettingsTest extends AppTestCase {

    /**
     * Gives the resource id the ImageView's current drawable was created from, so a toggle's on or
     * off picture can be compared with a mipmap id.
     */
    private static int imageOf(SettingActivity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsChangeUnitsLimitsAndTogglesAndAreRestoredAtNextLaunch() {
        MainActivity main = launch(MainActivity.class, null).get();
        main.findViewById(R.id.iv_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        SettingActivity setting = launch(SettingActivity.class, null).get();
        assertTrue(setting.findViewById(R.id.tv_unit_psi).isSelected());

        setting.findViewById(R.id.tv_unit_kpa).performClick();
        setting.findViewById(R.id.tv_unit_f).performClick();
        assertTrue(setting.findViewById(R.id.tv_unit_kpa).isSelected());
        assertFalse(setting.findViewById(R.id.tv_unit_psi).isSelected());
        assertEquals("kPa", text(setting, "tv_high_press_unit"));
        // Launching SettingActivity separately does not resume main again, so onResume is called
        // by hand to make it re-read the units.
        main.onResume();
        assertEquals("kPa", text(main, "tv_rr_press_unit"));
        assertEquals("F", text(main, "tv_rr_temp_unit"));

        ((EditText) setting.findViewById(R.id.edit_high_press)).setText("250");
        ((EditText) setting.findViewById(R.id.edit_temp_high)).setText("140");
        // Limits typed in kPa are kept in Psi, so 250 kPa reads back as 36.3 once the unit is Psi
        // again.
        assertEquals(UnitChangeUtils.pressToBasePsi("kPa", 250f), TyreController.highLimitPress, 0.001);
        // 140 °F is kept as 60, since (140 − 32) × 5 / 9 = 60, and the field shows 60 again after
        // switching to °C.
        assertEquals(60, TyreController.highLimitTemp, 0.001);
        setting.findViewById(R.id.tv_unit_psi).performClick();
        setting.findViewById(R.id.tv_unit_c).performClick();
        assertEquals("36.3", text(setting, "edit_high_press"));
        assertEquals("60", text(setting, "edit_temp_high"));

        setting.findViewById(R.id.iv_alarm).performClick();
        setting.findViewById(R.id.iv_vibrate).performClick();
        assertTrue(TyreController.flagAlarm);
        assertTrue(TyreController.flagVibrate);
        assertEquals(R.mipmap.setting_open, imageOf(setting, R.id.iv_alarm));
        assertEquals(R.mipmap.setting_open, imageOf(setting, R.id.iv_vibrate));

        // Dropping the singleton and clearing the statics means initData must rebuild them from
        // what was saved, as at a fresh launch.
        ReflectionHelpers.setStaticField(TyreController.class, "instance", null);
        TyreController.unitPress = null;
        TyreController.highLimitPress = 0;
        TyreController.flagAlarm = false;
        TyreController.flagVibrate = false;
        TyreController.getInstance().initData();
        // Psi and °C return because they were the last units picked before the reset.
        assertEquals("Psi", TyreController.unitPress);
        assertEquals("°C", TyreController.unitTemp);
        assertEquals(UnitChangeUtils.pressToBasePsi("kPa", 250f), TyreController.highLimitPress, 0.001);
        assertEquals(60, TyreController.highLimitTemp, 0.001);
        assertTrue(TyreController.flagAlarm);
        assertTrue(TyreController.flagVibrate);
    }

    @Test
    public void emptyOrUnfinishedLimitKeepsThePreviousOne() {
        SettingActivity setting = launch(SettingActivity.class, null).get();
        EditText low = setting.findViewById(R.id.edit_low_press);
        low.setText("30");
        float kept = TyreController.lowLimitPress;
        assertEquals(UnitChangeUtils.pressToBasePsi("Psi", 30f), kept, 0.001);
        // Neither an empty field nor a lone "." parses as a number, so the 30 Psi limit must stay.
        low.setText("");
        low.setText(".");
        assertEquals(kept, TyreController.lowLimitPress, 0.001);
    }
}
