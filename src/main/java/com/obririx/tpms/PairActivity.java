/*
 * Pairing screen that lists Bluetooth LE scan results. onCreate clears BLeUtil's collected devices
 * and binds the RecyclerView to a BleDevAdapter. It then starts a Timer that every 2 s copies
 * BLeUtil.getBleDevices into the data list on the UI thread and hands the list to the adapter.
 * onDestroy cancels the timer.
 */
package com.obririx.tpms;

import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obririx.tpms.adapter.BleDevAdapter;
import com.obririx.tpms.utils.BLeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PairActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_title;
    private RecyclerView recycler_view;
    /**
     * Reused list: each tick clears and refills it on the UI thread, so the adapter always
     * receives this same instance.
     */
    private List<ScanResult> data = new ArrayList<>();
    private BleDevAdapter mBleDevAdapter;
    private Timer refreshTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair);
        // Runs before the timer starts, so no tick can read BLeUtil's device data before it is
        // cleared.
        BLeUtil.clearData();
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void initView() {
        tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.pair));
        findViewById(R.id.iv_back).setOnClickListener(this);

        recycler_view = findViewById(R.id.recycler_view);
        mBleDevAdapter = new BleDevAdapter(this);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        recycler_view.setAdapter(mBleDevAdapter);
    }

    private void initData() {
        // Cancels any earlier timer, so a second call to initData does not leave two timers
        // polling.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        refreshTimer = new Timer();
        // First copy at 0 ms, then every 2000 ms; the list and adapter update is posted to the UI
        // thread because RecyclerView data must change on the main thread.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        data.clear();
                        data.addAll(BLeUtil.getBleDevices());
                        mBleDevAdapter.notifyDataSetChanged(data);
                    }
                });
            }
        }, 0, 2000);
    }

    private void cancelTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops polling so the Timer thread no longer runs, or holds this activity, after
        // destruction.
        cancelTimer();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
