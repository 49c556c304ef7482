/*
 * Wraps ActivityCompat.requestPermissions so that each method asks for a fixed group of runtime
 * permissions under its own request code. The activity's result callback can then tell which group
 * was answered by comparing the code with these constants. The methods only open the system
 * dialog, and the answers arrive later in the activity that was passed in. One method instead
 * opens the system screen for the app's auto-revoke setting and uses no request code.
 */
package com.velrovia.standby_vanilla.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class RequestPermissions {
    /**
     * These codes come back in the permission result callback. Both camera requests below use 100,
     * so a handler for that code can receive either permission set.
     */
    public static final int MY_PERMISSIONS_REQUEST_START = 99;
    public static final int MY_PERMISSIONS_REQUEST_PHONE = 98;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 101;
    public static final int MY_PERMISSIONS_REQUEST_AUDIO = 102;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 103;
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE = 104;
    public static final int MY_PERMISSIONS_REQUEST_BACKGROUND = 105;
    public static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 106;
    public static final int MY_PERMISSIONS_REQUEST_READ_MEDIA_IMAGES_STORAGE = 107;
    public static final int MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 108;


    /**
     * Package-private; the caller chooses the permissions, and every answer comes back under code
     * 99 whatever was asked.
     */
    static void requestPermissionOnStart(Activity ctx, String[] permissions){
    	ActivityCompat.requestPermissions(ctx, permissions,
			MY_PERMISSIONS_REQUEST_START);
    }

    public static void requestPhonePermission(Activity ctx){
        ActivityCompat.requestPermissions(ctx,
			new String[] { Manifest.permission.CALL_PHONE },
			MY_PERMISSIONS_REQUEST_PHONE);
    }

    public static void requestLocationPermission(Activity activity){
        // On R (API 30) and above, only the coarse and fine pair is requested. Below R, background
        // location is requested in the same dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityCompat.requestPermissions(
                activity,
                new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                },
                MY_PERMISSIONS_REQUEST_LOCATION
            );
        } else {
            ActivityCompat.requestPermissions(
                activity,
                new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                },
                MY_PERMISSIONS_REQUEST_LOCATION
            );
        }
    }

    public static void requestBluetoothPermission(Activity activity){
        // Below S (API 31) nothing is requested, so no callback with code 106 arrives on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(
                activity,
                new String[] {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                },
                MY_PERMISSIONS_REQUEST_BLUETOOTH
            );
        }
    }


    /**
     * Requested alone under code 105, separate from the foreground location request that uses 103.
     */
    public static void requestAccessBackgroundPermission(Activity activity){
        ActivityCompat.requestPermissions(
            activity,
            new String[] {
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            },
            MY_PERMISSIONS_REQUEST_BACKGROUND
        );
    }

    /**
     * Sends an intent with a package: URI built from this app's package name rather than showing a
     * permission dialog, so the result callback is not involved. startActivity throws
     * ActivityNotFoundException if no screen handles the action.
     */
    public static void requestDisableAutoRevokePermission(Activity activity){
        Intent intent = new Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Three permissions in one dialog under code 100, the same code requestCameraPermission uses.
     */
    public static void requestCameraAndStoragePermission(Activity ctx){
    	ActivityCompat.requestPermissions(ctx,
			new String[] { Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE },
			MY_PERMISSIONS_REQUEST_CAMERA);
    }

    public static void requestCameraPermission(Activity ctx){
        ActivityCompat.requestPermissions(ctx,
			new String[] { Manifest.permission.CAMERA },
			MY_PERMISSIONS_REQUEST_CAMERA);
    }

    /**
     * Read and write storage are asked together; their answers come back under code 101.
     */
    public static void requestStoragePermission(Activity ctx){
        ActivityCompat.requestPermissions(ctx,
			new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE },
			MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
    }

    /**
     * Uses the media-images permission with its own code, 107, kept apart from the older storage
     * request above.
     */
    public static void requestPhotoStoragePermission(Activity ctx){
        ActivityCompat.requestPermissions(ctx,
			new String[] { Manifest.permission.READ_MEDIA_IMAGES },
			MY_PERMISSIONS_REQUEST_READ_MEDIA_IMAGES_STORAGE);
    }

    public static void requestPostNotificationPermission(Activity ctx){
        ActivityCompat.requestPermissions(ctx,
			new String[] { Manifest.permission.POST_NOTIFICATIONS },
			MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
    }

    public static void requestAudioPermission(Activity ctx){
		ActivityCompat.requestPermissions(ctx,
			new String[] { Manifest.permission.RECORD_AUDIO },
			MY_PERMISSIONS_REQUEST_AUDIO);
    }

    public static void requestReadPhonePermission(Activity ctx){
		ActivityCompat.requestPermissions(ctx,
			new String[] { Manifest.permission.READ_PHONE_STATE },
			MY_PERMISSIONS_REQUEST_READ_PHONE);
    }
}
