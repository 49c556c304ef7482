/*
 * Describes the location setting for logs: "on" or "off" on Android 9 and later, otherwise one of
 * "sensors_only", "battery_saving", "high_accuracy" or "off" read from the secure LOCATION_MODE
 * setting.
 */
package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings.Secure;

/**
 * A readable description of the device location mode, for logs.
 */
public class GetLocationMode {

    public static String getLocationMode(Context ctx) {
        // From Android 9 only the on/off state is asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            return lm.isLocationEnabled() ? "on" : "off";
        }
        // A missing setting reads as LOCATION_MODE_OFF, and any value not listed also gives "off".
        switch (Secure.getInt(ctx.getContentResolver(), Secure.LOCATION_MODE, Secure.LOCATION_MODE_OFF)) {
            case Secure.LOCATION_MODE_SENSORS_ONLY:
                return "sensors_only";
            case Secure.LOCATION_MODE_BATTERY_SAVING:
                return "battery_saving";
            case Secure.LOCATION_MODE_HIGH_ACCURACY:
                return "high_accuracy";
            default:
                return "off";
        }
    }
}
