package com.velrovia.standby_vanilla.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.notifications.Notifications;

/**
 * Beacon presence for the "meridian_beacons" minor mode: the same Bluetooth LE scan as
 * DoBeaconService, counting only the beacons of the location chosen by MeridianLocationsRunnable
 * (its UUID in SELECTED_LOCATION_ID), with an ongoing notification that shows the nearest minor id.
 */
public class MeridianBeaconScanService extends DoBeaconService {

    private static final int NOTIFICATION_ID = 482113;

    private String selectedLocationUuid = "";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        selectedLocationUuid = PreferenceManager.getDefaultSharedPreferences(this).getString("SELECTED_LOCATION_ID", "");
        Notifications.meridianBluetoothBeaconScanningNotification(this, NOTIFICATION_ID, null);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected boolean acceptBeacon(String uuid) {
        return uuid.equalsIgnoreCase(selectedLocationUuid);
    }

    @Override
    protected void onNearestBeacon(String uuid, String major, String minor) {
        super.onNearestBeacon(uuid, major, minor);
        Notifications.meridianBluetoothBeaconScanningNotification(this, NOTIFICATION_ID, minor);
    }

    /**
     * The notification is ongoing but not a foreground one, so it is removed here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
