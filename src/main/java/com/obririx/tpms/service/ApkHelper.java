package com.obririx.tpms.service;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class ApkHelper {

    /**
     * The name of the process this code runs in, or null if it is not among the running ones.
     */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The list can be null, which ends in the same null as finding no match.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Matching by pid picks this process out of the app's others, which share its uid.
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
