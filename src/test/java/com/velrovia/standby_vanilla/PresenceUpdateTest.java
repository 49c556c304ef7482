package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.squareup.otto.Subscribe;
import com.velrovia.standby_vanilla.events.AutoPresenceUpdateEvent;
import com.velrovia.standby_vanilla.events.PresenceMinorLocationUpdateEvent;
import com.velrovia.standby_vanilla.events.RequestGPSLocationUpdateEvent;
import com.velrovia.standby_vanilla.events.RequestInstantPresenceRepeatEvent;
import com.velrovia.standby_vanilla.events.SetUserPresenceEvent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.rest.StandByRestService;
import com.velrovia.standby_vanilla.runnables.PresenceRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;

import org.junit.Test;
import org.mockito.AdditionalAnswers;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backendstub.StandByBackend;

/** Presence updates of the service: sent, kept when failed, repeated; minor locations and GPS fixes. */
public class PresenceUpdateTest extends AppTest {

    /**
     * Notification ids the tests look up with getNotification; they have to equal the ids under
     * which the app posts its failed-update warning and its auto-change notice.
     */
    private static final int FAILED_PRESENCE_NOTIFICATION_ID = 741134;
    private static final int AUTO_CHANGE_NOTIFICATION_ID = 5022355;
    /**
     * Assigned in loginAnna, so a test that checks notifications has to log in through that helper
     * first.
     */
    private NotificationManager nm;

    /** Logs anna in (WiFi off, so the login's check first sets her not present). */
    private StandByService loginAnna() {
        // Tip notifications are switched off before login, so they are not among the notifications
        // the tests inspect.
        prefs.edit().putBoolean(app.getString(R.string.setting_presence_show_tip_notifications_key), false).commit();
        nm = app.getSystemService(NotificationManager.class);
        StandByService service = login("anna", "anna123");
        // Waits for both ends: the backend record has an "updated" field and the local state reads
        // NOT_PRESENT. Only then has the login's own update finished, so a test can set a new
        // presence without it being overwritten.
        waitFor("presence at login", () -> presence().containsKey("updated") && "NOT_PRESENT".equals(prefs.getString("presence_local_state", "")));
        awaitAppThreads();
        return service;
    }

    /**
     * Fetches anna's record from the stub on every call, so waitFor lambdas see fresh values
     * rather than a copy taken earlier.
     */
    private Map<String, Object> presence() {
        return backend.presence("u-anna");
    }

    /** What the geofence service posts on a transition. */
    private static SetUserPresenceEvent geo(boolean present, String location, String locationId) {
        // Every event built here asks to be warned when the update fails, which the kept-update
        // and warning checks rely on.
        return new SetUserPresenceEvent().setTransitionType(SetUserPresenceEvent.TYPE.GEO).setPresence(present)
                .setLocationName(location).setLocationId(locationId).setDoWarnAboutFailedUpdate(true);
    }

    /** Sets anna present in Amsterdam straight through the auto runnable (no pending run of the service's update). */
    private void presentInAmsterdam() {
        BusProvider.getBus().post(new AutoPresenceUpdateEvent().setState(true).setLocation("Amsterdam"));
        waitFor("present in Amsterdam", () -> Boolean.TRUE.equals(presence().get("present")) && "Amsterdam".equals(presence().get("location")));
        waitFor("local presence", () -> "PRESENT".equals(prefs.getString("presence_local_state", "")) && "Amsterdam".equals(prefs.getString("presence_local_location", "")));
        // The change started a refresh from the backend on a thread of its own: let it land first
        awaitAppThreads();
    }

    /** Stops the stand-in and sends a GEO exit, which fails after the runnable's three tries (about 18 s). */
    private int failGeoExit() {
        // The port is read before stopping, so the caller can start a new stub at the address the
        // app still uses.
        int port = URI.create(backend.url()).getPort();
        backend.stop();
        BusProvider.getBus().post(geo(false, "Amsterdam", "loc-ams"));
        // The exit counts as kept once failed_geo_presence_update holds any non-empty text.
        BooleanSupplier kept = () -> !prefs.getString("failed_geo_presence_update", "").isEmpty();
        // The runnable's tries take about 18 s, which can outlast one waitFor. A timed-out first
        // wait throws AssertionError, and the second wait gives the runnable another full period.
        try {
            waitFor("failed update kept", kept);
        } catch (AssertionError stillTrying) {
            waitFor("failed update kept", kept);
        }
        return port;
    }

    /** GEO and location-name updates set the presence at the backend and locally (SSID path: WifiPresenceTest). */
    @Test
    public void geoAndLocationNameUpdatesSetPresence() {
        loginAnna();
        // A GEO enter for Amsterdam must give the backend locationId loc-ams, action u-anna_ENTER
        // and mode AUTO.
        BusProvider.getBus().post(geo(true, "Amsterdam", "loc-ams"));
        waitFor("present in Amsterdam", () -> Boolean.TRUE.equals(presence().get("present")) && "Amsterdam".equals(presence().get("location")));
        assertEquals("loc-ams", presence().get("locationId"));
        assertEquals("u-anna_ENTER", presence().get("action"));
        assertEquals("AUTO", presence().get("mode"));
        waitFor("local presence", () -> "PRESENT".equals(prefs.getString("presence_local_state", "")) && "loc-ams".equals(prefs.getString("presence_local_location_id", "")));
        // The change started a refresh from the backend on a thread of its own: let it land first
        awaitAppThreads();

        // An event with no transition type keeps anna present but moves her to Utrecht. The
        // backend records u-anna_NO_CHANGE, so a location move alone is not an enter.
        BusProvider.getBus().post(new SetUserPresenceEvent().setPresence(true).setLocationName("Utrecht"));
        waitFor("present in Utrecht", () -> "Utrecht".equals(presence().get("location")));
        assertEquals("u-anna_NO_CHANGE", presence().get("action"));
        waitFor("local location", () -> "Utrecht".equals(prefs.getString("presence_local_location", "")));
    }

    /** A refresh's late answer is dropped when a later refresh started and landed meanwhile. */
    @Test
    public void lateRefreshLeavesLaterRefreshInPlace() {
        StandByService service = loginAnna();
        StandByRestService real = RestApi.getInstance().getStandByApi();
        // Passes every call through to the real REST service except getAllMembersPresence, which
        // is stubbed below.
        StandByRestService asked = mock(StandByRestService.class, AdditionalAnswers.delegatesTo(real));
        // The stubbed call first fetches the members' presence while anna is still NOT_PRESENT
        // from login. It then sets her present in Amsterdam and runs a second refresh to
        // completion. Only after that does it return the older, now stale list.
        doAnswer(call -> {
            List<HashMap<String, Object>> late = real.getAllMembersPresence();
            real.setLocationPresenceByLocationName(true, "Amsterdam", "loc-ams", null);
            // The static stand-in below holds on this thread only: the later refresh asks the backend
            Thread later = new Thread(() -> refresh(service));
            later.start();
            later.join();
            return late;
        }).when(asked).getAllMembersPresence();
        // RestApi.getInstance() returns this mock only inside the try block, so only the outer
        // refresh gets the delayed answer.
        RestApi api = mock(RestApi.class);
        when(api.getStandByApi()).thenReturn(asked);
        try (MockedStatic<RestApi> calls = mockStatic(RestApi.class)) {
            calls.when(RestApi::getInstance).thenReturn(api);
            refresh(service);
        }
        // The stale list arrived last, yet the state written by the later refresh, PRESENT in
        // Amsterdam, must remain.
        assertEquals("PRESENT", prefs.getString("presence_local_state", ""));
        assertEquals("Amsterdam", prefs.getString("presence_local_location", ""));
    }

    /**
     * Runs a refresh synchronously with a fresh request and response; whether it reaches the
     * mocked RestApi depends only on the thread it runs on.
     */
    private static void refresh(StandByService service) {
        new PresenceRefreshRunnable(service.getMobileAgent(), new PresenceRefreshRunnable.Request(), new PresenceRefreshRunnable.Response(), service).run();
    }

    /** A failed GEO update is kept for retry and warned about; the next success clears both. */
    @Test
    public void failedGeoUpdateIsKeptAndWarnedUntilASuccess() throws Exception {
        loginAnna();
        presentInAmsterdam();
        int port = failGeoExit();
        // The kept update is JSON that reads back as a PresenceAppLogEvent: presence false,
        // location Amsterdam, type geo.
        PresenceAppLogEvent kept = JOM.getInstance().readValue(prefs.getString("failed_geo_presence_update", ""), PresenceAppLogEvent.class);
        assertEquals(Boolean.FALSE, kept.getPresencePresence());
        assertEquals("Amsterdam", kept.getPresenceLocation());
        assertEquals("geo", kept.getPresenceType());
        waitFor("warning", () -> shadowOf(nm).getNotification(FAILED_PRESENCE_NOTIFICATION_ID) != null);
        // The failed exit left the local state at PRESENT.
        assertEquals("PRESENT", prefs.getString("presence_local_state", ""));

        // A new stub on the old port with the same data file. The next successful update must then
        // clear both the kept update and the warning.
        backend = StandByBackend.start(port, Paths.get("stubs/backend/data.json"));
        BusProvider.getBus().post(new SetUserPresenceEvent().setPresence(true).setLocationName("Utrecht"));
        waitFor("present in Utrecht", () -> "Utrecht".equals(presence().get("location")));
        // The presence thread cancels the warning just after it clears the kept update
        waitFor("failure cleared", () -> !prefs.contains("failed_geo_presence_update") && shadowOf(nm).getNotification(FAILED_PRESENCE_NOTIFICATION_ID) == null);
    }

    /** The last known presence is sent again every interval (developer interval: 60 s) and on request. */
    @Test
    public void lastKnownPresenceIsRepeated() {
        // Developer mode with a 60 s repeat interval, set before login so the service starts with
        // it.
        prefs.edit().putBoolean("IS_DEVELOPER", true).putString(app.getString(R.string.setting_presence_presence_repeat_time_interval_key), "60").commit();
        loginAnna();
        presentInAmsterdam();
        // The timestamp before the repeat; a changed value shows the same presence was sent again.
        Object sent = presence().get("updated");

        // Advancing the main looper's clock by the 60 s interval runs the scheduled repeat without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor("interval repeat", () -> !presence().get("updated").equals(sent));
        assertEquals("u-anna_NO_CHANGE_IS_REPEATING_PRESENCE", presence().get("action"));
        assertEquals("Amsterdam", presence().get("location"));
        Object repeated = presence().get("updated");

        BusProvider.getBus().post(new RequestInstantPresenceRepeatEvent());
        // Idles the looper by 2 s before polling, as the requested repeat is expected to come
        // through it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("instant repeat", () -> !presence().get("updated").equals(repeated));
        assertEquals(true, presence().get("present"));
    }

    /** A repeat first retries a kept failed GEO update, then repeats the presence it led to. */
    @Test
    public void repeatRetriesKeptFailedGeoUpdateFirst() throws Exception {
        loginAnna();
        presentInAmsterdam();
        int port = failGeoExit();
        backend = StandByBackend.start(port, Paths.get("stubs/backend/data.json"));

        BusProvider.getBus().post(new RequestInstantPresenceRepeatEvent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The kept exit (not present, Amsterdam) is sent first and then repeated. So the final
        // action is the repeat one, while present is false, the location is still Amsterdam and
        // the local state becomes NOT_PRESENT.
        waitFor("retried exit, then repeated", () -> "u-anna_NO_CHANGE_IS_REPEATING_PRESENCE".equals(presence().get("action")));
        assertEquals(false, presence().get("present"));
        assertEquals("Amsterdam", presence().get("location"));
        assertEquals("NOT_PRESENT", prefs.getString("presence_local_state", ""));
        assertFalse(prefs.contains("failed_geo_presence_update"));
        assertNull(shadowOf(nm).getNotification(FAILED_PRESENCE_NOTIFICATION_ID));
    }

    /** An auto presence update (notified, when so set, only as a change), and minor locations by BSSID and by MAC (which wins over a BSSID). */
    @Test
    public void autoAndMinorLocationUpdates() {
        loginAnna();
        // Turned on after login, so only the auto updates below can be notified.
        prefs.edit().putBoolean(app.getString(R.string.setting_presence_notify_actual_auto_change_key), true).commit();
        BusProvider.getBus().post(new AutoPresenceUpdateEvent().setState(true).setLocation("Utrecht"));
        waitFor("auto present", () -> Boolean.TRUE.equals(presence().get("present")) && "Utrecht".equals(presence().get("location")));
        waitFor("local location", () -> "Utrecht".equals(prefs.getString("presence_local_location", "")));
        waitFor("change notified", () -> shadowOf(nm).getNotification(AUTO_CHANGE_NOTIFICATION_ID) != null);
        awaitAppThreads();
        // Clears all notifications so that the second, unchanged auto update can be shown to post
        // none.
        nm.cancelAll();
        Object sent = presence().get("updated");
        // The same state and location again: it is still sent, giving a new updated timestamp, but
        // it is no change, so no notice follows.
        BusProvider.getBus().post(new AutoPresenceUpdateEvent().setState(true).setLocation("Utrecht"));
        waitFor("same presence sent again", () -> !presence().get("updated").equals(sent));
        awaitAppThreads();
        assertNull(shadowOf(nm).getNotification(AUTO_CHANGE_NOTIFICATION_ID));

        // A BSSID alone is sent as the minor location {bssid: 30:00:00:00:00:01}.
        BusProvider.getBus().post(new PresenceMinorLocationUpdateEvent().setBssid("30:00:00:00:00:01"));
        waitFor("minor by bssid", () -> presence().get("minor") != null);
        assertEquals(Collections.singletonMap("bssid", "30:00:00:00:00:01"), presence().get("minor"));

        // With both a BSSID and a MAC given, only the MAC is sent as the minor location, and the
        // local minor location takes the MAC too.
        BusProvider.getBus().post(new PresenceMinorLocationUpdateEvent().setBssid("30:00:00:00:00:02").setMac("de:ad:be:ef:00:01"));
        waitFor("minor by mac", () -> Collections.singletonMap("mac", "de:ad:be:ef:00:01").equals(presence().get("minor")));
        waitFor("local minor", () -> "de:ad:be:ef:00:01".equals(prefs.getString("presence_local_minor_location", "")));
    }

    /** A GPS fix is asked of the fused location client once while one is pending; the fix ends it. */
    @Test
    public void gpsFixRequestedOnceWhilePending() throws Exception {
        loginAnna();
        // Collects the text of every PresenceAppLogEvent, to check the lines the service logs.
        List<String> log = new CopyOnWriteArrayList<>();
        listen(new Object() {
            @Subscribe
            public void on(PresenceAppLogEvent event) {
                log.add(event.getText());
            }
        });
        FusedLocationProviderClient client = mock(FusedLocationProviderClient.class);
        try (MockedStatic<LocationServices> services = mockStatic(LocationServices.class)) {
            services.when(() -> LocationServices.getFusedLocationProviderClient(any(Context.class))).thenReturn(client);
            // The first request reaches the fused client. The second, posted while the first is
            // still pending, is only logged as already pending under its tag "second".
            BusProvider.getBus().post(new RequestGPSLocationUpdateEvent(1000, "test"));
            BusProvider.getBus().post(new RequestGPSLocationUpdateEvent(0, "second"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            ArgumentCaptor<LocationRequest> request = ArgumentCaptor.forClass(LocationRequest.class);
            ArgumentCaptor<LocationCallback> callback = ArgumentCaptor.forClass(LocationCallback.class);
            // Exactly one location request so far, and it asks for high accuracy.
            verify(client, times(1)).requestLocationUpdates(request.capture(), callback.capture(), any(Looper.class));
            assertEquals(com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, request.getValue().getPriority());
            assertTrue(log.stream().anyMatch(text -> text.contains("already pending") && text.contains("second")));

            Location fix = new Location("fused");
            fix.setLatitude(52.3731);
            fix.setLongitude(4.8922);
            // Delivering a fix through the captured callback ends the pending request. The
            // callback is removed, and the fix is logged under the first request's tag "test" with
            // the coordinates as latitude,longitude.
            callback.getValue().onLocationResult(LocationResult.create(Collections.singletonList(fix)));
            verify(client).removeLocationUpdates(callback.getValue());
            assertTrue(log.stream().anyMatch(text -> text.contains("[test]: Received a new location fix") && text.contains("52.3731,4.8922")));

            // With nothing pending, a new request reaches the client again, making two calls in
            // all.
            BusProvider.getBus().post(new RequestGPSLocationUpdateEvent(0, "after"));
            shadowOf(Looper.getMainLooper()).idle();
            verify(client, times(2)).requestLocationUpdates(any(LocationRequest.class), any(LocationCallback.class), any(Looper.class));
        }
    }
}
