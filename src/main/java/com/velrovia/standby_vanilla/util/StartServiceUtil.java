/*
 * Starts a service the way the running Android version needs: startService before Oreo (API 26),
 * and startForegroundService from Oreo on. Any exception is printed and swallowed, so callers get
 * no sign of failure, and the tag only labels the debug log lines.
 */
package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class StartServiceUtil {

    public static void startStandByService(Context context, Intent intent, String tag) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(intent);
                Log.d(tag, "success - startService");
            } else {
                // A service started this way must call startForeground soon after it starts, or
                // the system stops it.
                context.startForegroundService(intent);
                Log.d(tag, "success - startForegroundService");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
