// Stand-in for the keep-alive daemon library (com.shihoo.daemon), which no registry here serves:
// only the members this app calls, written from its callers.
package com.shihoo.daemon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DaemonEnv {

    private static final String TAG = "DaemonEnv";

    public static final String ACTION_START_WORK = "com.shihoo.daemon.action.START_WORK";

    /**
     * Sends the app's start-work broadcast, to its own package only.
     */
    public static void sendStartWorkBroadcast(Context context) {
        context.sendBroadcast(new Intent(ACTION_START_WORK).setPackage(context.getPackageName()));
    }

    /**
     * Starts the service; when the system may not start a service now, that is logged instead.
     */
    public static void startServiceSafely(Context context, Class<? extends Service> serviceClass) {
        try {
            context.startService(new Intent(context, serviceClass));
        } catch (IllegalStateException e) {
            Log.w(TAG, "cannot start " + serviceClass.getName() + " now", e);
        }
    }
}
