package com.velrovia.standby_vanilla.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Monitors the geofences of the user's own location (as stored by
 * OwnLocationGeofencesRefreshRunnable) through Play services. Transitions go to
 * GeofenceTransitionsIntentService. A restart is a new start command, and every start command
 * registers the stored geofences again, after checking the location permissions.
 */
public class MultiGeofenceService extends Service {
    private static final String TAG = MultiGeofenceService.class.getCanonicalName();

    public static final String TYPE_EXTRA = "geofence_type";

    /**
     * What the geofences are used for; presence is the only use. A sticky restart (null intent)
     * counts as PRESENCE.
     */
    public enum TYPE {
        PRESENCE
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerPresenceGeofences();
        return START_STICKY;
    }

    private void registerPresenceGeofences() {
        if (!CheckPermissions.checkLocationPermissions(this) || !CheckPermissions.checkAccessBackgroundPermissions(this)) {
            BusProvider.getBus().post(new AppLogEvent().setCategory("Presence").setText("Geofence service - Not monitoring the geofences since the (background) location permission is missing."));
            BusProvider.getBus().post(new StandByAppEvent("geofence_service_init_failed", "Missing permission(s)"));
            GeofenceTransitionsIntentService.showWarningNotification(this);
            return;
        }

        // Each entry: its id, the locationId and name of its location, latitude, longitude and radius in metres
        List<Geofence> geofences = new ArrayList<>();
        for (Map<String, Object> g : readGeofences(this)) {
            geofences.add(new Geofence.Builder()
                .setRequestId(String.valueOf(g.get("id")))
                .setCircularRegion(number(g, "latitude"), number(g, "longitude"), (float) number(g, "radius"))
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build());
        }

        // The initial ENTER triggers of the new registration fill the list again
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(Settings.CURRENT_ENTERED_GEOFENCES_LIST).commit();

        LocationServices.getGeofencingClient(this).removeGeofences(getGeofencePendingIntent());
        if (geofences.isEmpty()) {
            BusProvider.getBus().post(new AppLogEvent().setCategory("Presence").setText("Geofence service - No geofences stored for the own location; nothing to monitor."));
            return;
        }

        final int count = geofences.size();
        GeofencingRequest request = new GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofences(geofences)
            .build();
        LocationServices.getGeofencingClient(this).addGeofences(request, getGeofencePendingIntent())
            .addOnSuccessListener(result -> {
                Log.d(TAG, "Monitoring " + count + " geofences");
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("geofencing_status", "monitoring " + count).commit();
                BusProvider.getBus().post(new AppLogEvent().setCategory("Presence").setText("Geofence service - Monitoring " + count + " geofence(s)."));
                BusProvider.getBus().post(new StandByAppEvent("geofence_service_started", "" + count));
            })
            .addOnFailureListener(e -> {
                int code = e instanceof ApiException ? ((ApiException) e).getStatusCode() : GeofenceStatusCodes.ERROR;
                String status = GeofenceStatusCodes.getStatusCodeString(code);
                Log.w(TAG, "Adding geofences failed: " + status);
                e.printStackTrace();
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("geofencing_status", "failed: " + status).commit();
                BusProvider.getBus().post(new AppLogEvent().setCategory("Presence").setText("Geofence service - Adding the geofences failed: " + status));
                BusProvider.getBus().post(new StandByAppEvent("geofence_service_init_failed", status));
                if (code == GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION) {
                    GeofenceTransitionsIntentService.showWarningNotification(this);
                }
            });
    }

    /**
     * Monitoring ends with the service, which StandByService stops when the session ends.
     */
    @Override
    public void onDestroy() {
        LocationServices.getGeofencingClient(this).removeGeofences(getGeofencePendingIntent());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Mutable, because Play services adds the transition data to the intent.
     */
    private PendingIntent getGeofencePendingIntent() {
        return PendingIntent.getService(this, 0, new Intent(this, GeofenceTransitionsIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * The stored geofence list; empty when none is stored or it cannot be read.
     */
    static List<Map<String, Object>> readGeofences(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(Settings.SETTING_OWN_LOCATION_GEOFENCES, "");
        try {
            List<Map<String, Object>> geofences = JOM.getInstance().readValue(json, new TypeReference<List<Map<String, Object>>>() {});
            return geofences != null ? geofences : new ArrayList<Map<String, Object>>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Numbers may come as JSON numbers or as strings.
     */
    private static double number(Map<String, Object> geofence, String key) {
        return Double.parseDouble(String.valueOf(geofence.get(key)));
    }
}
