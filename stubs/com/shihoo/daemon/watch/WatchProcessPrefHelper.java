// Stand-in for the keep-alive daemon library (com.shihoo.daemon), which no registry here serves:
// only the members this app calls, written from its callers.
package com.shihoo.daemon.watch;

import android.app.Service;

public class WatchProcessPrefHelper {

    /**
     * The work service that the watch process keeps alive.
     */
    public static Class<? extends Service> mWorkServiceClass;
}
