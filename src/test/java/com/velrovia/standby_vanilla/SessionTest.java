/*
 * Exercises the standby service under Robolectric, from start to logout. It covers what a start
 * sets up, how a login succeeds or fails, how the service logs in again after a boot or an update
 * broadcast, and what a logout event or the main screen's dialog tears down. It also checks which
 * resources the service uploads to the stub backend. Each test drives the service through its
 * methods, bus events or system broadcasts, then reads the outcome from Android service shadows,
 * shared preferences and the backend stub. A States subscriber gathers every login state posted on
 * the bus, and every controller made by start is kept so the teardown can destroy it.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.tasks.Tasks;
import com.squareup.otto.Subscribe;
import com.velrovia.standby_vanilla.app.LoginActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.events.LoginEvent;
import com.velrovia.standby_vanilla.events.LoginStateChangeEvent;
import com.velrovia.standby_vanilla.events.LogoutEvent;
import com.velrovia.standby_vanilla.events.TriggerKeepAliveSignalToRemoteServerEvent;
import com.velrovia.standby_vanilla.events.TriggerUserResourceRemoteServerUpdateEvent;
import com.velrovia.standby_vanilla.receivers.DetectedActivityReceiver;
import com.velrovia.standby_vanilla.receivers.LocationServiceEventsReceiver;
import com.velrovia.standby_vanilla.receivers.ShutDownDeviceReceiver;
import com.velrovia.standby_vanilla.receivers.WifiStateReceiver;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The tests rely on fixtures inherited from AppTest: app, prefs and backend, and helpers such as
 * waitFor, loggedIn, login and awaitAppThreads.
 */
public class SessionTest extends AppTest {

    /** Records the login states the service posts, as the login screen hears them. */
    public class States {
        /**
         * A CopyOnWriteArrayList lets states be added from another thread while the test reads the
         * list, with no locking.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(LoginStateChangeEvent event) {
            // Order is kept, so reloginAfterBoot can compare the whole list and catch a second or
            // a failed login.
            seen.add(event.getState());
        }
    }

    /**
     * JUnit makes a new test object for each test method, so each test starts with an empty list.
     */
    private final States states = new States();
    /**
     * Holds each controller that start creates, so settle can destroy them even when a test fails
     * partway.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();

    @Before
    public void recordStates() {
        // Registered before each test body runs, so no state posted during the test is missed.
        listen(states);
    }

    @After
    public void settle() throws Exception {
        // Waits for the app's background work first, so nothing still running touches a service
        // after it is destroyed.
        awaitAppThreads();
        // A test that destroys a service itself removes its controller from this list first.
        started.forEach(ServiceController::destroy);
        // The failed-login time point is static and outlives the test object. Resetting it to 0
        // keeps one test's failed login from putting the next test inside that window.
        Field window = StandByService.class.getDeclaredField("notifyAboutFailedLoginStartTimepointMs");
        window.setAccessible(true);
        // The null target works because the field is static; 0L matches its long type.
        window.set(null, 0L);
    }

    private void storeCredentials(String user, String password) {
        // Stores the keys a re-login reads, with the password doubling as the original password
        // and the endpoint pointing at the stub backend. commit writes synchronously, so the
        // values are in place before the service starts.
        prefs.edit().putString(StandByService.XMPP_USERNAME_KEY, user).putString(StandByService.XMPP_PASSWORD_KEY, password)
                .putString(StandByService.XMPP_ORIGINAL_PASSWORD_KEY, password).putString(StandByService.HTTP_ENDPOINT, backend.url()).commit();
    }

    /** Starts the service as the system does for this intent. */
    private ServiceController<StandByService> start(Intent intent) {
        // Calls create, then startCommand with flags 0 and start id 1, as for a first start of
        // this intent.
        ServiceController<StandByService> c = Robolectric.buildService(StandByService.class, intent).create().startCommand(0, 1);
        // Recorded here so that settle destroys it.
        started.add(c);
        return c;
    }

    /** Sends the system's broadcast (a boot or an update), then starts the service as the app asked Android to. */
    private StandByService startAfter(String action, String bootType) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast to the app's receiver before the
        // started-service request is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = nextStartedService(StandByService.class);
        // The receiver's boot_type extra tells the service which case it is in. Here it is "boot"
        // after BOOT_COMPLETED and "update" after MY_PACKAGE_REPLACED.
        assertEquals(bootType, intent.getStringExtra("boot_type"));
        return start(intent).get();
    }

    private List<String> alarmTargets() {
        // Maps each alarm's PendingIntent back to the receiver it targets, named relative to the
        // package, e.g. ".receivers.DailyTasksReceiver". One entry per alarm is kept, so callers
        // can also count alarms.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .map(a -> shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName()).collect(Collectors.toList());
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null", so an assertion fails with a message
        // rather than a NullPointerException.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Start goes foreground, sets the five recurring alarms, registers three receivers, starts activity recognition. */
    @Test
    public void startSetsUpService() {
        // As the settings of an earlier login left it: the version check alarm is set only then
        prefs.edit().putBoolean("SETTING_app_requirements__update_needed_check", true).commit();
        // Without this permission the service requests no transition updates, as the next test
        // shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        ActivityRecognitionClient client = mock(ActivityRecognitionClient.class);
        // An already completed task makes the request succeed at once.
        when(client.requestActivityTransitionUpdates(any(), any())).thenReturn(Tasks.forResult(null));
        // The static mock covers only this block; closing it restores the real ActivityRecognition
        // for later tests.
        try (MockedStatic<ActivityRecognition> play = mockStatic(ActivityRecognition.class)) {
            play.when(() -> ActivityRecognition.getClient(any(Context.class))).thenReturn(client);
            StandByService service = startService(StandByService.class);
            // The request's result arrives off the test's thread, so the test polls for the
            // success event the service records.
            waitFor("activity recognition", () -> service.getAppEvents().containsKey("activity_recognition_successfully_started"));

            // Before any login, the foreground notification has id 1 and the plain text "StandBy".
            assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
            assertEquals("StandBy", text(shadowOf(service).getLastForegroundNotification()));
            // Compared as sets, so alarm order does not matter; the version check alarm is among
            // the five only because of the setting stored above.
            assertEquals(Set.of(".receivers.WeeklyTasksReceiver", ".receivers.DailyTasksReceiver", ".receivers.HourlyTasksReceiver",
                    ".receivers.DailyPermissionCheck", ".receivers.DailyVersionUpdateCheckReceiver"), Set.copyOf(alarmTargets()));
            // Each of the three receivers must be among those registered for its own action.
            assertTrue(shadowOf(app).getReceiversForIntent(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION)).stream().anyMatch(r -> r instanceof LocationServiceEventsReceiver));
            assertTrue(shadowOf(app).getReceiversForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).stream().anyMatch(r -> r instanceof WifiStateReceiver));
            assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SHUTDOWN)).stream().anyMatch(r -> r instanceof ShutDownDeviceReceiver));

            ArgumentCaptor<ActivityTransitionRequest> request = ArgumentCaptor.forClass(ActivityTransitionRequest.class);
            ArgumentCaptor<PendingIntent> target = ArgumentCaptor.forClass(PendingIntent.class);
            verify(client).requestActivityTransitionUpdates(request.capture(), target.capture());
            // Counts transitions in the request's string form: n occurrences of
            // "ActivityTransition [" split the string into n+1 parts, so 13 parts means 12
            // transitions.
            assertEquals(12, request.getValue().toString().split("ActivityTransition \\[").length - 1);
            // Transition updates are delivered to DetectedActivityReceiver through the captured
            // PendingIntent.
            assertEquals(DetectedActivityReceiver.class.getName(), shadowOf(target.getValue()).getSavedIntent().getComponent().getClassName());
            // Within 10 s of a successful start nothing is requested again
            service.startActivityRecognition("test");
            // Still one request in total: the one made at start.
            verify(client, times(1)).requestActivityTransitionUpdates(any(), any());
        }
    }

    /** Activity recognition waits for its permission, and a failed start is retried on the next call. */
    @Test
    public void activityRecognitionNeedsPermissionAndRetriesFailures() {
        ActivityRecognitionClient client = mock(ActivityRecognitionClient.class);
        // A failed task stands in here for Play services being unavailable.
        when(client.requestActivityTransitionUpdates(any(), any())).thenReturn(Tasks.forException(new IllegalStateException("no Play services")));
        try (MockedStatic<ActivityRecognition> play = mockStatic(ActivityRecognition.class)) {
            play.when(() -> ActivityRecognition.getClient(any(Context.class))).thenReturn(client);
            StandByService service = startService(StandByService.class);
            // No permission has been granted yet, so starting the service requests nothing.
            verify(client, never()).requestActivityTransitionUpdates(any(), any());
            shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
            service.startActivityRecognition("test");
            // Waits until the failure is recorded, so the next call tests a retry after a known
            // failure.
            waitFor("failure", () -> service.getAppEvents().containsKey("activity_recognition_failed_to_start"));
            service.startActivityRecognition("test");
            // Two requests: the failed start did not block the retry the way a successful one
            // blocks repeats.
            verify(client, times(2)).requestActivityTransitionUpdates(any(), any());
        }
    }

    /** Logging in makes the REST session and agent, stores the preloads, posts success and names the user. */
    @Test
    public void loginPreloadsAndShowsUser() {
        StandByService service = loggedIn("anna", "anna123");
        // Lets the preloads that follow the login finish before they are read.
        awaitAppThreads();

        assertTrue(states.seen.contains(StandByService.LOGIN_STATE__SUCCESS));
        // Sessions and the agent are keyed by the user id "u-anna", not by the login name.
        assertTrue(backend.hasSession("u-anna"));
        assertEquals("u-anna", StandByService.getMobileAgentFromStaticContext(app).getUsername());
        assertEquals("u-anna", prefs.getString(StandByService.LOGGED_IN_USER_ID, ""));
        // Each preload is checked by a value the stub backend holds: user data, settings, location
        // identifiers, alarm button label, phone channel, domain, presence mode, privacy config,
        // user names, geofences and location groups.
        assertTrue(prefs.getString("user_data", "").contains("Dekker"));
        assertTrue(prefs.getBoolean("SETTING_page_alarms", false));
        assertTrue(prefs.getString("settings_location_identifiers", "").contains("standby-ams"));
        assertEquals("Send alarm", prefs.getString("alarm_btn_label", null));
        assertEquals("+31 20 555 0100", prefs.getString("CHANNEL_PHONE", null));
        assertEquals("dom-care", prefs.getString("user_domain_id", null));
        assertEquals("wifi", prefs.getString("setting_presence_detection_major", null));
        assertTrue(prefs.contains("privacy_config_day_7"));
        assertTrue(prefs.getString("all_users_names", "").contains("Bram"));
        String geofences = prefs.getString("settings_own_location_geofences", "");
        // Only the user's own location's geofence is stored, so the other location's one must be
        // absent.
        assertTrue(geofences.contains("gf-ams") && !geofences.contains("gf-utr"));
        assertTrue(prefs.getString("all_location_groups_data", "").contains("Amsterdam West"));
        String shown = text(shadowOf(service).getLastForegroundNotification());
        // The message argument shows the actual text on failure; both the name and the id in
        // parentheses must appear.
        assertTrue(shown, shown.contains("Anna") && shown.contains("(u-anna)"));
    }

    /** A wrong password gives loginfailed; outside the boot window nobody is notified and the service keeps running. */
    @Test
    public void wrongPasswordFails() {
        StandByService service = startService(StandByService.class);
        // connect is called directly with a LoginEvent, not through the bus.
        service.connect(new LoginEvent("bram", "wrong", "wrong", backend.url(), "", "test"));
        // The login runs in the background; awaiting it lets the failed state be posted first.
        awaitAppThreads();
        assertTrue(states.seen.contains(StandByService.LOGIN_STATE__FAILED));
        assertFalse(backend.hasSession("u-bram"));
        // The agent still exists but holds no user name, unlike after a soft logout, where it is
        // null.
        assertNull(StandByService.getMobileAgentFromStaticContext(app).getUsername());
        // Exactly one notification is expected, so any extra one for the failed login would fail
        // this.
        assertEquals(1, notifications().size());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    /** After a boot the service logs in again with the stored credentials. */
    @Test
    public void reloginAfterBoot() {
        storeCredentials("carla", "carla123");
        // startAfter also checks that the receiver passed "boot" as the boot type.
        StandByService service = startAfter(Intent.ACTION_BOOT_COMPLETED, "boot");
        awaitAppThreads();
        // One login: the start's session notification already asked for the agent
        assertEquals(List.of(StandByService.LOGIN_STATE__SUCCESS), states.seen);
        assertTrue(backend.hasSession("u-carla"));
        // The foreground notification now names the logged-in user.
        assertTrue(text(shadowOf(service).getLastForegroundNotification()).contains("Carla"));
    }

    /** A failed re-login right after an update notifies the user and soft-logs-out, keeping the credentials. */
    @Test
    public void failedReloginAfterUpdateNotifiesAndSoftLogsOut() {
        // The stored password does not match the backend's, so the re-login fails.
        storeCredentials("carla", "outdated");
        StandByService service = startAfter(Intent.ACTION_MY_PACKAGE_REPLACED, "update");
        awaitAppThreads();
        // Soft logout: the service stops itself, leaves the foreground, and the static agent is
        // gone.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(states.seen.contains(StandByService.LOGIN_STATE__FAILED));
        // Found by title among all notifications, since the service's own notification may still
        // be present.
        assertTrue(notifications().stream().anyMatch(n -> "Login failed".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(StandByService.getMobileAgentFromStaticContext(app));
        // The credentials are kept for a later start.
        assertEquals("outdated", prefs.getString(StandByService.XMPP_PASSWORD_KEY, ""));
        // Unlike a full logout, no login screen is opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** LogoutEvent sends not-present, resets the push key, ends the REST session, clears data, notifications and alarms, opens login, stops. */
    @Test
    public void logoutEventEndsSession() {
        // As the settings of an earlier login left it, so that all five alarms are set
        prefs.edit().putBoolean("SETTING_app_requirements__update_needed_check", true).commit();
        // Stored credentials make the plain start below log in on its own.
        storeCredentials("anna", "anna123");
        // Started through start rather than startService, so the controller can later be destroyed
        // by hand.
        ServiceController<StandByService> controller = start(new Intent(app, StandByService.class));
        StandByService service = controller.get();
        awaitAppThreads();
        assertTrue(backend.hasSession("u-anna"));
        // All five alarms exist before the logout, so the empty list afterwards shows each was
        // cancelled.
        assertEquals(5, alarmTargets().size());

        // Otto delivers a post on the posting thread before post returns, so the local clean-up
        // can be checked without waiting.
        BusProvider.getBus().post(new LogoutEvent());
        // The password is blanked to "" rather than removed; with the null default, a removal
        // would return null instead.
        assertEquals("", prefs.getString(StandByService.XMPP_PASSWORD_KEY, null));
        // Any one of these preloaded keys left behind fails the check.
        assertFalse(prefs.contains("user_data") || prefs.contains("SETTING_page_alarms") || prefs.contains("all_users_names"));
        assertTrue(alarmTargets().isEmpty());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The state extra tells the login screen it was opened by a logout.
        assertEquals(StandByService.LOGIN_STATE__LOGOUT, next.getStringExtra(StandByService.LOGIN_STATE_FIELDNAME));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(StandByService.getMobileAgentFromStaticContext(app));

        // The REST logout runs in the background, so it is polled for.
        waitFor("REST logout", () -> !backend.hasSession("u-anna"));
        // The not-present update names no location, which the backend takes as manual mode
        assertEquals(false, backend.presence("u-anna").get("present"));
        assertEquals("MANUAL", backend.presence("u-anna").get("mode"));
        // The push key is reset to an empty string on the backend.
        assertEquals("", backend.resources("u-anna").get("GCMKey"));
        // Android then destroys the stopped service
        started.remove(controller);
        controller.destroy();
        // Checked after the destroy, which clears the remaining notifications.
        assertTrue(notifications().isEmpty());
    }

    /** The main screen's logout dialog: Cancel keeps the session, Log out ends it and closes the screen. */
    @Test
    public void logoutDialog() {
        login("anna", "anna123");
        awaitAppThreads();
        MainActivity main = open(MainActivity.class, null);

        shadowOf(main).clickMenuItem(R.id.main_menu_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's handling finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        // The password is still stored, so no logout happened.
        assertEquals("anna123", prefs.getString(StandByService.XMPP_PASSWORD_KEY, null));

        shadowOf(main).clickMenuItem(R.id.main_menu_logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Log out sits on the negative button, so its label is checked before the click.
        assertEquals("Log out", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Closing the screen and the REST logout happen asynchronously, so both are polled.
        waitFor("screen closed", main::isFinishing);
        waitFor("REST logout", () -> !backend.hasSession("u-anna"));
        // Leaves the same blanked password as the LogoutEvent path.
        assertEquals("", prefs.getString(StandByService.XMPP_PASSWORD_KEY, null));
    }

    /** Device info and keep-alive are uploaded as the user's backend resources on their events. */
    @Test
    public void uploadsDeviceInfoAndKeepAlive() {
        // A recent push alarm makes the login light, which uploads nothing itself
        prefs.edit().putLong("push_last_incoming_alarm_timestamp", System.currentTimeMillis()).commit();
        login("anna", "anna123");
        awaitAppThreads();
        // Null here shows the light login uploaded nothing, so everything below comes from the two
        // events.
        assertNull(backend.resources("u-anna"));

        // The first event uploads device info and the second a keep-alive.
        BusProvider.getBus().post(new TriggerUserResourceRemoteServerUpdateEvent());
        BusProvider.getBus().post(new TriggerKeepAliveSignalToRemoteServerEvent());
        // Polls until both keys exist, since the uploads run in the background and may finish in
        // either order.
        waitFor("uploads", () -> backend.resources("u-anna") != null && backend.resources("u-anna").containsKey("app_android")
                && backend.resources("u-anna").containsKey("keepalive_android"));

        Map<String, Object> resources = backend.resources("u-anna");
        // The device info upload sends no push key.
        assertFalse(resources.containsKey("GCMKey"));
        // appVersion begins with "Android OS " followed by the platform release.
        assertTrue(String.valueOf(resources.get("appVersion")).startsWith("Android OS " + Build.VERSION.RELEASE));
        // app_android nests device, app, app_events and permissions maps.
        Map<?, ?> android = (Map<?, ?>) resources.get("app_android");
        assertEquals(Build.MODEL, ((Map<?, ?>) android.get("device")).get("model"));
        assertEquals(app.getPackageName(), ((Map<?, ?>) android.get("app")).get("package"));
        assertTrue(((Map<?, ?>) android.get("app_events")).containsKey("service_standby_created"));
        assertFalse(((Map<?, ?>) android.get("permissions")).isEmpty());
        // The keep-alive value is numeric.
        assertTrue(resources.get("keepalive_android") instanceof Number);
    }
}
