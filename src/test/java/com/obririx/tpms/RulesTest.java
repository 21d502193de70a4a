/*
 * Checks the conversion and parsing rules the screens rely on. Pressure is kept in tenths of
 * absolute Psi: pressToBasePsi turns a reading in a display unit into that base, and
 * pressUnitChange turns it back with the atmosphere taken off. Temperature and voltage formats,
 * iBeacon decoding, TyreController's choice between the adapter and iBeacon formats, and
 * TyreData's alarm limits are each tested with worked values.
 */
package com.obririx.tpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obririx.tpms.bean.IBeaconClass;
import com.obririx.tpms.bean.TyreData;
import com.obririx.tpms.control.TyreController;
import com.obririx.tpms.utils.UnitChangeUtils;

import org.junit.Test;

/**
 * The rules the jobs rest on: unit conversions, the two broadcast formats and the alarm rules.
 */
public class RulesTest extends AppTestCase {

    @Test
    public void pressureConvertsToBaseTenthsOfAbsolutePsiAndBack() {
        // 30 Psi plus 14.696 is 44.696, times ten 446.96; 2 Bar is 29.008 Psi, giving 437.03, the
        // same as 200 kPa; 2 kg/cm² is 28.447 Psi, giving 431.46.
        assertEquals(446.96, UnitChangeUtils.pressToBasePsi("Psi", 30f), 0.01);
        assertEquals(437.03, UnitChangeUtils.pressToBasePsi("Bar", 2f), 0.01);
        assertEquals(431.46, UnitChangeUtils.pressToBasePsi("kg/cm²", 2f), 0.01);
        assertEquals(437.03, UnitChangeUtils.pressToBasePsi("kPa", 200f), 0.01);
        // An unknown unit gives 0, while the empty unit passes the value through unchanged.
        assertEquals(0, UnitChangeUtils.pressToBasePsi("mmHg", 30f), 0);
        assertEquals(300, UnitChangeUtils.pressToBasePsi("", 300f), 0);

        // Back the other way, 446.96 is 30.0 Psi, 2.07 Bar, 2.11 kg/cm² and 206.8 kPa; Bar and
        // kg/cm² show two decimals, the others one.
        assertEquals("30.0", UnitChangeUtils.pressUnitChange(null, 446.96f, "Psi"));
        assertEquals("2.07", UnitChangeUtils.pressUnitChange(null, 446.96f, "Bar"));
        assertEquals("2.11", UnitChangeUtils.pressUnitChange(null, 446.96f, "kg/cm²"));
        assertEquals("206.8", UnitChangeUtils.pressUnitChange(null, 446.96f, "kPa"));
        // mmHg gives "0.0", a null reading "---" and an empty target unit the text "no output
        // type".
        assertEquals("0.0", UnitChangeUtils.pressUnitChange(null, 446.96f, "mmHg"));
        assertEquals("---", UnitChangeUtils.pressUnitChange(null, null, "Psi"));
        assertEquals("no output type", UnitChangeUtils.pressUnitChange(null, 446.96f, ""));
    }

    @Test
    public void pressureUnderEachUnitsCutOffCountsAsZero() {
        String[] units = {"Psi", "Bar", "kg/cm²", "kPa"};
        // Each unit's cut-off sits just below 5 Psi: 4.9 Psi, 0.32 Bar, 0.35 kg/cm² and 34.4 kPa
        // map to the same base as zero, while 5, 0.33, 0.36 and 34.5 map above it.
        float[] under = {4.9f, 0.32f, 0.35f, 34.4f};
        float[] over = {5f, 0.33f, 0.36f, 34.5f};
        for (int i = 0; i < units.length; i++) {
            float zero = UnitChangeUtils.pressToBasePsi(units[i], 0f);
            assertEquals(units[i], zero, UnitChangeUtils.pressToBasePsi(units[i], under[i]), 0);
            assertTrue(units[i], UnitChangeUtils.pressToBasePsi(units[i], over[i]) > zero);
        }

        // 190 tenths of absolute Psi is 4.3 Psi, 0.30 Bar, 0.30 kg/cm², 29.7 kPa above the atmosphere.
        assertEquals("0.0", UnitChangeUtils.pressUnitChange(null, 190f, "Psi"));
        assertEquals("0.00", UnitChangeUtils.pressUnitChange(null, 190f, "Bar"));
        assertEquals("0.00", UnitChangeUtils.pressUnitChange(null, 190f, "kg/cm²"));
        assertEquals("0.0", UnitChangeUtils.pressUnitChange(null, 190f, "kPa"));
    }

    @Test
    public void temperatureAndVoltageFormats() {
        // The input is cut to a whole degree before converting, so 25.6 °C counts as 25, which is
        // 77 F; results are cut too, as 100 F is 37.8 °C, shown as 37.
        assertEquals("77", UnitChangeUtils.tempUnitChange("°C", 25.6f, "F"));
        assertEquals("25", UnitChangeUtils.tempUnitChange("°C", 25.6f, "°C"));
        assertEquals("37", UnitChangeUtils.tempUnitChange("F", 100f, "°C"));
        assertEquals("100", UnitChangeUtils.tempUnitChange("F", 100.5f, "F"));
        assertEquals("---", UnitChangeUtils.tempUnitChange("°C", null, "F"));
        assertEquals("no output type", UnitChangeUtils.tempUnitChange("°C", 25f, null));
        // Voltage is kept in tenths of a volt, so 125 shows as 12.5.
        assertEquals("12.5", UnitChangeUtils.getmV2V(125f));
        assertEquals("---", UnitChangeUtils.getmV2V(null));
    }

    @Test
    public void iBeaconRecordsAreReadAndOthersRefused() {
        // Major and minor come back from bytes 25 to 28, txPower from the last byte, and the UUID
        // from bytes 9 to 24 in lowercase hex.
        IBeaconClass.iBeacon beacon = IBeaconClass.fromScanData(iBeaconRecord(0x1F28, 350));
        assertEquals(0x1F28, beacon.major);
        assertEquals(350, beacon.minor);
        assertEquals(-59, beacon.txPower);
        assertEquals("10111213-1415-1617-1819-1a1b1c1d1e1f", beacon.uuid);

        // Two short fixed byte patterns are also accepted, giving major and minor 0 and txPower
        // -55.
        for (byte[] fixed : new byte[][]{{0, 0, 0x2d, 0x24, (byte) 0xbf, 0x16}, {0, 0, 0, (byte) 0xad, 0x77, 0x00, (byte) 0xc6}}) {
            beacon = IBeaconClass.fromScanData(fixed);
            assertEquals(0, beacon.major);
            assertEquals(0, beacon.minor);
            assertEquals(-55, beacon.txPower);
        }

        // A record one byte short, an adapter record, a bare two-byte header and null are each
        // refused with null.
        byte[] cut = new byte[29];
        System.arraycopy(iBeaconRecord(0x1F28, 350), 0, cut, 0, cut.length);
        assertNull(IBeaconClass.fromScanData(cut));
        assertNull(IBeaconClass.fromScanData(adapterRecord(30, 25, 300)));
        assertNull(IBeaconClass.fromScanData(new byte[]{0x02, 0x15}));
        assertNull(IBeaconClass.fromScanData(null));
    }

    private static void parse(byte[] record) {
        TyreController.getInstance().parsingDataFromScanResult(scanResult(MAC_A, SENSOR, record));
    }

    @Test
    public void zeroTailPicksAdapterFormatAndHeaderChecksRefuseTheRest() {
        TyreData lf = TyreController.getInstance().getLfData();
        lf.setMac(MAC_A);
        byte[] wrongLength = adapterRecord(30, 25, 300);
        // Each refused record breaks one check: the length byte, the type byte at index 10, a
        // length under 16, or a nonzero byte at 25 that leaves it no valid iBeacon either; the
        // left front keeps "---".
        wrongLength[0] = 0x07;
        byte[] wrongType = adapterRecord(30, 25, 300);
        wrongType[10] = 0x16;
        byte[] tooShort = new byte[15];
        System.arraycopy(adapterRecord(30, 25, 300), 0, tooShort, 0, 15);
        byte[] tailNotBeacon = adapterRecord(30, 25, 300);
        tailNotBeacon[25] = 1;
        for (byte[] refused : new byte[][]{wrongLength, wrongType, tooShort, tailNotBeacon}) {
            parse(refused);
            assertEquals("---", lf.getPressure());
        }

        // Fields are signed: 500 tenths is 50.0 - 14.696 = 35.3 Psi, -20 stays -20 °C and the
        // voltage byte -10 shows -1.0.
        parse(adapterRecord(-10, -20, 500));
        assertEquals("35.3", lf.getPressure());
        assertEquals("-20", lf.getTemp());
        assertEquals("-1.0", lf.getVoltage());

        // A nonzero byte after 22 means an iBeacon, even with the adapter's header.
        byte[] beacon = iBeaconRecord(0x1E19, 400);
        beacon[0] = 0x08;
        beacon[10] = (byte) 0xFF;
        // Major 0x1E19 gives 0x1E = 30, so 3.0 V, and 0x19 = 25 °C; minor 400 is 40.0 - 14.696 =
        // 25.3 Psi.
        parse(beacon);
        assertEquals("25.3", lf.getPressure());
        assertEquals("25", lf.getTemp());
        assertEquals("3.0", lf.getVoltage());
    }

    @Test
    public void alarmRules() {
        TyreController.getInstance().setFlagAlarm(true);
        // Set on the static fields directly, so these pressure limits are raw values compared with
        // the stored tenths of absolute Psi.
        TyreController.lowLimitPress = 300;
        TyreController.highLimitPress = 500;
        TyreController.highLimitTemp = 60;
        TyreData tyre = new TyreData();
        assertFalse(tyre.isPressAlarm() || tyre.isTempAlarm() || tyre.isVoltageAlarm());

        // Voltage alarms at 25 or below but not at 26, temperature above 60 but not at 60, and
        // pressure outside 300 to 500, both ends allowed.
        tyre.setVoltage(25);
        tyre.setTemp(61);
        tyre.setPressure(501);
        assertTrue(tyre.isVoltageAlarm() && tyre.isTempAlarm() && tyre.isPressAlarm());
        tyre.setVoltage(26);
        tyre.setTemp(60);
        tyre.setPressure(300);
        assertFalse(tyre.isPressAlarm() || tyre.isTempAlarm() || tyre.isVoltageAlarm());
        tyre.setPressure(299);
        assertTrue(tyre.isPressAlarm());

        // 247 tenths is 24.7 - 14.696, about 10.0 Psi, and is shown; 246.9, just under it, is
        // shown as 0.0.
        tyre.setPressure(246.9f);
        assertEquals("0.0", tyre.getPressure());
        tyre.setPressure(247f);
        assertEquals("10.0", tyre.getPressure());

        tyre.setVoltage(10);
        // With the alarm flag off no check alarms, not even voltage 10.
        TyreController.getInstance().setFlagAlarm(false);
        assertFalse(tyre.isPressAlarm() || tyre.isTempAlarm() || tyre.isVoltageAlarm());
    }
}
