// Stand-in for FastBle (com.clj.fastble), which no registry here serves: only the members this app
// calls, written from its callers. The app scans through BLeUtil and connects through nothing, so
// this only keeps its settings.
package com.clj.fastble;

import android.app.Application;

public class BleManager {

    private static final BleManager instance = new BleManager();

    private Application context;
    private boolean enableLog;
    private int reConnectCount;
    private long reConnectInterval;
    private int operateTimeout;

    public static BleManager getInstance() {
        return instance;
    }

    /**
     * Only keeps the Application; FastBle's init also gets the Bluetooth adapter.
     */
    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) {
        enableLog = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }
}
