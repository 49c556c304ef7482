/*
 * Tests the geofence presence path against a mocked Play services geofencing client.
 * LocationServices is statically mocked so the app receives the mock client, and the mock's
 * addGeofences call is captured to read the geofencing request and the PendingIntent it targets.
 * The transition helper imitates Play services by parcelling a Geofence into the extras
 * GeofenceTransitionsIntentService reads, then runs that service until it stops itself. The fake
 * backend's presence record and the stored preferences are checked afterwards. The static mock is
 * active only inside each test's try-with-resources block, so all work that must see the mock
 * client has to happen within it.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import com.velrovia.standby_vanilla.service.GeofenceTransitionsIntentService;
import com.velrovia.standby_vanilla.service.MultiGeofenceService;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.Settings;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class GeofenceTest extends AppTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh mock that both
     * playServices and the verify calls share.
     */
    private final GeofencingClient client = mock(GeofencingClient.class);

    /** Play services' geofencing, where adding geofences succeeds. */
    private MockedStatic<LocationServices> playServices() {
        // An already successful task makes the app's completion listeners run right away, as after
        // a real registration.
        when(client.addGeofences(any(), any())).thenReturn(Tasks.forResult(null));
        // mockStatic replaces the static methods of LocationServices until the returned handle is
        // closed, so callers must close it, here through try-with-resources.
        MockedStatic<LocationServices> play = mockStatic(LocationServices.class);
        play.when(() -> LocationServices.getGeofencingClient(any(Context.class))).thenReturn(client);
        return play;
    }

    /** Play services adds the transition and the triggering geofence to the app's intent and starts its service. */
    private void transition(Intent target, int type, Geofence fence) {
        // The marshalled bytes of a parcelled geofence are the form the geofence list extra
        // carries, one byte array per geofence; here the list holds only the triggering fence.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>(List.of(parcel.marshall()));
        parcel.recycle();
        // A copy of the target intent is used, so the same captured intent can be reused for the
        // enter and the exit transition without old extras building up.
        Intent intent = new Intent(target).putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
        // Robolectric does not run started services by itself, so the service is built and given
        // one start command. Its stopping itself marks the transition as handled, and destroy
        // releases it before the next call.
        ServiceController<GeofenceTransitionsIntentService> service = Robolectric.buildService(GeofenceTransitionsIntentService.class, intent).create().startCommand(0, 1);
        waitFor("transition handled", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /** In geo mode the geofence service starts and registers the stored own-location geofences; transitions send GEO presence updates. */
    @Test
    public void geoModeRegistersGeofencesAndTransitionsSetPresence() {
        // The major presence mode is set to geo before login, so the service started at login asks
        // for MultiGeofenceService with the PRESENCE type.
        prefs.edit().putString("setting_presence_detection_major", "geo").commit();
        // Unlike the second test this grants background location as well, which registration
        // needs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        try (MockedStatic<LocationServices> play = playServices()) {
            StandByService service = loggedIn("anna", "anna123");
            Intent start = nextStartedService(MultiGeofenceService.class);
            assertEquals(MultiGeofenceService.TYPE.PRESENCE, start.getSerializableExtra(MultiGeofenceService.TYPE_EXTRA));
            // The intent the app queued is replayed into a Robolectric service controller, because
            // a queued start is only recorded and not run.
            ServiceController<MultiGeofenceService> geofencing = Robolectric.buildService(MultiGeofenceService.class, start).create().startCommand(0, 1);

            ArgumentCaptor<GeofencingRequest> request = ArgumentCaptor.forClass(GeofencingRequest.class);
            ArgumentCaptor<PendingIntent> target = ArgumentCaptor.forClass(PendingIntent.class);
            // verify defaults to exactly one call, so registering the geofences twice would also
            // fail here.
            verify(client).addGeofences(request.capture(), target.capture());
            // The app event is recorded once registration has finished, so the request checks
            // below see the complete setup.
            waitFor("monitoring", () -> service.getAppEvents().containsKey("geofence_service_started"));
            assertEquals(GeofencingRequest.INITIAL_TRIGGER_ENTER, request.getValue().getInitialTrigger());
            List<Geofence> fences = request.getValue().getGeofences();
            assertEquals(List.of("gf-ams"), fences.stream().map(Geofence::getRequestId).collect(Collectors.toList()));
            Intent transitions = shadowOf(target.getValue()).getSavedIntent();
            assertEquals(GeofenceTransitionsIntentService.class.getName(), transitions.getComponent().getClassName());

            listRunning(service);
            // Entering the fence must mark the user present with its location name and id, add its
            // request id to the stored entered set and record the time of the transition.
            transition(transitions, Geofence.GEOFENCE_TRANSITION_ENTER, fences.get(0));
            waitFor("present", () -> Boolean.TRUE.equals(backend.presence("u-anna").get("present")));
            assertEquals("Amsterdam", backend.presence("u-anna").get("location"));
            assertEquals("loc-ams", backend.presence("u-anna").get("locationId"));
            assertEquals(Set.of("gf-ams"), prefs.getStringSet(Settings.CURRENT_ENTERED_GEOFENCES_LIST, null));
            assertTrue(prefs.contains("last_incoming_geofence_transition_time"));

            // On exit, present becomes false while the location keeps its last value, and the
            // fence leaves the entered set.
            transition(transitions, Geofence.GEOFENCE_TRANSITION_EXIT, fences.get(0));
            waitFor("left", () -> Boolean.FALSE.equals(backend.presence("u-anna").get("present")));
            assertEquals("Amsterdam", backend.presence("u-anna").get("location"));
            assertTrue(prefs.getStringSet(Settings.CURRENT_ENTERED_GEOFENCES_LIST, null).isEmpty());

            // Monitoring ends with the service
            geofencing.destroy();
            // Exactly two removal calls are expected by the end of the test; verify fails on one
            // call or on three.
            verify(client, times(2)).removeGeofences(any(PendingIntent.class));
        }
    }

    /** Without background location nothing is registered and the user is warned; transitions count only in geo mode. */
    @Test
    public void geofencingNeedsBackgroundLocationAndGeoMode() {
        // Fine and coarse location are granted but background location is not, which is the case
        // under test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        try (MockedStatic<LocationServices> play = playServices()) {
            StandByService service = loggedIn("anna", "anna123");
            // The service is started without the PRESENCE intent and destroyed at once; it still
            // has to refuse registration and record why.
            Robolectric.buildService(MultiGeofenceService.class).create().startCommand(0, 1).destroy();
            verify(client, never()).addGeofences(any(), any());
            assertTrue(service.getAppEvents().containsKey("geofence_service_init_failed"));
            // The warning notification is found by matching its title against the
            // background-permission string resource.
            String title = app.getString(R.string.requirements_access_background_permission);
            assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                    .anyMatch(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));

            // The backend's preferred major mode is wifi
            listRunning(service);
            // No geofence was registered here, so the fence is built by hand with a 150 m radius;
            // only its request id matters to the app.
            Geofence fence = new Geofence.Builder().setRequestId("gf-ams").setCircularRegion(52.3731, 4.8922, 150)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
            // Presence is not in geo mode, so the transition is ignored: neither the transition
            // time nor the entered set gets stored.
            transition(new Intent(app, GeofenceTransitionsIntentService.class), Geofence.GEOFENCE_TRANSITION_ENTER, fence);
            assertFalse(prefs.contains("last_incoming_geofence_transition_time"));
            assertFalse(prefs.contains(Settings.CURRENT_ENTERED_GEOFENCES_LIST));
        }
    }
}
