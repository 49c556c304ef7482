/*
 * Checks that reload requests posted on the bus make a logged-in service refetch data from the
 * stub backend and store it again. The stored data includes settings, location identifiers,
 * presence modes, roamed BSSIDs, users, groups, location groups and own-location geofences. It
 * also checks the version check, both at login and from the daily receiver. Each test removes or
 * changes the stored data, posts the events, then polls until the background reloads have written
 * every store before comparing. The stores compared are the app preferences and the agent's
 * per-user preference file for u-anna.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.otto.Subscribe;
import com.velrovia.standby_vanilla.events.RequestGroupsReloadEvent;
import com.velrovia.standby_vanilla.events.RequestLocationGroupsDataReloadEvent;
import com.velrovia.standby_vanilla.events.RequestOwnLocationGeofencesReloadEvent;
import com.velrovia.standby_vanilla.events.RequestSettingsReloadEvent;
import com.velrovia.standby_vanilla.events.RequestUsersReloadEvent;
import com.velrovia.standby_vanilla.events.TestVersion;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.receivers.DailyVersionUpdateCheckReceiver;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class SettingsReloadTest extends AppTest {

    /**
     * This is the agent's per-user file, separate from prefs; mode 0 is private mode.
     */
    private SharedPreferences state() {
        return app.getSharedPreferences("MobileAgent_u-anna", 0);
    }

    /**
     * The TypeReference keeps generic element types, such as List<Map<String, Object>>, when the
     * stored JSON is parsed.
     */
    private static <T> T json(String text, TypeReference<T> type) throws Exception {
        return JOM.getInstance().readValue(text, type);
    }

    /** Hears the settings' post-processing log the roaming toggle, its last step. */
    public static class Roaming {
        /**
         * volatile because it is set on the thread the bus posts on and read by the polling in
         * waitFor.
         */
        volatile boolean logged;

        @Subscribe
        public void on(PresenceAppLogEvent event) {
            // The |= keeps the flag true once the roaming line has been seen, so later log events
            // cannot reset it.
            logged |= String.valueOf(event.getText()).startsWith("BSSID roaming ENABLED");
        }
    }

    /** RequestSettingsReloadEvent replaces the stored settings and reloads location identifiers, presence modes and the settings' BSSIDs. */
    @Test
    @SuppressWarnings("unchecked")
    public void settingsReloadStoresSettingsIdentifiersModesAndBssids() throws Exception {
        // The expected values come from the stub backend's data file, read relative to the working
        // directory.
        Map<String, Object> data = JOM.getInstance().readValue(new java.io.File("stubs/backend/data.json"), new TypeReference<Map<String, Object>>() {});
        StandByService service = loggedIn("anna", "anna123");
        // A setting the backend no longer has, the reloaded data gone, and a major mode the user chose
        prefs.edit().putString("SETTING_keys", prefs.getString("SETTING_keys", "") + ",SETTING_old_feature").putBoolean("SETTING_old_feature", true)
                .remove("SETTING_feature_presence").remove("SETTING_presence_location_bssids").remove("settings_location_identifiers")
                .remove("setting_presence_detection_major_allowed_values").putString("setting_presence_detection_major", "geo").commit();
        // Clearing the agent's state means its ssids and identifiers must be written again.
        state().edit().clear().commit();
        Roaming roaming = new Roaming();
        // Registered before the post, so the roaming log line is not missed.
        listen(roaming);

        BusProvider.getBus().post(new RequestSettingsReloadEvent());
        // Waits for the last step and the three stores, since they are written in the background.
        waitFor("reload", () -> roaming.logged
                && prefs.contains("settings_location_identifiers") && prefs.contains("setting_presence_detection_major_allowed_values") && state().contains("ssids"));

        // Dropped because the backend's settings no longer list it.
        assertFalse(prefs.contains("SETTING_old_feature"));
        List<String> keys = Arrays.asList(prefs.getString("SETTING_keys", "").split(","));
        // SETTING_keys is rewritten to exactly the backend's settings, one key per entry.
        assertEquals(((Map<?, ?>) data.get("settings")).size(), keys.size());
        assertTrue(keys.contains("SETTING_feature_presence") && keys.contains("SETTING_presence_location_bssids"));
        assertTrue(prefs.getBoolean("SETTING_feature_presence", false));
        // The cancel time is stored as the string "5", not as a number.
        assertEquals("5", prefs.getString("SETTING_page_quick_alarm_cancel_time", null));
        // AppSettings takes setting names without the SETTING_ prefix.
        assertEquals("8,14,20", new AppSettings(app).getStringSetting("app_android_request_high_accuracy_location_hours"));
        Map<String, List<String>> bssids = new AppSettings(app).getObjectSetting("presence_location_bssids", new TypeReference<Map<String, List<String>>>() {});
        assertEquals(List.of("a4:2b:8c:10:20:30", "a4:2b:8c:10:20:31"), bssids.get("Amsterdam"));

        // Each location's SSIDs, lower-cased, one entry per location listing it
        List<Map<String, Object>> identifiers = (List<Map<String, Object>>) data.get("locationIdentifiers");
        List<String> ssids = new java.util.ArrayList<>();
        // Compared as lists, so both order and repeated SSIDs count.
        identifiers.forEach(i -> ((List<String>) i.get("ssids")).forEach(ssid -> ssids.add(ssid.toLowerCase())));
        assertEquals(ssids, json(state().getString("ssids", null), new TypeReference<List<String>>() {}));
        // The identifiers are stored unchanged, both in prefs and in the agent's state.
        assertEquals(identifiers, json(prefs.getString("settings_location_identifiers", null), new TypeReference<List<Map<String, Object>>>() {}));
        assertEquals(identifiers, json(state().getString("location_identifiers", null), new TypeReference<List<Map<String, Object>>>() {}));

        // The allowed values are stored in List.toString form.
        assertEquals("[wifi, geo]", prefs.getString("setting_presence_detection_major_allowed_values", null));
        // The user's "geo" survives the reload because it is among the allowed values.
        assertEquals("geo", prefs.getString("setting_presence_detection_major", null));

        // The service's roamed BSSIDs match the setting's list for Amsterdam, compared as a set.
        assertEquals(Set.of("a4:2b:8c:10:20:30", "a4:2b:8c:10:20:31"), service.getRoamedBssids().get("Amsterdam"));
    }

    /** Users, groups, location groups and own-location geofences reload on their Request events. */
    @Test
    public void reloadEventsRefreshUsersGroupsLocationGroupsAndGeofences() throws Exception {
        loggedIn("anna", "anna123");
        // Removing each stored result first means the wait below passes only once every reload has
        // rewritten it.
        state().edit().remove("users").remove("groups").commit();
        prefs.edit().remove("all_users_names").remove("all_location_groups_data").remove("settings_own_location_geofences").commit();

        BusProvider.getBus().post(new RequestUsersReloadEvent());
        BusProvider.getBus().post(new RequestGroupsReloadEvent());
        BusProvider.getBus().post(new RequestLocationGroupsDataReloadEvent());
        BusProvider.getBus().post(new RequestOwnLocationGeofencesReloadEvent());
        // Polls until all five stores are back, since the four reloads run in the background.
        waitFor("reloads", () -> state().contains("users") && state().contains("groups") && prefs.contains("all_users_names")
                && prefs.contains("all_location_groups_data") && prefs.contains("settings_own_location_geofences"));

        Map<String, String> names = json(prefs.getString("all_users_names", null), new TypeReference<Map<String, String>>() {});
        // Maps each stub user's id to their full name.
        assertEquals(Map.of("u-anna", "Anna Dekker", "u-bram", "Bram Visser", "u-carla", "Carla Smit"), names);
        assertTrue(state().getString("users", "").contains("Carla"));
        List<Map<String, Object>> groups = json(state().getString("groups", null), new TypeReference<List<Map<String, Object>>>() {});
        // Compared as lists, so the order in which groups are stored matters.
        assertEquals(List.of("grp-ams", "grp-all"), groups.stream().map(g -> g.get("id")).collect(java.util.stream.Collectors.toList()));
        List<Map<String, Object>> locations = json(prefs.getString("all_location_groups_data", null), new TypeReference<List<Map<String, Object>>>() {});
        assertEquals(List.of("Amsterdam", "Amsterdam West", "Utrecht"), locations.stream().map(l -> l.get("name")).collect(java.util.stream.Collectors.toList()));
        String geofences = prefs.getString("settings_own_location_geofences", "");
        // Only the own location's geofence is stored.
        assertTrue(geofences, geofences.contains("gf-ams") && !geofences.contains("gf-utr"));
    }

    /** Counts the version questions and answers on the bus. */
    public static class VersionTalk {
        /**
         * AtomicInteger counters, since the handlers may run off the test's thread while waitFor
         * reads them.
         */
        final AtomicInteger asked = new AtomicInteger();
        final AtomicInteger answered = new AtomicInteger();

        @Subscribe
        public void on(TestVersion.Request request) {
            asked.incrementAndGet();
        }

        @Subscribe
        public void on(TestVersion.Response response) {
            answered.incrementAndGet();
        }
    }

    /** The login's version check and the daily one ask the backend through TestVersion, store is_up_to_date and notify an outdated version. */
    @Test
    public void versionCheckStoresAnswerAndNotifiesOutdatedVersion() {
        // Sets the version name the package manager reports for the app, the version the check
        // reports and the notice shows.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.versionName = "2.30.1";
        VersionTalk talk = new VersionTalk();
        listen(talk);
        loggedIn("anna", "anna123");
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // 1654 is the id of the update notice; the test waits for both the notice and the first
        // answer.
        waitFor("the login's answer", () -> shadowOf(nm).getNotification(1654) != null && talk.answered.get() == 1);
        // One question was asked for the one answer.
        assertEquals(1, talk.asked.get());
        // The default is true, so false can only come from a stored false.
        assertFalse(prefs.getBoolean("is_up_to_date", true));
        Notification update = shadowOf(nm).getNotification(1654);
        assertEquals("Update available", String.valueOf(update.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue(String.valueOf(update.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("2.30.1"));

        // Clears the first notice, so its absence later reflects only the second check.
        nm.cancelAll();
        installed.versionName = "2.33.4";
        // Calls the receiver directly, as the daily alarm would.
        new DailyVersionUpdateCheckReceiver().onReceive(app, new Intent(app, DailyVersionUpdateCheckReceiver.class));
        // The default is false, so this passes only with a stored true; equal counts mean every
        // question was answered.
        waitFor("answer", () -> prefs.getBoolean("is_up_to_date", false) && talk.answered.get() == talk.asked.get());
        // No update notice is posted for a version the backend accepts.
        assertNull(shadowOf(nm).getNotification(1654));
    }
}
