/*
 * Looks up a service by class name in the running-services list and returns its foreground flag; a
 * service that is not running gives false.
 */
package com.velrovia.standby_vanilla.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Tells whether one of the app's services runs in the foreground.
 */
public class ServiceStatusCheck {

    public static boolean isServiceRunningInForeground(Context ctx, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // From Android 8.0 this list holds only the caller's own services, which is all this check
        // needs.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return info.foreground;
            }
        }
        return false;
    }
}
