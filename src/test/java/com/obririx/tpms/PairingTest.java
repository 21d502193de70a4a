/*
 * Tests the pairing flow: the setting screen opens the scan list, the list shows each scanned
 * device once with its pairing state and opens the pairing screen for the chosen MAC, and the
 * pairing screen binds a sensor to a wheel position. Broadcasts only reach the screens through a
 * running BLeUtil scan, so each test starts one first.
 */
package com.obririx.tpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obririx.tpms.control.TyreController;
import com.obririx.tpms.utils.BLeUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PairingTest extends AppTestCase {

    /**
     * Text of one field of a list row.
     */
    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pairingListShowsScannedDevicesAndOpensThePairingScreen() throws Exception {
        SettingActivity setting = launch(SettingActivity.class, null).get();
        setting.findViewById(R.id.tv_right).performClick();
        assertEquals(PairActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        // Starts the scan so broadcast has a callback to reach; BLeUtil stores each result and
        // passes it to TyreController.
        BLeUtil.scanLeDevice(false);
        TyreController.getInstance().getLfData().setMac(MAC_A);
        PairActivity pair = launch(PairActivity.class, null).get();
        broadcast(MAC_A, SENSOR, adapterRecord(30, 25, 300));
        // MAC_B, with a short record and another name, still appears as an unpaired row; MAC_A
        // broadcasts twice yet is listed once, its newer result replacing the older.
        broadcast(MAC_B, "OTHER", new byte[]{0x02, 0x01, 0x06});
        broadcast(MAC_A, SENSOR, adapterRecord(31, 25, 300));
        awaitRefresh();
        RecyclerView list = pair.findViewById(R.id.recycler_view);
        // An explicit measure and layout at 480 by 800 creates the row views read below.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getAdapter().getItemCount());
        View paired = list.getChildAt(0);
        // The paired row shows the sensor's name, the paired state and its position, the left
        // front, where MAC_A was set.
        assertEquals(SENSOR, rowText(paired, R.id.tv_devname));
        assertEquals("已配对", rowText(paired, R.id.tv_pair_state));
        assertEquals("左前轮", rowText(paired, R.id.tv_pair_site));
        assertEquals("未配对", rowText(list.getChildAt(1), R.id.tv_pair_state));

        paired.findViewById(R.id.tv_pair).performClick();
        Intent open = shadowOf(pair).getNextStartedActivity();
        assertEquals(PairSettingActivity.class.getName(), open.getComponent().getClassName());
        // The pairing screen receives the device's MAC under KEY_DATA.
        assertEquals(MAC_A, open.getStringExtra(PairSettingActivity.KEY_DATA));
    }

    @Test
    public void freePositionBindsAtOnceHeldPositionAsksFirst() {
        // The scan must run so MAC_A is in BLeUtil's list when the pairing screen looks it up by
        // MAC; the title then shows its name.
        BLeUtil.scanLeDevice(false);
        broadcast(MAC_A, SENSOR, adapterRecord(30, 25, 300));
        TyreController.getInstance().getLrData().setMac(MAC_B);
        PairSettingActivity screen = launch(PairSettingActivity.class,
                new Intent().putExtra(PairSettingActivity.KEY_DATA, MAC_A)).get();
        assertEquals(SENSOR, text(screen, "tv_title"));

        // Left front is free, so a click binds at once; the click on right front then moves the
        // sensor there and empties left front, as one sensor holds one position.
        screen.findViewById(R.id.tv_lf_tyre).performClick();
        screen.findViewById(R.id.tv_rr_tyre).performClick();
        assertEquals("", TyreController.getInstance().getLfData().getMac());
        assertEquals(MAC_A, TyreController.getInstance().getRrData().getMac());
        assertTrue(screen.findViewById(R.id.tv_rr_tyre).isSelected());
        assertFalse(screen.findViewById(R.id.tv_lf_tyre).isSelected());

        // Left rear holds MAC_B, so a click asks first, and the negative button keeps MAC_B.
        screen.findViewById(R.id.tv_lr_tyre).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(ask.isShowing());
        assertEquals(MAC_B, TyreController.getInstance().getLrData().getMac());

        screen.findViewById(R.id.tv_lr_tyre).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming puts MAC_A at left rear and clears right front, where it was bound.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(ask.isShowing());
        assertEquals(MAC_A, TyreController.getInstance().getLrData().getMac());
        assertEquals("", TyreController.getInstance().getRrData().getMac());
        assertTrue(screen.findViewById(R.id.tv_lr_tyre).isSelected());
    }
}
