// Stand-in for the keep-alive daemon library (com.shihoo.daemon), which no registry here serves:
// only the members this app calls, written from its callers.
package com.shihoo.daemon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

public class IntentWrapper {

    /**
     * Asks the user to exempt the app from battery optimisation, naming the reason, and on confirm
     * opens the system's request for this package. Unless askAlways, it asks only while the app is
     * not exempt yet.
     */
    public static void whiteListMatters(final Activity activity, String reason, boolean askAlways) {
        // Battery optimisation came with Android 6.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        final String packageName = activity.getPackageName();
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (!askAlways && pm.isIgnoringBatteryOptimizations(packageName)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("电池优化白名单")
                .setMessage("为了" + reason + "，请允许应用忽略电池优化。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + packageName)));
                    }
                })
                .show();
    }

    /**
     * Goes to the home screen instead of finishing the activity, so the app keeps running.
     */
    public static void onBackPressed(Activity activity) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(home);
    }
}
