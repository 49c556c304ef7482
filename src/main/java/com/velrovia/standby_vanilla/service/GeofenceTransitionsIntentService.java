/*
 * Handles each geofence intent on the IntentService worker thread. If StandByService is not
 * running in the foreground, it is started and handling is delayed by RESTART_WAIT_TIME_MS on the
 * main looper; otherwise handling happens at once. handleTransition keeps the set of entered
 * geofence ids in preferences, derives presence from whether that set is empty, looks up the name
 * and location id of the relevant geofence, and posts a log event and a SetUserPresenceEvent. A
 * permission error instead raises a warning notification, which cancelWarningNotification removes
 * using the same id.
 */
package com.velrovia.standby_vanilla.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.LoaderActivity;
import com.velrovia.standby_vanilla.events.SetUserPresenceEvent;
import com.velrovia.standby_vanilla.events.logevents.AlarmingAppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.notifications.NotificationChannels;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.ServiceStatusCheck;
import com.velrovia.standby_vanilla.util.Settings;
import com.velrovia.standby_vanilla.util.StartServiceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives the geofence transitions registered by MultiGeofenceService and turns them into GEO
 * presence updates. Like the receivers, it first makes sure StandByService runs in the foreground.
 */
public class GeofenceTransitionsIntentService extends IntentService {
    private static final String TAG = GeofenceTransitionsIntentService.class.getCanonicalName();

    /**
     * The id is fixed, so a repeated warning replaces the one already shown and
     * cancelWarningNotification can find it.
     */
    private static final int WARNING_NOTIFICATION_ID = 392017;

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Context context = getApplicationContext();

        // Both branches end in handleTransition with the same context and intent; they differ only
        // in timing.
        if (!ServiceStatusCheck.isServiceRunningInForeground(context, StandByService.class)) {
            Intent startIntent = new Intent(context, StandByService.class);
            startIntent.putExtra(StandByService.START_REASON, "StandByService was not running. Starting from " + getClass().getSimpleName());
            StartServiceUtil.startStandByService(context, startIntent, TAG);

            // This service stops when this method returns, so the delayed work uses the application context
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                BusProvider.getBus().post(new AlarmingAppLogEvent().setText(GeofenceTransitionsIntentService.class.getSimpleName() + ": " + "Finished restarting the StandByService"));
                handleTransition(context, intent);
            }, StandByService.RESTART_WAIT_TIME_MS);
        } else {
            handleTransition(context, intent);
        }
    }

    private static void handleTransition(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // A null event is dropped without any log entry.
        if (event == null) {
            return;
        }
        if (event.hasError()) {
            String status = GeofenceStatusCodes.getStatusCodeString(event.getErrorCode());
            BusProvider.getBus().post(new AppLogEvent().setCategory("Presence").setText("Geofence - Transition error: " + status));
            // Other error codes are only logged.
            if (event.getErrorCode() == GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION) {
                showWarningNotification(context);
            }
            return;
        }

        // Transitions only count while geofencing is the major presence mode (a running geofence
        // service is left alone when the mode changes)
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getString(context.getResources().getString(R.string.setting_presence_detection_major_key), "").equalsIgnoreCase("geo")) {
            Log.w(TAG, "Ignoring geofence transition; the major presence mode is not geo");
            return;
        }

        // Any transition other than ENTER, including dwell, is handled as an exit.
        boolean entering = event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER;
        List<String> triggered = new ArrayList<>();
        for (Geofence geofence : event.getTriggeringGeofences()) {
            triggered.add(geofence.getRequestId());
        }
        // The set is copied because the set returned by getStringSet must not be modified;
        // changing the copy and storing it is what saves the change.
        Set<String> entered = new HashSet<>(prefs.getStringSet(Settings.CURRENT_ENTERED_GEOFENCES_LIST, new HashSet<String>()));
        if (entering) {
            entered.addAll(triggered);
        } else {
            entered.removeAll(triggered);
        }
        // The presence repeaters skip a repeat within 10 s of this time
        prefs.edit()
            .putLong("last_incoming_geofence_transition_time", System.currentTimeMillis())
            .putStringSet(Settings.CURRENT_ENTERED_GEOFENCES_LIST, entered)
            .commit();

        // Present at the entered geofence, or still at another one after an exit; after leaving
        // the last one, not present at the one left
        boolean present = !entered.isEmpty();
        // Example: with {A, B} entered, exiting A leaves {B}, so the user is present and the id is
        // B. Exiting B then leaves {}, so the user is not present and the id is B, taken from
        // triggered. Entering C next gives {C} and id C.
        String geofenceId = entering || !present ? triggered.get(0) : entered.iterator().next();
        String locationId = null;
        String locationName = null;
        // The loop does not break, so when several stored geofences share the id, the last one's
        // name and location id are used. With no match, both stay null.
        for (Map<String, Object> g : MultiGeofenceService.readGeofences(context)) {
            if (geofenceId.equals(String.valueOf(g.get("id")))) {
                // The casts require the stored locationId and name to be strings.
                locationId = (String) g.get("locationId");
                locationName = (String) g.get("name");
            }
        }

        BusProvider.getBus().post(new PresenceAppLogEvent()
            .setPresenceResultStatus(null)
            .setPresenceLocationType("major")
            .setPresenceMode("auto")
            .setPresenceType("geo")
            .setPresencePresence(present)
            .setPresenceLocation(locationName)
            .setPresenceLocationId(locationId)
            .setText("Geofence transition " + (entering ? "ENTER" : "EXIT") + " " + triggered + "; entered geofences: " + entered)
        );

        // The presence, name and location id are sent together, and the event asks for a warning
        // if the update fails.
        BusProvider.getBus().post(new SetUserPresenceEvent()
            .setTransitionType(SetUserPresenceEvent.TYPE.GEO)
            .setPresence(present)
            .setLocationName(locationName)
            .setLocationId(locationId)
            .setDoWarnAboutFailedUpdate(true)
        );
    }

    /**
     * Tells the user that geofence presence needs location access all the time.
     */
    static void showWarningNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
        }

        String title = context.getResources().getString(R.string.requirements_access_background_permission);
        String text = context.getResources().getString(R.string.requirements_location_description_android_10_while_using_app);

        // setOnlyAlertOnce keeps a re-posted warning with the same id from alerting again, and
        // setAutoCancel removes the warning when it is tapped.
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context, "standby_tips")
                .setSmallIcon(R.drawable.ic_warning_white_24dp)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOnlyAlertOnce(true)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        Intent intent = new Intent(context, LoaderActivity.class);
        // Android 12 and later require a mutability flag on a PendingIntent. FLAG_UPDATE_CURRENT
        // updates the existing intent with request code 0 instead of creating another.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        if (notificationManager != null) {
            notificationManager.notify(WARNING_NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Removes the warning by the same id that showWarningNotification uses, and can be called from
     * outside this service.
     */
    public static void cancelWarningNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(WARNING_NOTIFICATION_ID);
        }
    }
}
