package com.obririx.tpms.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.obririx.tpms.control.TyreController;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the BLE scan. Keeps the latest scan result of every device found, for the pairing screens,
 * and hands each result to TyreController, which takes the readings of the paired sensors.
 */
public class BLeUtil {

    /**
     * Static, so it outlives screens; only clearData empties it.
     */
    private static final List<ScanResult> bleDevices = new ArrayList<>();

    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A newer result of the same device replaces the older one.
            String address = result.getDevice().getAddress();
            // Linear search by MAC; the list holds one entry per distinct device seen.
            int index = 0;
            while (index < bleDevices.size() && !address.equals(bleDevices.get(index).getDevice().getAddress())) {
                index++;
            }
            if (index < bleDevices.size()) {
                bleDevices.set(index, result);
            } else {
                bleDevices.add(result);
            }
            // Every result goes on, paired or not; TyreController decides which readings it keeps.
            TyreController.getInstance().parsingDataFromScanResult(result);
        }
    };

    /**
     * @param stop false starts a continuous scan, true stops it
     */
    public static void scanLeDevice(boolean stop) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // No scanner while Bluetooth is off.
        if (scanner == null) {
            return;
        }
        if (stop) {
            scanner.stopScan(scanCallback);
        } else {
            // Stop must pass this same callback object, which is why it is a single static
            // instance.
            scanner.startScan(scanCallback);
        }
    }

    public static List<ScanResult> getBleDevices() {
        // The live list, not a copy: callers see later scan results and clears.
        return bleDevices;
    }

    public static void clearData() {
        bleDevices.clear();
    }
}
