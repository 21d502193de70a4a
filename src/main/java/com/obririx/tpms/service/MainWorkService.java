package com.obririx.tpms.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.shihoo.daemon.ForegroundNotificationUtils;

/**
 * Keeps the app's process in the foreground, so that scanning and alarms go on while the app is
 * in the background.
 */
public class MainWorkService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done on every start command, so the service is foreground each time it is started.
        ForegroundNotificationUtils.startForegroundNotification(this);
        // START_STICKY asks the system to recreate the service after killing the process, with a
        // null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; a bind gets no interface.
        return null;
    }
}
