// Stand-in for the keep-alive daemon library (com.shihoo.daemon), which no registry here serves:
// only the members this app calls, written from its callers.
package com.shihoo.daemon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;

public class ForegroundNotificationUtils {

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "daemon";

    private static int resId;

    /**
     * The small icon of the foreground notification.
     */
    public static void setResId(int resId) {
        ForegroundNotificationUtils.resId = resId;
    }

    /**
     * Puts the service in the foreground with a notification named after the app.
     */
    public static void startForegroundNotification(Service service) {
        CharSequence label = service.getApplicationInfo().loadLabel(service.getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(service, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(service);
        }
        service.startForeground(NOTIFICATION_ID, builder.setSmallIcon(resId).setContentTitle(label).build());
    }
}
