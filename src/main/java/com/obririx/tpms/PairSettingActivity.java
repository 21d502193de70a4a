/*
 * Lets the user assign one scanned BLE tyre sensor to one of four wheel positions; the sensor is
 * given by the MAC address in the launching intent under KEY_DATA. onCreate reads the address,
 * finds the device in BLeUtil's list, and shows its name, RSSI and current position. Tapping a
 * wheel stores the address in that wheel's record on the TyreController singleton. If the wheel
 * already holds another address, it asks first. It then clears the address from another wheel that
 * had it. Positions are the keys "lf", "rf", "lr" and "RR", which must match exactly in
 * refreshView, showDialog, clearOtherByMac and onClick.
 */
package com.obririx.tpms;

import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obririx.tpms.bean.TyreData;
import com.obririx.tpms.control.TyreController;
import com.obririx.tpms.utils.BLeUtil;
import com.obririx.widget.utils.DialogUtil;

import java.util.List;

public class PairSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key under which the caller passes the sensor's MAC address. onCreate needs it
     * non-null, because initData calls equals on it.
     */
    public static String KEY_DATA = "key_data";
    private TextView tv_title;
    private TextView dev_name;
    private TextView tv_rssi;
    private TextView tv_lf_tyre, tv_rf_tyre, tv_lr_tyre, tv_rr_tyre;

    /**
     * Scan result whose address equals mac. It stays null when the device is not in the scan list,
     * and then refreshView leaves every view untouched.
     */
    private ScanResult curDev;
    private String mac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_setting);
        // Read before initData, which compares every scanned address against it.
        mac = getIntent().getStringExtra(KEY_DATA);
        initView();
        initData();
    }

    private void initView() {
        tv_title = findViewById(R.id.tv_title);
        dev_name = findViewById(R.id.dev_name);
        tv_rssi = findViewById(R.id.tv_rssi);
        tv_lf_tyre = findViewById(R.id.tv_lf_tyre);
        tv_rf_tyre = findViewById(R.id.tv_rf_tyre);
        tv_lr_tyre = findViewById(R.id.tv_lr_tyre);
        tv_rr_tyre = findViewById(R.id.tv_rr_tyre);
        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_lf_tyre.setOnClickListener(this);
        tv_rf_tyre.setOnClickListener(this);
        tv_lr_tyre.setOnClickListener(this);
        tv_rr_tyre.setOnClickListener(this);
    }

    private void initData() {
        List<ScanResult> list = BLeUtil.getBleDevices();
        // The loop has no break, so if the list holds the same address twice, the last entry wins.
        for (ScanResult result : list) {
            if (mac.equals(result.getDevice().getAddress())) {
                curDev = result;
            }
        }
        refreshView();
    }

    /**
     * Shows the device info and highlights the wheel that getPairSite reports for this mac. All
     * four wheels are first deselected so that an earlier highlight does not survive a
     * reassignment. If site matches none of the four keys, no wheel is selected.
     */
    private void refreshView() {
        if (curDev != null) {
            tv_title.setText(curDev.getDevice().getName());
            dev_name.setText(curDev.getDevice().getName());
            tv_rssi.setText(String.valueOf(curDev.getRssi()));
            String site = TyreController.getInstance().getPairSite(mac);
            tv_lf_tyre.setSelected(false);
            tv_rf_tyre.setSelected(false);
            tv_lr_tyre.setSelected(false);
            tv_rr_tyre.setSelected(false);
            if ("lf".equals(site)) {
                tv_lf_tyre.setSelected(true);
            } else if ("rf".equals(site)) {
                tv_rf_tyre.setSelected(true);
            } else if ("lr".equals(site)) {
                tv_lr_tyre.setSelected(true);
            } else if ("RR".equals(site)) {
                tv_rr_tyre.setSelected(true);
            }
        }
    }

    /**
     * Asks the user to confirm replacing the address already paired to wheel type, naming the
     * wheel through TyreData.getType(type). Cancel only closes the dialog. Confirm overwrites that
     * wheel's MAC with this one, removes this MAC from one other wheel and redraws. The confirm
     * handler runs after the onClick that opened the dialog has returned, so that onClick's own
     * refreshView still shows the old state.
     */
    private void showDialog(String type) {
        DialogUtil.showWeuiDoubleBtnDialog(this, "温馨提示",
                TyreData.getType(type) + "已经配对过，确定替换？",
                "取消",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtil.dismissDialog(PairSettingActivity.this);
                    }
                },
                "确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ("lf".equals(type)) {
                            TyreController.getInstance().getLfData().setMac(mac);
                        } else if ("rf".equals(type)) {
                            TyreController.getInstance().getRfData().setMac(mac);
                        } else if ("lr".equals(type)) {
                            TyreController.getInstance().getLrData().setMac(mac);
                        } else if ("RR".equals(type)) {
                            TyreController.getInstance().getRrData().setMac(mac);
                        }
                        // Runs after setMac. clearOtherByMac never looks at the target wheel
                        // itself, so only copies of the address on the other wheels are cleared.
                        clearOtherByMac(type, mac);
                        refreshView();
                    }
                });
    }

    /**
     * Removes mac from the other three wheels. It checks them in a fixed order and, because of the
     * else-if chain, clears only the first match. Example: type "lf" with the same address on rf
     * and rr clears rf only. An unknown type does nothing, and mac must be non-null since equals
     * is called on it.
     */
    private void clearOtherByMac(String type, String mac) {
        if ("lf".equals(type)) {
            if (mac.equals(TyreController.getInstance().getRfData().getMac())) {
                TyreController.getInstance().getRfData().clearData(true);
            } else if (mac.equals(TyreController.getInstance().getLrData().getMac())) {
                TyreController.getInstance().getLrData().clearData(true);
            } else if (mac.equals(TyreController.getInstance().getRrData().getMac())) {
                TyreController.getInstance().getRrData().clearData(true);
            }
        } else if ("rf".equals(type)) {
            if (mac.equals(TyreController.getInstance().getLfData().getMac())) {
                TyreController.getInstance().getLfData().clearData(true);
            } else if (mac.equals(TyreController.getInstance().getLrData().getMac())) {
                TyreController.getInstance().getLrData().clearData(true);
            } else if (mac.equals(TyreController.getInstance().getRrData().getMac())) {
                TyreController.getInstance().getRrData().clearData(true);
            }
        } else if ("lr".equals(type)) {
            if (mac.equals(TyreController.getInstance().getLfData().getMac())) {
                TyreController.getInstance().getLfData().clearData(true);
            } else if (mac.equals(TyreController.getInstance().getRfData().getMac())) {
                TyreController.getInstance().getRfData().clearData(true);
            } else if (mac.equals(TyreController.getInstance().getRrData().getMac())) {
                TyreController.getInstance().getRrData().clearData(true);
            }
        } else if ("RR".equals(type)) {
            if (mac.equals(TyreController.getInstance().getLfData().getMac())) {
                TyreController.getInstance().getLfData().clearData(true);
            } else if (mac.equals(TyreController.getInstance().getRfData().getMac())) {
                TyreController.getInstance().getRfData().clearData(true);
            } else if (mac.equals(TyreController.getInstance().getLrData().getMac())) {
                TyreController.getInstance().getLrData().clearData(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;

            case R.id.tv_lf_tyre://左前轮

                // Each wheel has three cases. An empty slot takes the address directly. A
                // different address goes through showDialog. The same address is written again,
                // and clearOtherByMac still runs, so a copy on another wheel is removed. The other
                // three wheels follow the same pattern with their own keys.
                if (TextUtils.isEmpty(TyreController.getInstance().getLfData().getMac())) {
                    TyreController.getInstance().getLfData().setMac(mac);
                    clearOtherByMac("lf", mac);
                } else if (!TyreController.getInstance().getLfData().getMac().equals(mac)) {
                    showDialog("lf");
                } else {
                    TyreController.getInstance().getLfData().setMac(mac);
                    clearOtherByMac("lf", mac);
                }
                // Redraws at once; in the dialog branch nothing has changed yet.
                refreshView();
                break;
            case R.id.tv_lr_tyre://左后轮
                if (TextUtils.isEmpty(TyreController.getInstance().getLrData().getMac())) {
                    TyreController.getInstance().getLrData().setMac(mac);
                    clearOtherByMac("lr", mac);
                } else if (!TyreController.getInstance().getLrData().getMac().equals(mac)) {
                    showDialog("lr");
                } else {
                    TyreController.getInstance().getLrData().setMac(mac);
                    clearOtherByMac("lr", mac);
                }
                refreshView();
                break;
            case R.id.tv_rf_tyre://右前轮
                if (TextUtils.isEmpty(TyreController.getInstance().getRfData().getMac())) {
                    TyreController.getInstance().getRfData().setMac(mac);
                    clearOtherByMac("rf", mac);
                } else if (!TyreController.getInstance().getRfData().getMac().equals(mac)) {
                    showDialog("rf");
                } else {
                    TyreController.getInstance().getRfData().setMac(mac);
                    clearOtherByMac("rf", mac);
                }
                refreshView();
                break;
            case R.id.tv_rr_tyre://右后轮
                if (TextUtils.isEmpty(TyreController.getInstance().getRrData().getMac())) {
                    TyreController.getInstance().getRrData().setMac(mac);
                    clearOtherByMac("RR", mac);
                } else if (!TyreController.getInstance().getRrData().getMac().equals(mac)) {
                    showDialog("RR");
                } else {
                    TyreController.getInstance().getRrData().setMac(mac);
                    clearOtherByMac("RR", mac);
                }
                refreshView();
                break;


        }
    }
}
