/*
 * Robolectric tests for the requirements page of the main screen, and for the background check
 * that uses its rules. Each test sets device state through shadows (permissions, GPS provider,
 * Wi-Fi, Bluetooth, overlay, battery optimization, auto-revoke), opens the page through the menu
 * with requirements(), then reads the rows, the banner, dialogs, permission requests and started
 * intents. meetAll() grants everything these tests treat as a requirement, and started() drains
 * the started-activity queue while skipping permission prompts. The last test calls the static
 * RequirementsFragment check with no view and sends the DailyPermissionCheck broadcast, so both
 * are judged against the same device state.
 */
package com.velrovia.standby_vanilla;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.fragments.RequirementsFragment;
import com.velrovia.standby_vanilla.receivers.DailyPermissionCheck;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/** The requirements page of the main screen, and the background check that uses its rules. */
public class RequirementsTest extends AppTest {

    /**
     * The data URI that the settings intents carry. It is compared as the action, a space, then
     * the data.
     */
    private static final String PACKAGE = "package:com.velrovia.standby_vanilla";

    /** A row per requirement with its state, a red banner while any is missing, info dialogs; all met turns it green. */
    @Test
    public void rowsShowStateAndBanner() {
        loggedIn("anna", "anna123");
        // GPS starts off so that its row starts as missing. The refresh wait further down watches
        // this row's icon turn invisible.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = requirements();
        // Only rows that are VISIBLE are collected (see rows()), so the expected list also fixes
        // which rows this default mode shows.
        List<String> titles = new ArrayList<>();
        for (View row : rows(main)) {
            titles.add(((TextView) row.findViewById(R.id.requirement_title)).getText().toString());
        }
        // Bluetooth is absent because no beacon mode is stored yet; the next test stores one and
        // taps that row.
        assertEquals(List.of("Keep permissions", "Background location", "Location permission", "Notifications", "Camera", "WiFi",
                "Improve location accuracy", "Photos and storage", "Microphone", "Phone calls", "Battery optimization",
                "Location services (GPS)", "Do Not Disturb", "Display over other apps", "Update available"), titles);
        assertBanner(main, R.color.red, "Some requirements are missing");
        assertEquals(View.VISIBLE, icon(main.findViewById(R.id.location_permission_item_layout)).getVisibility());
        assertEquals(View.VISIBLE, icon(main.findViewById(R.id.camera_permission_item_layout)).getVisibility());
        // Do Not Disturb shows INVISIBLE even though nothing was granted, so this row counts as
        // met in this state.
        assertEquals(View.INVISIBLE, icon(main.findViewById(R.id.do_not_disturb_permission_item_layout)).getVisibility());

        main.findViewById(R.id.location_permission_item_layout).findViewById(R.id.requirement_info).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Location permission", title(info));
        assertEquals("Location is not allowed. Tap to allow it.", ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        // tap() returns the last activity started, here the store details page of the update row.
        assertEquals("market://details?id=com.velrovia.standby_vanilla", tap(main, R.id.update_available_layout).getDataString());

        // The version answer must be stored as up to date first; otherwise the update row keeps
        // its warning and the banner cannot turn green.
        waitFor("version answer", () -> prefs.getBoolean("is_up_to_date", false));
        meetAll();
        // A Wi-Fi state broadcast makes the page refresh. Waiting on the GPS icon shows that the
        // refresh has run.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        waitFor("refresh", () -> icon(main.findViewById(R.id.gps_permission_item_layout)).getVisibility() == View.INVISIBLE);
        assertBanner(main, R.color.green, "All requirements are met");
        // Every visible row is checked, including the update row.
        for (View row : rows(main)) {
            assertEquals(View.INVISIBLE, icon(row).getVisibility());
        }
    }

    /** Tapping a row asks for its permission or opens the screen (or dialog) that fixes it. */
    @Test
    public void tappingRowsFixesThem() {
        loggedIn("anna", "anna123");
        // The "beacons" presence mode makes the Bluetooth row appear for the tap further down.
        prefs.edit().putString(app.getString(R.string.setting_presence_detection_minor_key), "beacons").commit();
        // Bluetooth, GPS and Wi-Fi start off so that their taps can be seen both switching them on
        // and opening settings.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        MainActivity main = requirements();

        assertRequested(main, R.id.audio_permission_item_layout, 102, RECORD_AUDIO);
        assertRequested(main, R.id.storage_permission_item_layout, 107, READ_MEDIA_IMAGES);
        assertRequested(main, R.id.post_notification_permission_item_layout, 108, POST_NOTIFICATIONS);
        // Without foreground location, the background row first asks for coarse and fine under
        // 103. Once fine is granted, the same row asks for background location under 105, so these
        // steps must stay in this order.
        assertRequested(main, R.id.access_background_permission_item_layout, 103, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        assertRequested(main, R.id.access_background_permission_item_layout, 105, ACCESS_BACKGROUND_LOCATION);
        // One tap requests the scan and connect permissions, enables the adapter and opens
        // Bluetooth settings. started() skips the permission prompt to reach that settings screen.
        assertRequested(main, R.id.bluetooth_permission_item_layout, 106, BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started().getAction());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, tap(main, R.id.doze_permission_item_layout).getAction());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, tap(main, R.id.gps_permission_item_layout).getAction());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, tap(main, R.id.wifi_permission_item_layout).getAction());
        assertTrue(app.getSystemService(WifiManager.class).isWifiEnabled());
        // With notifications off at the manager, the same row now opens the app's notification
        // settings instead of requesting POST_NOTIFICATIONS as above.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, tap(main, R.id.post_notification_permission_item_layout).getAction());

        // Rows whose fix is explained in a dialog first
        Intent overlay = tapAndConfirm(main, R.id.draw_over_other_apps_permission_item_layout, "Display over other apps", AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION " + PACKAGE, overlay.getAction() + " " + overlay.getData());
        // A null title means the auto-revoke dialog's title is not checked.
        Intent revoke = tapAndConfirm(main, R.id.disable_auto_revoke_permission_item_layout, null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_AUTO_REVOKE_PERMISSIONS + " " + PACKAGE, revoke.getAction() + " " + revoke.getData());
        // The negative button of the location dialog leads to the app details screen rather than a
        // permission request.
        Intent details = tapAndConfirm(main, R.id.location_permission_item_layout, "Location in the background", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " " + PACKAGE, details.getAction() + " " + details.getData());

        // Location accuracy asks Google Play services (a stand-in here); the answer is stored for the check
        SettingsClient client = mock(SettingsClient.class);
        // The static mock is scoped to the try block, so LocationServices is restored once it
        // ends. Any activity gets the mocked client.
        try (MockedStatic<LocationServices> services = Mockito.mockStatic(LocationServices.class)) {
            services.when(() -> LocationServices.getSettingsClient(any(android.app.Activity.class))).thenReturn(client);
            // The first answer is a failing task; the page stores false.
            when(client.checkLocationSettings(any())).thenReturn(Tasks.forException(new ApiException(new Status(8502))));
            main.findViewById(R.id.improve_location_accuracy_item_layout).performClick();
            // The default here is true, so the wait only passes once false has really been stored.
            // The wait below uses false for the same reason.
            waitFor("accuracy off", () -> !prefs.getBoolean("is_location_accuracy_on", true));
            when(client.checkLocationSettings(any())).thenReturn(Tasks.forResult(mock(LocationSettingsResponse.class)));
            main.findViewById(R.id.improve_location_accuracy_item_layout).performClick();
            waitFor("accuracy on", () -> prefs.getBoolean("is_location_accuracy_on", false));
        }
    }

    /** The background check gives no notice once all is met (a missing one: ReceiversTest); bluetooth counts in beacon modes, location only with geo. */
    @Test
    public void backgroundCheckUsesTheSameRules() {
        // The background check's result is read from the notification manager.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        meetAll();
        app.sendBroadcast(new Intent(app, DailyPermissionCheck.class));
        // Idling the main looper runs the receiver before the notification is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Once everything is met, nothing is posted under this notification id.
        assertNull(shadowOf(nm).getNotification(6253));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With no beacon mode stored, Bluetooth being off is not missing.
        assertFalse(missing());
        prefs.edit().putString(app.getString(R.string.setting_presence_detection_minor_key), "meridian_beacons").commit();
        // The "meridian_beacons" mode also makes Bluetooth count.
        assertTrue(missing());
        // Clearing the minor mode takes Bluetooth out again, so only location decides the next two
        // checks.
        prefs.edit().putString(app.getString(R.string.setting_presence_detection_minor_key), "").commit();
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        assertTrue(missing());
        // An allowed-values list of only wifi, without geo, stops location from counting.
        prefs.edit().putString(app.getString(R.string.setting_presence_detection_major_allowed_values), "[wifi]").commit();
        assertFalse(missing());
    }

    /**
     * Runs the page's check with a null view, so no UI is updated. The result holds one boolean
     * per requirement, and any false means something is missing.
     */
    private boolean missing() {
        return RequirementsFragment.checkAllRequirementsAndUpdateView(app, null).contains(false);
    }

    /** Opens the main screen (logged in: its alerts page asks the backend) and its requirements page through the menu. */
    private MainActivity requirements() {
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        shadowOf(main).clickMenuItem(R.id.main_menu_requirements);
        // Idling lets the page's fragment transaction finish before callers look for rows.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Covers permissions, overlay, battery optimization, auto-revoke, GPS and Wi-Fi. Notifications
     * stay as the shadow has them.
     */
    private void meetAll() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, POST_NOTIFICATIONS,
                RECORD_AUDIO, CALL_PHONE, CAMERA, READ_MEDIA_IMAGES, BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
    }

    /** The visible requirement rows, in page order. */
    private static List<View> rows(MainActivity main) {
        // The banner's parent is taken as the page. The loop starts at index 1, so the first child
        // is left out, and GONE or INVISIBLE children are dropped.
        ViewGroup page = (ViewGroup) main.findViewById(R.id.permissions_status_label_layout).getParent();
        List<View> rows = new ArrayList<>();
        for (int i = 1; i < page.getChildCount(); i++) {
            if (page.getChildAt(i).getVisibility() == View.VISIBLE) {
                rows.add(page.getChildAt(i));
            }
        }
        return rows;
    }

    /**
     * The tests compare this icon's VISIBLE (missing) with INVISIBLE (met).
     */
    private static View icon(View row) {
        return row.findViewById(R.id.requirement_check_warning_icon);
    }

    private void assertBanner(MainActivity main, int color, String text) {
        // The background must be a ColorDrawable for this cast. Its color is compared with the
        // resolved color resource.
        assertEquals(app.getColor(color), ((ColorDrawable) main.findViewById(R.id.permissions_status_label_layout).getBackground()).getColor());
        assertEquals(text, ((TextView) main.findViewById(R.id.permissions_status_label)).getText().toString());
    }

    /**
     * Clicks the row, then checks the code and permission array of the last request the shadow
     * recorded, in order.
     */
    private void assertRequested(MainActivity main, int row, int code, String... permissions) {
        main.findViewById(row).performClick();
        assertEquals(code, shadowOf(main).getLastRequestedPermission().requestCode);
        assertArrayEquals(permissions, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    private Intent tap(MainActivity main, int row) {
        main.findViewById(row).performClick();
        return started();
    }

    private Intent tapAndConfirm(MainActivity main, int row, String title, int button) {
        main.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (title != null) {
            assertEquals(title, title(dialog));
        }
        // Idling after the button click lets its handler start the activity before the queue is
        // drained.
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return started();
    }

    private static String title(AlertDialog dialog) {
        // The AppCompat dialog keeps its title in the alertTitle view.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The last screen started, passing over the permission prompts. */
    private Intent started() {
        // Draining empties the queue, so the next call sees only activities started after it. It
        // returns null when nothing but permission prompts, or nothing at all, was started.
        Intent last = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                last = next;
            }
        }
        return last;
    }
}
