/*
 * Converts pressure, temperature and voltage readings between display units and formats them as
 * strings. Pressure goes through a common base: pressToBasePsi turns a gauge value in the source
 * unit into ten times absolute psi, and pressUnitChange divides that back down and converts it
 * into the target gauge unit. Both steps zero out values below a small cutoff. Null readings
 * become "---", and an empty target unit yields "no output type".
 */
package com.obririx.tpms.utils;

import android.text.TextUtils;

import java.text.DecimalFormat;

public class UnitChangeUtils {

    public static int tempF2C(float f) {
        // Truncates the input before converting and again after dividing, so 100.9 becomes 100,
        // then 68 / 1.8 = 37.7, returned as 37; negative results truncate toward zero.
        int i = (int) f;
        int i1 = i - 32;
        return (int)(i1 / 1.8);
    }

    public static int tempC2F(float c) {
        // Truncation happens first, so 37.9 is treated as 37 and gives 98.6, returned as 98.
        int i = (int) c;
        double i1 = i * 1.8 + 32;
        return (int) i1;
    }

    // 温度转化
    public static String tempUnitChange(String DefaultUnit, Float beConvert, String outputType) {
        if (beConvert == null)
            return "---";
        if (TextUtils.isEmpty(outputType))
            return "no output type";

        // DefaultUnit must be non-null; when the two units match or either is unrecognised, the
        // value is only truncated to an int.
        if (DefaultUnit.equals("°C")) {
            if (outputType.equals("F")) {
                return String.valueOf(tempC2F(beConvert));
            }
            else return String.valueOf(beConvert.intValue());
        } else if (DefaultUnit.equals("F")) {
            if (outputType.equals("°C")) {
                return String.valueOf(tempF2C(beConvert));
            }
            else return String.valueOf(beConvert.intValue());
        }
        return String.valueOf(beConvert.intValue());
    }

    /**
     * 1 Bar = 100 kPa
     * 1 Mpa = 1000 kPa
     * 1 Mpa = 10 Bar
     * 1 Mpa = 145 Psi
     * 14.5 Psi = 1Bar
     * 1Bar = 0.1 MPa
     * 1Psi = 6.894757 kPa
     * 1Psi = 0.0703 kg/cm2
     *
     * 返回值为绝对压力 (Psi) 的 10 倍，未知单位返回 0
     */
    public static float pressToBasePsi(String originalUnit, Float pressValue){
        float BasePsiValue = 0;
        // An empty or null unit returns the value unchanged and not scaled by 10; an unrecognised
        // unit returns 0.
        if (TextUtils.isEmpty(originalUnit))
            return pressValue;
        switch (originalUnit) {
            case "Bar":
                // 负压过滤
                if (pressValue < 0.3254)
                    pressValue = 0f;
                // Adds one atmosphere in bar to get absolute pressure, then converts to psi times
                // 10: 2.0 bar gives (3.01325 / 0.06894757) * 10 ≈ 437.0.
                BasePsiValue = (float) ((pressValue + 1.01325F) / 0.06894757 * 10);
               break;
            case "kg/cm²":
                if (pressValue < 0.3515)
                    pressValue = 0f;
                BasePsiValue = (float) ((pressValue + 1.0332F) / 0.0703 * 10);
                break;
            case "kPa":
                if (pressValue < 34.47413)
                    pressValue = 0f;
                BasePsiValue = (float) ((pressValue + 101.325F) / 6.894757 * 10);
                break;
            case "Psi":
                if (pressValue < 5)
                    pressValue = 0f;
                BasePsiValue = (pressValue + 14.696F) * 10;
                break;
            default:
                break;
        }

        return BasePsiValue;
    }

    // 压力单位转化
    public static String pressUnitChange(String DefaultUnit, Float beConvert, String outputType) {
        float changeResult;
        float changeValue;
        if (beConvert == null)
            return "---";
        if (TextUtils.isEmpty(outputType))
            return "no output type";
        // Brings the value back to absolute psi, so 2.0 bar becomes about 43.70, and Psi output
        // then subtracts 14.696 to give "29.0".
        changeValue = pressToBasePsi(DefaultUnit, beConvert) / 10;

        switch (outputType) {
            case "Bar":
                DecimalFormat df = new DecimalFormat("######0.00");
                // Subtracting one atmosphere returns to gauge pressure, and readings under the
                // cutoff show as 0.00; DecimalFormat rounds half-even to two places.
                changeResult = (float) ((float) (changeValue * 0.06894757) - 1.01325);
                if (changeResult < 0.3254)
                    changeResult = 0;
                return df.format(changeResult);
            case "kg/cm²":
                DecimalFormat df1 = new DecimalFormat("######0.00");
                changeResult = (float) ((float) (changeValue * 0.0703) - 1.0332);
                if (changeResult < 0.3515)
                    changeResult = 0;
                return df1.format(changeResult);
            case "Psi":
                DecimalFormat df2 = new DecimalFormat("######0.0");
                changeResult = (float) (changeValue - 14.696);
                if (changeResult < 5)
                    changeResult = 0;
                return df2.format(changeResult);
            case "kPa":
                DecimalFormat df3 = new DecimalFormat("######0.0");
                changeResult = (float) ((float) (changeValue * 6.894757) - 101.325);
                if (changeResult < 34.47413)
                    changeResult = 0;
                return df3.format(changeResult);
            default:
                // An unknown output unit yields "0.0" whatever the input.
                return "0.0";
        }
    }

    // 电压单位转化
    public static String getmV2V(Float mV) {
        if (mV == null)
            return "---";
        DecimalFormat df = new DecimalFormat("######0.0");
        // Divides by 10 and keeps one decimal, so 125 becomes "12.5".
        float V = mV / 10;
        return df.format(V);
    }
}
