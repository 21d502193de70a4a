/*
 * Settings screen for the display units, the pressure and temperature alarm limits, and the alarm
 * and vibrate switches, all kept as static state on TyreController. refreshView copies that state
 * into the views: it marks the chosen unit buttons, labels the limit fields, swaps the switch
 * icons and fills the three limit fields through UnitChangeUtils. Unit buttons and switches write
 * through TyreController setters in onClick and then call refreshView again. Edits in the limit
 * fields go back through TextWatchers, which the isCloseTextListener flag silences while
 * refreshView fills the fields itself.
 */
package com.obririx.tpms;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririx.tpms.control.TyreController;
import com.obririx.tpms.utils.UnitChangeUtils;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_right;
    private TextView tv_title;
    private TextView tv_unit_c, tv_unit_f, tv_unit_bar, tv_unit_psi, tv_unit_kg_cm, tv_unit_kpa;
    private EditText edit_high_press, edit_low_press, edit_temp_high;
    private TextView tv_high_press_unit, tv_low_press_unit, tv_temp_unit;
    private ImageView iv_alarm, iv_vibrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        refreshView();
    }

    private void initView() {
        tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.setting));
        tv_right = findViewById(R.id.tv_right);
        // The header's right-hand button serves as the entry to PairActivity; onClick handles it
        // under R.id.tv_right.
        tv_right.setText(getString(R.string.pair));
        tv_right.setOnClickListener(this);
        tv_right.setVisibility(View.VISIBLE);
        findViewById(R.id.iv_back).setOnClickListener(this);

        tv_unit_c = findViewById(R.id.tv_unit_c);
        tv_unit_f = findViewById(R.id.tv_unit_f);
        tv_unit_bar = findViewById(R.id.tv_unit_bar);
        tv_unit_psi = findViewById(R.id.tv_unit_psi);
        tv_unit_kg_cm = findViewById(R.id.tv_unit_kg_cm);
        tv_unit_kpa = findViewById(R.id.tv_unit_kpa);

        tv_unit_c.setOnClickListener(this);
        tv_unit_f.setOnClickListener(this);
        tv_unit_bar.setOnClickListener(this);
        tv_unit_psi.setOnClickListener(this);
        tv_unit_kg_cm.setOnClickListener(this);
        tv_unit_kpa.setOnClickListener(this);

        edit_high_press = findViewById(R.id.edit_high_press);
        tv_high_press_unit = findViewById(R.id.tv_high_press_unit);
        edit_low_press = findViewById(R.id.edit_low_press);
        tv_low_press_unit = findViewById(R.id.tv_low_press_unit);
        edit_temp_high = findViewById(R.id.edit_temp_high);
        tv_temp_unit = findViewById(R.id.tv_temp_unit);

        iv_alarm = findViewById(R.id.iv_alarm);
        iv_vibrate = findViewById(R.id.iv_vibrate);
    }


    /**
     * Deselects all six unit buttons first, so that after a unit change only the new one stays
     * highlighted. A stored unit string that matches none of the literals leaves its group with
     * nothing selected. The strings "°C", "F", "Bar", "Psi", "kg/cm²" and "kPa" must match those
     * passed to the setters in onClick.
     */
    private void refreshView() {
        tv_unit_c.setSelected(false);
        tv_unit_f.setSelected(false);
        tv_unit_bar.setSelected(false);
        tv_unit_psi.setSelected(false);
        tv_unit_kg_cm.setSelected(false);
        tv_unit_kpa.setSelected(false);

        if ("°C".equals(TyreController.unitTemp)) {
            tv_unit_c.setSelected(true);
        } else if ("F".equals(TyreController.unitTemp)) {
            tv_unit_f.setSelected(true);
        }
        if ("Bar".equals(TyreController.unitPress)) {
            tv_unit_bar.setSelected(true);
        } else if ("Psi".equals(TyreController.unitPress)) {
            tv_unit_psi.setSelected(true);
        } else if ("kg/cm²".equals(TyreController.unitPress)) {
            tv_unit_kg_cm.setSelected(true);
        } else if ("kPa".equals(TyreController.unitPress)) {
            tv_unit_kpa.setSelected(true);
        }

        // The stored unit strings are shown as they are, as the labels beside the limit fields.
        tv_temp_unit.setText(TyreController.unitTemp);
        tv_high_press_unit.setText(TyreController.unitPress);
        tv_low_press_unit.setText(TyreController.unitPress);

        if (TyreController.flagAlarm) {
            iv_alarm.setImageDrawable(getDrawable(R.mipmap.setting_open));
        } else {
            iv_alarm.setImageDrawable(getDrawable(R.mipmap.setting_close));
        }

        if (TyreController.flagVibrate) {
            iv_vibrate.setImageDrawable(getDrawable(R.mipmap.setting_open));
        } else {
            iv_vibrate.setImageDrawable(getDrawable(R.mipmap.setting_close));
        }

        // Setting a click listener again on each refresh replaces the earlier one on that view.
        iv_alarm.setOnClickListener(this);
        iv_vibrate.setOnClickListener(this);

        // Suppress the watchers while the fields are filled programmatically
        isCloseTextListener = true;

        // The fields are filled from the stored limits, passed through UnitChangeUtils with the
        // current unit. On a later refresh, watchers attached by earlier calls are already
        // listening. Without the flag, these setText calls would send the shown text back into the
        // limit setters.
        edit_high_press.setText(UnitChangeUtils.pressUnitChange("", TyreController.highLimitPress, TyreController.unitPress));
        edit_low_press.setText(UnitChangeUtils.pressUnitChange("", TyreController.lowLimitPress, TyreController.unitPress));
        edit_temp_high.setText(UnitChangeUtils.tempUnitChange("°C", TyreController.highLimitTemp, TyreController.unitTemp));

        // Cleared before the watchers below are attached, so that the user's own typing is
        // handled.
        isCloseTextListener = false;

        edit_high_press.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke fires afterTextChanged, so the limit follows the field as it is
                // typed. Typing "32.5" stores 3, 32, 32 and 32.5 in turn, because Float.valueOf
                // accepts "32.". An emptied field or a non-number such as "-" leaves the stored
                // limit as it was.
                if (isCloseTextListener) {
                    return;
                }
                if (TextUtils.isEmpty(s.toString())) {
                    return;
                }
                try {
                    TyreController.setHighLimitPress(Float.valueOf(s.toString()));
                } catch (NumberFormatException e) {
                    // incomplete number such as "." while typing
                    return;
                }
                Log.w("test123", "addTextChangedListener highLimitPress" + TyreController.highLimitPress);
            }
        });
        edit_low_press.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same guards as the high-pressure watcher, storing through setLowLimitPress
                // instead.
                if (isCloseTextListener) {
                    return;
                }
                if (TextUtils.isEmpty(s.toString())) {
                    return;
                }
                try {
                    TyreController.setLowLimitPress(Float.valueOf(s.toString()));
                } catch (NumberFormatException e) {
                    // incomplete number such as "." while typing
                    return;
                }
                Log.w("test123", "addTextChangedListener lowLimitPress" + TyreController.lowLimitPress);

            }
        });
        edit_temp_high.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same guards again; the parsed value goes to setHighLimitTemp.
                if (isCloseTextListener) {
                    return;
                }
                if (TextUtils.isEmpty(s.toString())) {
                    return;
                }
                try {
                    TyreController.setHighLimitTemp(Float.valueOf(s.toString()));
                } catch (NumberFormatException e) {
                    // incomplete number such as "." while typing
                    return;
                }
                Log.w("test123", "addTextChangedListener highLimitTemp" + TyreController.highLimitTemp);
            }
        });


    }

    /**
     * Read by all three watchers. refreshView sets it to true only while it fills the fields
     * itself.
     */
    private boolean isCloseTextListener = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_right:
                startActivity(new Intent(SettingActivity.this, PairActivity.class));
                break;
            case R.id.tv_unit_c:
                // Each unit button stores its literal through the static setter and then redraws.
                // The redraw also relabels the fields and refills them through UnitChangeUtils for
                // the new unit.
                TyreController.setUnitTemp("°C");
                refreshView();
                break;
            case R.id.tv_unit_f:
                TyreController.setUnitTemp("F");
                refreshView();
                break;
            case R.id.tv_unit_bar:
                TyreController.setUnitPress("Bar");
                refreshView();
                break;
            case R.id.tv_unit_psi:
                TyreController.setUnitPress("Psi");
                refreshView();
                break;
            case R.id.tv_unit_kg_cm:
                TyreController.setUnitPress("kg/cm²");
                refreshView();
                break;
            case R.id.tv_unit_kpa:
                TyreController.setUnitPress("kPa");
                refreshView();
                break;


            case R.id.iv_alarm:
                // Each toggle takes the current static flag as the old value and stores its
                // negation. The vibrate setter also receives this activity.
                TyreController.getInstance().setFlagAlarm(!TyreController.flagAlarm);
                refreshView();
                break;
            case R.id.iv_vibrate:
                TyreController.getInstance().setFlagVibrate(SettingActivity.this, !TyreController.flagVibrate);
                refreshView();
                break;
        }
    }
}
