/*
 * Application entry point, run in each process of the app. It stores itself in a static field,
 * sets up the FastBle BleManager, and then does daemon setup chosen by the running process name.
 */
package com.obririx.tpms;

import android.app.Application;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.obririx.tpms.service.ApkHelper;
import com.obririx.tpms.service.MainWorkService;
import com.shihoo.daemon.ForegroundNotificationUtils;
import com.shihoo.daemon.watch.WatchProcessPrefHelper;

public class TpmsApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static TpmsApplication instance;

    public static TpmsApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        initBleManager();

        initialize();
    }

    private void initBleManager() {
        BleManager.getInstance().init(this);
        // Allows one reconnect attempt with a 5000 ms interval and sets a 5000 ms operation
        // timeout.
        BleManager.getInstance().enableLog(true).setReConnectCount(1, 5000).setOperateTimeout(5000);
    }


    private static final String TAG = "IPCApplication";

    private void initialize() {
        ForegroundNotificationUtils.setResId(R.mipmap.ic_launcher);
        // Application.onCreate runs in every process, so the process name picks the branch. Only
        // the ":watch" name sets WatchProcessPrefHelper's service class, the other two names only
        // log, and any other name does nothing.
        String name = ApkHelper.getProcessName(getApplicationContext());
        if ("com.shihoo.daemonlibrary".equals(name)) {
            Log.d("wsh-daemon", "启动主进程");
        } else if ("com.shihoo.daemonlibrary:work".equals(name)) {
            Log.d("wsh-daemon", "启动了工作进程");
        } else if ("com.shihoo.daemonlibrary:watch".equals(name)) {
            WatchProcessPrefHelper.mWorkServiceClass = MainWorkService.class;
            Log.d("wsh-daemon", "启动了看门狗进程");
        }
    }
}
