package com.velrovia.standby_vanilla.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Permission checks. Each returns true when the app has what it needs; a check for something that
 * does not exist on the running Android version passes.
 */
public class CheckPermissions {

    /**
     * Requested by checkPermissions when missing.
     */
    private static final String[] START_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static boolean granted(Context ctx, String permission) {
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkLocationPermissions(Context ctx) {
        return granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Before Android 10 there is no separate background permission, so foreground location counts.
     */
    public static boolean checkAccessBackgroundPermissions(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return granted(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return checkLocationPermissions(ctx);
    }

    public static boolean checkBluetoothPermissions(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return granted(ctx, Manifest.permission.BLUETOOTH_SCAN) && granted(ctx, Manifest.permission.BLUETOOTH_CONNECT);
        }
        return true;
    }

    public static boolean checkAudioPermissions(Context ctx) {
        return granted(ctx, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean checkPhonePermissions(Context ctx) {
        return granted(ctx, Manifest.permission.CALL_PHONE);
    }

    public static boolean checkCameraPermissions(Context ctx) {
        return granted(ctx, Manifest.permission.CAMERA);
    }

    public static boolean checkExternalStoragePermissions(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return granted(ctx, Manifest.permission.READ_MEDIA_IMAGES);
        }
        return granted(ctx, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean checkNotificationPermission(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return granted(ctx, Manifest.permission.POST_NOTIFICATIONS);
        }
        return true;
    }

    /**
     * False when notifications are blocked for the whole app.
     */
    public static boolean checkNotificationsEnabled(Context ctx) {
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }

    public static boolean checkDrawOnTopPermissions(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.canDrawOverlays(ctx);
        }
        return true;
    }

    /**
     * True when the app is exempt from battery optimizations (Doze).
     */
    public static boolean checkDoze(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        }
        return true;
    }

    /**
     * True when the system will not revoke the app's permissions when it goes unused.
     */
    public static boolean checkAutoRevokePermissions(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return ctx.getPackageManager().isAutoRevokeWhitelisted();
        }
        return true;
    }

    /**
     * Requests the missing start permissions (foreground location) and returns false when any
     * was missing.
     */
    public static boolean checkPermissions(Activity activity) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : START_PERMISSIONS) {
            if (!granted(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        RequestPermissions.requestPermissionOnStart(activity, missing.toArray(new String[0]));
        return false;
    }
}
