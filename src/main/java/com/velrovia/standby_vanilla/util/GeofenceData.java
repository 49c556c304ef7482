package com.velrovia.standby_vanilla.util;

/**
 * Log tag for the location (WiFi and geofence) presence logs.
 */
public class GeofenceData {
    public static final String TAG = "GeofenceData";
}
