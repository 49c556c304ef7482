/*
 * Calls the app's broadcast receivers, directly or through sendBroadcast, and checks what each
 * scheduled or system event leads to. The checks cover backend presence and resource records,
 * preference keys, started services, notifications and the app events the service records.
 * Time-dependent steps run on Robolectric's paused main looper, advanced with idle(ms). The hourly
 * receiver is given a chosen local hour by swapping the default time zone. settle lets the
 * geofence restart begun at login finish and then drains the started-service queue, so
 * nextStartedService afterwards sees only services started by the step under test.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.velrovia.standby_vanilla.app.LoaderActivity;
import com.velrovia.standby_vanilla.receivers.DailyPermissionCheck;
import com.velrovia.standby_vanilla.receivers.DailyTasksReceiver;
import com.velrovia.standby_vanilla.receivers.DetectedActivityReceiver;
import com.velrovia.standby_vanilla.receivers.HourlyTasksReceiver;
import com.velrovia.standby_vanilla.receivers.WeeklyTasksReceiver;
import com.velrovia.standby_vanilla.service.MultiGeofenceService;
import com.velrovia.standby_vanilla.service.StandByService;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class ReceiversTest extends AppTest {

    /**
     * The preference key where the hourly task keeps the millisecond time of its last geofence
     * restart.
     */
    private static final String GEOFENCE_RESTART = HourlyTasksReceiver.HOURLY_TASK_TRACKER__GEOFENCE_RESTART;

    /**
     * Moves the paused main looper's clock forward by ms, running every task that falls due within
     * that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Delivers the hourly alarm with the device's local clock at hour:30. */
    private void hourlyAlarmAt(int hour) {
        TimeZone zone = TimeZone.getDefault();
        long day = 86_400_000L;
        // The zone offset shifts the current UTC time of day to hour:30. For hour 20 at 14:00 UTC,
        // 73,800,000 minus 50,400,000 gives 23,400,000, a +6:30 zone. At 23:00 UTC the difference
        // wraps to 77,400,000, which is over half a day, so it is folded to -9,000,000, a -2:30
        // zone.
        long offset = Math.floorMod((hour * 60 + 30) * 60_000L - System.currentTimeMillis() % day, day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
        try {
            new HourlyTasksReceiver().onReceive(app, new Intent(app, HourlyTasksReceiver.class));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Lets the geofence restart that the login's geofence reload asked for pass, and forgets the services started so far. */
    private void settle(StandByService service) {
        // Each poll advances the looper by 1 s, until the service records the restart triggered by
        // its own-location geofences.
        waitFor("login's geofence restart", () -> {
            idle(1000);
            return service.getAppEvents().containsKey("geofence_service_restart_triggered_via_ownlocationgeofences");
        });
        // Empties Robolectric's queue of started-service intents.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop
        }
    }

    /**
     * Anna's resource record from the stub, or an empty map before any upload, so the lookups
     * below return null instead of throwing.
     */
    private Map<?, ?> resources() {
        Map<?, ?> resources = backend.resources("u-anna");
        return resources == null ? Map.of() : resources;
    }

    /**
     * keepalive_android as a number, or 0 when absent; a later keep-alive shows up as a larger
     * value.
     */
    private long keepAlive() {
        Object time = resources().get("keepalive_android");
        return time == null ? 0 : ((Number) time).longValue();
    }

    /**
     * The data_freshness of the uploaded app_android block, or 0 before any upload.
     */
    private long uploaded() {
        Map<?, ?> android = (Map<?, ?>) resources().get("app_android");
        return android == null ? 0 : ((Number) android.get("data_freshness")).longValue();
    }

    /** At 20:30 the hourly task repeats the presence, sends a keep-alive, asks a GPS fix, reloads and then restarts geofencing. */
    @Test
    public void hourlyTasksInTheEvening() {
        // Set before login, so the service starts in geo detection mode.
        prefs.edit().putString("setting_presence_detection_major", "geo").commit();
        FusedLocationProviderClient gps = mock(FusedLocationProviderClient.class);
        // The fused client is replaced before login, so the hourly task's GPS request can be
        // verified on the mock.
        try (MockedStatic<LocationServices> play = mockStatic(LocationServices.class)) {
            play.when(() -> LocationServices.getFusedLocationProviderClient(any(Context.class))).thenReturn(gps);
            StandByService service = loggedIn("anna", "anna123");
            waitFor("login keep-alive", () -> keepAlive() > 0);
            // The login's keep-alive time; the hourly keep-alive must be later.
            long loginKeepAlive = keepAlive();
            settle(service);
            // The last presence the app stored
            prefs.edit().putString("presence_local_mode", "AUTO").putString("presence_local_state", "PRESENT")
                    .putString("presence_local_location", "Amsterdam").putString("presence_local_location_id", "loc-ams").commit();
            listRunning(service);

            hourlyAlarmAt(20);
            // The settings-and-locations reload is recorded during onReceive itself, before any
            // idling.
            assertTrue(service.getAppEvents().containsKey("reloaded_settings_and_locations_data"));
            idle(2000);
            waitFor("presence repeat", () -> String.valueOf(backend.presence("u-anna").get("action")).endsWith("_IS_REPEATING_PRESENCE"));
            assertEquals(true, backend.presence("u-anna").get("present"));
            assertEquals("Amsterdam", backend.presence("u-anna").get("location"));
            waitFor("keep-alive", () -> keepAlive() > loginKeepAlive);

            // The hourly task asked for exactly one GPS fix, and delivering one through the
            // captured callback must remove it.
            ArgumentCaptor<LocationCallback> fix = ArgumentCaptor.forClass(LocationCallback.class);
            verify(gps).requestLocationUpdates(any(LocationRequest.class), fix.capture(), any(Looper.class));
            Location location = new Location("fused");
            location.setLatitude(52.37);
            location.setLongitude(4.89);
            fix.getValue().onLocationResult(LocationResult.create(List.of(location)));
            verify(gps).removeLocationUpdates(fix.getValue());

            // The restart follows the reloads after 8 s, the geofence service after the service's own 5 s
            assertFalse(prefs.contains(GEOFENCE_RESTART));
            idle(6000);
            assertTrue(prefs.contains(GEOFENCE_RESTART));
            assertNull(nextStartedService(MultiGeofenceService.class));
            idle(5000);
            assertNotNull(nextStartedService(MultiGeofenceService.class));
            assertTrue(service.getAppEvents().containsKey("geofence_service_restart_triggered_via_hourlytaskreceiver"));
        }
    }

    /** The evening geofence restart waits 5.5 h after the last one; no GPS fix outside the setting's hours. */
    @Test
    public void hourlyGeofenceRestartAtMostOncePerFiveAndAHalfHours() {
        FusedLocationProviderClient gps = mock(FusedLocationProviderClient.class);
        try (MockedStatic<LocationServices> play = mockStatic(LocationServices.class)) {
            play.when(() -> LocationServices.getFusedLocationProviderClient(any(Context.class))).thenReturn(gps);
            StandByService service = loggedIn("anna", "anna123");
            listRunning(service);
            // Three hours is under 5.5 h, so at 21:30 nothing runs: the stored time is unchanged,
            // there is no reload, and 21 lies outside the GPS setting's hours, so there is no GPS
            // request.
            long threeHoursAgo = System.currentTimeMillis() - 3 * 3_600_000L;
            prefs.edit().putLong(GEOFENCE_RESTART, threeHoursAgo).commit();

            hourlyAlarmAt(21);
            idle(8000);
            assertEquals(threeHoursAgo, prefs.getLong(GEOFENCE_RESTART, 0));
            assertFalse(service.getAppEvents().containsKey("reloaded_settings_and_locations_data"));
            verify(gps, never()).requestLocationUpdates(any(LocationRequest.class), any(LocationCallback.class), any(Looper.class));

            // Six hours exceeds 5.5 h, so the restart runs and stores a time within the last
            // minute.
            prefs.edit().putLong(GEOFENCE_RESTART, System.currentTimeMillis() - 6 * 3_600_000L).commit();
            hourlyAlarmAt(21);
            idle(8000);
            assertTrue(prefs.getLong(GEOFENCE_RESTART, 0) > System.currentTimeMillis() - 60_000L);
            assertTrue(service.getAppEvents().containsKey("reloaded_settings_and_locations_data"));
        }
    }

    /** The weekly task reloads users and location groups; the daily one restarts a service that is not in the foreground, then reloads the groups. */
    @Test
    public void weeklyAndDailyTasksReload() {
        StandByService service = loggedIn("anna", "anna123");
        // The agent's own preferences file, named after anna's uuid. Removing users and groups
        // there, and the names and location groups in the app preferences, lets each reload be
        // seen.
        SharedPreferences state = app.getSharedPreferences("MobileAgent_u-anna", 0);
        state.edit().remove("users").remove("groups").commit();
        prefs.edit().remove("all_users_names").remove("all_location_groups_data").commit();

        new WeeklyTasksReceiver().onReceive(app, new Intent(app, WeeklyTasksReceiver.class));
        waitFor("weekly reloads", () -> state.contains("users") && prefs.contains("all_users_names") && prefs.contains("all_location_groups_data"));
        assertTrue(service.getAppEvents().containsKey("task_receiver_weekly"));
        // The weekly task leaves groups out; they return only with the daily task below.
        assertFalse(state.contains("groups"));

        // Android does not list the service as running in the foreground
        new DailyTasksReceiver().onReceive(app, new Intent(app, DailyTasksReceiver.class));
        // The daily receiver starts the service with its class name in the start reason. It
        // records task_receiver_daily only after RESTART_WAIT_TIME_MS of looper time.
        assertTrue(nextStartedService(StandByService.class).getStringExtra(StandByService.START_REASON).contains("DailyTasksReceiver"));
        assertFalse(service.getAppEvents().containsKey("task_receiver_daily"));
        idle(StandByService.RESTART_WAIT_TIME_MS);
        waitFor("groups", () -> state.contains("groups"));
        assertTrue(service.getAppEvents().containsKey("task_receiver_daily"));
    }

    /** The daily permission check notifies the user of missing requirements. */
    @Test
    public void permissionCheckNotifiesMissingRequirements() {
        // No login and nothing granted, so the check posts the notification read below by id,
        // whose tap opens LoaderActivity.
        new DailyPermissionCheck().onReceive(app, new Intent(app, DailyPermissionCheck.class));
        Notification missing = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(6253);
        assertEquals(app.getString(R.string.update_missing_requirements_title), String.valueOf(missing.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(LoaderActivity.class.getName(), shadowOf(missing.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** A location provider change uploads the device info and, in geo mode, restarts the geofence service. */
    @Test
    public void providerChangeUploadsAndRestartsGeofencing() {
        prefs.edit().putString("setting_presence_detection_major", "geo").commit();
        StandByService service = loggedIn("anna", "anna123");
        waitFor("login upload", () -> uploaded() > 0);
        long loginUpload = uploaded();
        settle(service);

        // The broadcast triggers a new data_freshness upload, but the geofence service starts only
        // after 5 s of looper time.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        waitFor("upload", () -> uploaded() > loginUpload);
        assertNull(nextStartedService(MultiGeofenceService.class));
        idle(5000);
        assertNotNull(nextStartedService(MultiGeofenceService.class));
        assertTrue(service.getAppEvents().containsKey("geofence_service_restart_triggered_via_locationserviceeventsreceiver"));
    }

    /** An activity transition restarts a service that is not in the foreground first, then is recorded; a shutdown is recorded. */
    @Test
    public void activityTransitionRestartsServiceFirstAndShutdownIsRecorded() {
        // No login here; the service merely has to be running.
        StandByService service = startService(StandByService.class);
        Intent intent = new Intent(app, DetectedActivityReceiver.class);
        // Packs one WALKING enter transition at 1000 ms into the intent, under the extra key that
        // Play services uses for transition results.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(List.of(new ActivityTransitionEvent(
                DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 1000L))), intent,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");

        new DetectedActivityReceiver().onReceive(app, intent);
        assertTrue(nextStartedService(StandByService.class).getStringExtra(StandByService.START_REASON).contains("DetectedActivityReceiver"));
        // The event is not recorded until the restarted service's wait time has passed on the
        // looper.
        assertFalse(service.getAppEvents().containsKey("activity_recognition_last_event"));
        idle(StandByService.RESTART_WAIT_TIME_MS);
        // The recorded extra is the activity type and the transition joined by " - ", and the same
        // text appears in the presence events log.
        String transition = DetectedActivity.WALKING + " - " + ActivityTransition.ACTIVITY_TRANSITION_ENTER;
        assertEquals(transition, service.getAppEvents().get("activity_recognition_last_event").get("extra"));
        assertTrue(prefs.getString(StandByService.PRESENCE_EVENTS_LOG, "").contains("Activity recognition event: " + transition));

        // A broadcast sent with sendBroadcast is delivered on the main looper, hence the idle
        // before the checks.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getAppEvents().containsKey("device_shutdown"));
        assertTrue(prefs.getString(StandByService.PRESENCE_EVENTS_LOG, "").contains("Device is shutting down"));
    }

    /** A WiFi state change clears the network session location and runs the WiFi presence check. */
    @Test
    public void wifiChangeChecksPresence() {
        loggedIn("anna", "anna123");
        waitFor("login's not-present update", () -> backend.presence("u-anna").containsKey("updated"));
        // A session location stored before the change; the WiFi broadcast must remove it.
        prefs.edit().putString(StandByService.NETWORK_SESSION_LOCATION_FIELD, "Amsterdam").commit();
        // Now connected to the WiFi network of one location
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Connectivity reports WiFi as connected, and the WiFi manager reports the SSID
        // standby-utr, which the stub data is expected to place in Utrecht.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("standby-utr");
        shadowOf(info).setBSSID("0a:0b:0c:0d:0e:0f");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);

        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains(StandByService.NETWORK_SESSION_LOCATION_FIELD));
        // A presence update by SSID after an earlier one waits 10 s
        idle(10_000);
        // The SSID match sets anna present, with location Utrecht.
        waitFor("present by SSID", () -> Boolean.TRUE.equals(backend.presence("u-anna").get("present")));
        assertEquals("Utrecht", backend.presence("u-anna").get("location"));
    }
}
