/*
 * Holds one wheel's pairing and latest sensor readings, and formats them for display. The wheel
 * code and sensor address are plain fields. Temperature, pressure and voltage stay null until a
 * reading is set. The getters convert stored values into the units held in TyreController's static
 * fields. The alarm checks compare the stored values with TyreController's static limits directly,
 * with no unit conversion.
 */
package com.obririx.tpms.bean;

import com.obririx.tpms.control.TyreController;
import com.obririx.tpms.utils.UnitChangeUtils;

public class TyreData {

    public static final String DEFAULT_VAL = "---";

    public static final String TYPE_LF_TYRE = "lf";
    public static final String TYPE_RF_TYRE = "rf";
    public static final String TYPE_LR_TYRE = "lr";
    public static final String TYPE_RR_TYRE = "RR";

    private String mac;
    private String type;
    private Float temp = null;
    private Float pressure = null;
    private Float voltage = null;

    public static final String UNIT_TEMP_C = "°C";
    public static final String UNIT_TEMP_F = "F";
    public static final String UNIT_PRESS_PSI = "Psi";
    public static final String UNIT_PRESS_KPA = "kPa";
    public static final String UNIT_PRESS_BAR = "Bar";
    public static final String UNIT_PRESS_KGCM2 = "kg/cm²";

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTemp() {
        // The stored temperature is treated as °C and converted to TyreController.unitTemp on
        // every read.
        return UnitChangeUtils.tempUnitChange(UNIT_TEMP_C, temp, TyreController.unitTemp);
    }

    public void setTemp(float temp) {
        this.temp = temp;
    }

    public String getPressure() {
        return UnitChangeUtils.pressUnitChange(null, pressure, TyreController.unitPress);
    }

    public void setPressure(float pressure) {
        // Readings under 246.96 are stored as 0 instead of the received value, so isPressAlarm
        // then compares 0 with the low limit.
        this.pressure = pressure < 246.96 ? 0 : pressure;
    }

    public String getVoltage() {
        return UnitChangeUtils.getmV2V(voltage);
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
    }

    public boolean isPressAlarm() {
        // All three alarm checks return false while alarms are switched off. They also return
        // false while the reading is null, which is the state before any reading and after
        // clearData.
        if (!TyreController.flagAlarm) {
            return false;
        }
        if (pressure == null) {
            return false;
        }
        // Both bounds are strict: a pressure equal to either limit does not alarm.
        if (pressure > TyreController.highLimitPress || pressure < TyreController.lowLimitPress) {
            return true;
        }
        return false;
    }

    public boolean isVoltageAlarm() {
        if (!TyreController.flagAlarm) {
            return false;
        }
        if (voltage == null) {
            return false;
        }
        // The limit is inclusive: a voltage equal to lowLimitVoltage already raises the alarm.
        if (voltage <= TyreController.lowLimitVoltage) {
            return true;
        }
        return false;
    }

    public boolean isTempAlarm() {
        if (!TyreController.flagAlarm) {
            return false;
        }
        if (temp == null) {
            return false;
        }
        // Temperature has only an upper limit, so low readings never alarm.
        if (temp > TyreController.highLimitTemp) {
            return true;
        }
        return false;
    }

    public static String getType(String type) {
        if (TYPE_LF_TYRE.equals(type)) {
            return "左前轮";
        } else if (TYPE_RF_TYRE.equals(type)) {
            return "右前轮";
        } else if (TYPE_LR_TYRE.equals(type)) {
            return "左后轮";
        } else if (TYPE_RR_TYRE.equals(type)) {
            return "右后轮";
        }
        // Unknown codes, null, and the empty code returned for an unpaired address all map to an
        // empty label.
        return "";
    }

    public void clearData(boolean clearMac){
        // The wheel code is always kept, so a cleared slot still knows its wheel. Clearing the
        // address as well unpairs the slot, because pairing is decided by matching addresses.
        if(clearMac){
            mac = "";
        }
        temp = null;
        voltage = null;
        pressure = null;
    }
}
