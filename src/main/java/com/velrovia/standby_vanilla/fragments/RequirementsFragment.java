/*
 * Shows a checklist of what the app needs from the device: runtime permissions, system switches
 * such as Wi-Fi, GPS, Bluetooth, Do Not Disturb and battery optimisation, location accuracy and a
 * pending app update. Each row gets an icon, and a banner at the top turns green or red. onResume
 * and three broadcast receivers call setupView, which binds each row's title, tap handler and info
 * dialog. It then calls the static checkAllRequirementsAndUpdateView, which both sets the row
 * icons and returns the booleans that decide the banner colour. The static methods also work
 * without this fragment: checkAllRequirementsAndUpdateView accepts a null view, and
 * getMapOfAllPermissions reports raw states under fixed keys. Tapping a row goes through
 * requestPermission, which picks a permission request or settings screen by the row's resource
 * entry name.
 */
package com.velrovia.standby_vanilla.fragments;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.dialogs.WarningDialogs;
import com.velrovia.standby_vanilla.events.TriggerUserResourceRemoteServerUpdateEvent;
import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;
import com.velrovia.standby_vanilla.service.GeofenceTransitionsIntentService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckForAppUpdates;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.RequestPermissions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ma is set in onCreate, but view and the two banner widgets are only assigned in onViewCreated,
 * so setupView can only run after the view exists; onResume and the receivers registered in
 * onStart both come after that point.
 */
public class RequirementsFragment extends Fragment {

    /**
     * Tag for the Log.d calls in the lifecycle methods and in the location accuracy callback.
     */
    private static final String TAG = RequirementsFragment.class.getCanonicalName();
    /**
     * Request code passed to startResolutionForResult when the location settings check needs user
     * action, so the dialog's outcome reaches the activity's result callback under this code.
     */
    public static final int REQUEST_CHECK_SETTINGS = 2222;
    // Global variables
    private MainActivity ma;
    /**
     * Root of the inflated layout, kept so onResume and the broadcast receivers can hand it to
     * setupView.
     */
    private View view;
    private TextView permissionsStatusLabel;
    private LinearLayout permissionsStatusLabelLayout;
    /**
     * Found in the activity's layout, not the fragment's, and left null if the lookup throws;
     * setupView checks for null before hiding it.
     */
    private TextView footerNotification;
    /**
     * Replaced with a new list on every setupView; holds one entry per requirement that currently
     * counts, and only the presence of a false entry matters to the banner.
     */
    private ArrayList<Boolean> isAllSetup = new ArrayList<Boolean>();

    // Functions

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Without this the framework would not call onPrepareOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);

        // Assumes the host activity is MainActivity; any other host makes this cast throw
        // ClassCastException.
        ma = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        // Setup persistent notification view
        try {
            // getActivity() can return null here, and the resulting NullPointerException is caught
            // so that footerNotification simply stays null.
            footerNotification = getActivity().findViewById(R.id.persistent_notification_container);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The title is set again every time the view is recreated, for example after returning
        // from the back stack.
        ma.setTitle("Requirements");
        // The returned view is what onViewCreated receives as v.
        return inflater.inflate(R.layout.requirements_fragment, null);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(v, savedInstanceState);

        // Must be assigned before the first setupView call, which happens in onResume after this
        // callback.
        view = v;
        permissionsStatusLabelLayout = view.findViewById(R.id.permissions_status_label_layout);
        permissionsStatusLabel = view.findViewById(R.id.permissions_status_label);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Posted on every resume and again in onStop, so listeners on the bus hear about the
        // fragment both when it appears and when it leaves.
        BusProvider.getBus().post(new TriggerUserResourceRemoteServerUpdateEvent());
        // Re-checks everything on each resume, so coming back from a settings screen or permission
        // dialog shows the new state.
        setupView(view);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        try {
            MenuInflater inflater = getActivity().getMenuInflater();
            // Clearing first keeps repeated prepare calls from adding the same items again.
            menu.clear();
            inflater.inflate(R.menu.requirements_menu_items, menu);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.requirements_fragment_settings_menu_item) {
            // Opens the system page for this app, identified by a package URI, where the user can
            // change any permission by hand.
            Intent in = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", ma.getPackageName(), null));
            // NEW_TASK starts the settings page in its own task rather than on this activity's
            // stack.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
            return true;
        } else {
            // Returning false lets other handlers process items this fragment does not own.
            return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register wifi manager intent
        IntentFilter wifiStateChangeIntent = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered on the activity in onStart and removed in onStop; the two must stay paired,
        // because unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        ma.registerReceiver(wifiStateReceiver, wifiStateChangeIntent);
        // Register gps manager intent
        IntentFilter gpsStateChangeIntent = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        ma.registerReceiver(gpsStateReceiver, gpsStateChangeIntent);
        // Register bluetooth manager intent
        IntentFilter bluetoothStateChangeIntent = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        ma.registerReceiver(bluetoothStateReceiver, bluetoothStateChangeIntent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Un-register wifi manager intent
        ma.unregisterReceiver(wifiStateReceiver);
        // Un-register gps manager intent
        ma.unregisterReceiver(gpsStateReceiver);
        // Un-register bluetooth manager intent
        ma.unregisterReceiver(bluetoothStateReceiver);

        // Same event as in onResume, sent after the receivers are removed.
        BusProvider.getBus().post(new TriggerUserResourceRemoteServerUpdateEvent());
    }

    // Broadcast listener custom class
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        // Any Wi-Fi state change rebuilds the whole screen; the intent's extras are not read.
        @Override
        public void onReceive(Context context, Intent intent) {
            setupView(view);
        }
    };

    // Broadcast listener custom class
    private BroadcastReceiver gpsStateReceiver = new BroadcastReceiver() {
        // Fires when a location provider such as GPS is switched on or off, and rebuilds the
        // screen.
        @Override
        public void onReceive(Context context, Intent intent) {
            setupView(view);
        }
    };

    // Broadcast listener custom class
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        // Fires on each Bluetooth adapter state change, including the intermediate turning-on and
        // turning-off states, and rebuilds the screen each time.
        @Override
        public void onReceive(Context context, Intent intent) {
            setupView(view);
        }
    };

    // Update color banner with the correct status and error message
    private void updateTopBannerStatus(ArrayList<Boolean> isAllSetup) {
        // The banner starts green from setupView; each false entry paints it red with the missing
        // text, and nothing sets it back inside the loop. With [true, false, true] the banner ends
        // red.
        boolean missingRequirement = false;
        for (Boolean isValid : isAllSetup) {
            if (!isValid) {
                missingRequirement = true;
                permissionsStatusLabelLayout.setBackgroundColor(ma.getResources().getColor(R.color.red));
                permissionsStatusLabel.setText(getResources().getString(R.string.requirements_location_status_label_missing_text));
            }
        }

        if (missingRequirement) {
            // The flag makes this post once per call, however many entries are false.
            BusProvider.getBus().post(new AppLogEvent().setCategory("Requirements").setText("Requirements: Missing requirements"));
        }
    }

    // Setup view
    private void setupView(View view) {
        // Initialize app settings object
        AppSettings appSettings = new AppSettings(ma);

        // Resetting to green first is what lets the banner recover once every requirement is met;
        // updateTopBannerStatus runs last and turns it red again if needed.
        permissionsStatusLabelLayout.setBackgroundColor(ma.getResources().getColor(R.color.green));
        permissionsStatusLabel.setText(getResources().getString(R.string.requirements_location_status_label_fine_text));

        if (footerNotification != null) {
            // The activity's persistent footer is hidden on each refresh while this screen is
            // shown.
            footerNotification.setVisibility(View.GONE);
        }


        // Setup view
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ma);
        // Defaults to an empty string when unset; that matches neither beacon mode, so the
        // Bluetooth row is hidden.
        String presenceDetectionMinor = prefs.getString(ma.getResources().getString(R.string.setting_presence_detection_minor_key), "");

        // Auto revoke permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Auto-revoke only exists from API 30; on older versions the row is hidden rather than
            // bound.
            setupRequirementItemInformation(view, R.id.disable_auto_revoke_permission_item_layout, getString(R.string.requirements_disable_auto_revoke_permissions), getResources().getString(R.string.disable_auto_revoke_permission_Android_11));
        } else {
            view.findViewById(R.id.disable_auto_revoke_permission_item_layout).setVisibility(View.GONE);
        }

        // Access background location permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Background location became a separate permission at API 29; earlier versions hide
            // this row. Its info text is the same string used for the while-using-app case below.
            setupRequirementItemInformation(view, R.id.access_background_permission_item_layout, getString(R.string.requirements_access_background_permission), getResources().getString(R.string.requirements_location_description_android_10_while_using_app));
        } else {
            view.findViewById(R.id.access_background_permission_item_layout).setVisibility(View.GONE);
        }

        // Location permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The info text has three levels. Background and foreground granted gives the plain
            // Android 10 text. Only foreground granted gives the while-using-app text. Neither
            // granted gives the disabled text.
            String infoText = getResources().getString(R.string.requirements_location_description_android_10);
            if (!CheckPermissions.checkAccessBackgroundPermissions(ma)) {
                infoText = getResources().getString(R.string.requirements_location_description_android_10_while_using_app);
                if (!CheckPermissions.checkLocationPermissions(ma)) {
                    infoText = getResources().getString(R.string.requirements_location_description_android_10_disabled);
                }
            }
            setupRequirementItemInformation(view, R.id.location_permission_item_layout, getResources().getString(R.string.requirements_location_title), infoText);
        } else {
            // Before API 29 there is only one location permission, so the text has just two
            // states.
            String infoText = getResources().getString(R.string.requirements_location_description);
            if (!CheckPermissions.checkLocationPermissions(ma)) {
                infoText = getResources().getString(R.string.requirements_location_description_disabled);
            }
            setupRequirementItemInformation(view, R.id.location_permission_item_layout, getResources().getString(R.string.requirements_location_title), infoText);
        }

        // Post notifications permission
        setupRequirementItemInformation(view, R.id.post_notification_permission_item_layout, getResources().getString(R.string.requirements_post_notifications_title), getResources().getString(R.string.requirements_post_notifications_description));

        // Bluetooth permission
        if (presenceDetectionMinor.equalsIgnoreCase("beacons") || presenceDetectionMinor.equalsIgnoreCase("meridian_beacons")) {
            // Only the two beacon modes, compared case-insensitively, show this row;
            // checkAllRequirementsAndUpdateView counts Bluetooth under the same test.
            setupRequirementItemInformation(view, R.id.bluetooth_permission_item_layout, getResources().getString(R.string.requirements_bluetooth_title), getResources().getString(R.string.requirements_bluetooth_description));
        } else {
            view.findViewById(R.id.bluetooth_permission_item_layout).setVisibility(View.GONE);
        }

        // Camera permission
        setupRequirementItemInformation(view, R.id.camera_permission_item_layout, getResources().getString(R.string.requirements_camera_permission_title), getResources().getString(R.string.requirements_camera_description));

        // Wifi permission
        setupRequirementItemInformation(view, R.id.wifi_permission_item_layout, getResources().getString(R.string.requirements_wifi_title), getResources().getString(R.string.requirements_wifi_description));

        // Improve location accuracy
        setupRequirementItemInformation(view, R.id.improve_location_accuracy_item_layout, getResources().getString(R.string.requirements_location_accuracy_title), getResources().getString(R.string.requirements_location_accuracy_description));

        // Storage permission
        setupRequirementItemInformation(view, R.id.storage_permission_item_layout, getResources().getString(R.string.requirements_read_storage_permission_title), getResources().getString(R.string.requirements_storage_description));

        // Audio permission
        setupRequirementItemInformation(view, R.id.audio_permission_item_layout, getResources().getString(R.string.requirements_record_audio_permission_title), getResources().getString(R.string.requirements_audio_description));

        // Call permission
        setupRequirementItemInformation(view, R.id.call_permission_item_layout, getResources().getString(R.string.requirements_call_phone_permission_title), getResources().getString(R.string.requirements_call_description));

        // Doze mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Battery optimisation exemption exists from API 23, so the row is hidden below that.
            setupRequirementItemInformation(view, R.id.doze_permission_item_layout, getResources().getString(R.string.requirements_doze_mode_title), getResources().getString(R.string.requirements_doze_description));
        } else {
            view.findViewById(R.id.doze_permission_item_layout).setVisibility(View.GONE);
        }

        // Verify if GPS is ON or OFF
        LocationManager lm = (LocationManager) ma.getSystemService(Context.LOCATION_SERVICE);
        String gpsStatusText;
        // A null LocationManager falls through to the normal text rather than the disabled one.
        if (lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsStatusText = getResources().getString(R.string.requirements_gps_description_disabled);
        } else {
            gpsStatusText = getResources().getString(R.string.requirements_gps_description);
        }
        setupRequirementItemInformation(view, R.id.gps_permission_item_layout, getResources().getString(R.string.requirements_location_services_title), gpsStatusText);

        // Do not disturb
        setupRequirementItemInformation(view, R.id.do_not_disturb_permission_item_layout, getResources().getString(R.string.requirements_do_not_disturb_title), getResources().getString(R.string.requirements_disturb_description));

        // Draw over other apps
        setupRequirementItemInformation(view, R.id.draw_over_other_apps_permission_item_layout, getResources().getString(R.string.requirements_draw_over_other_title), getResources().getString(R.string.requirements_draw_over_other_description));

        // Is new app version available
        if (appSettings.getBoolSetting("app_requirements__update_needed_check")) {
            // The same setting also decides whether checkAllRequirementsAndUpdateView counts the
            // up-to-date flag.
            setupRequirementItemInformation(view, R.id.update_available_layout, getResources().getString(R.string.new_update_title), getResources().getString(R.string.new_update_description));
        } else {
            view.findViewById(R.id.update_available_layout).setVisibility(View.GONE);
        }

        // Check if all Permissions are ON
        isAllSetup = checkAllRequirementsAndUpdateView(ma, view);

        // Set global status based on missing requirements
        updateTopBannerStatus(isAllSetup);
    }

    private void setupRequirementItemInformation(View view, int layoutResource, String requirementTitle, String requirementInfo) {
        // layoutResource must name a LinearLayout that holds requirement_title and a
        // checkbox_layout with requirement_info inside it; otherwise the lookups or the cast fail.
        LinearLayout availableLayoutView = view.findViewById(layoutResource);
        TextView availableTitle = availableLayoutView.findViewById(R.id.requirement_title);
        ImageView availableInfo = availableLayoutView.findViewById(R.id.checkbox_layout).findViewById(R.id.requirement_info);
        availableTitle.setText(requirementTitle);
        // The whole row routes to requestPermission, which matches on the row's resource entry
        // name, so row ids must match the case labels there.
        availableLayoutView.setOnClickListener(this::requestPermission);
        // The dialog shows the title and text captured at bind time; because setupView rebinds on
        // every refresh, the text follows the current permission state.
        availableInfo.setOnClickListener(v -> WarningDialogs.requirementInfoDialog(ma, requirementTitle, requirementInfo));
    }

    /**
     * This puts back the error drawable, which a warning may have replaced. The row shows an
     * icon only when the requirement is not met.
     */
    private static void setupErrorIconStatus(boolean requirementIsSet, @NonNull LinearLayout availableLayoutView) {
        // INVISIBLE rather than GONE keeps the icon's space, so the row's layout does not shift
        // when a requirement becomes met.
        @SuppressLint("UseSwitchCompatOrMaterialCode") ImageView errorIcon = availableLayoutView.findViewById(R.id.solve_layout).findViewById(R.id.requirement_check_warning_icon);
        errorIcon.setImageResource(R.drawable.ic_requirement_error);
        if (requirementIsSet) {
            errorIcon.setVisibility(View.INVISIBLE);
        } else {
            errorIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same icon view as the error variant, but with the warning drawable. It is used only for rows
     * that do not count toward the banner under current settings, and none of its callers add to
     * the list.
     */
    private static void setupWarningIconStatus(boolean requirementIsSet, @NonNull LinearLayout availableLayoutView) {
        @SuppressLint("UseSwitchCompatOrMaterialCode") ImageView errorIcon = availableLayoutView.findViewById(R.id.solve_layout).findViewById(R.id.requirement_check_warning_icon);
        errorIcon.setImageResource(R.drawable.ic_warning_icon);
        if (requirementIsSet) {
            errorIcon.setVisibility(View.INVISIBLE);
        } else {
            errorIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the list the banner reads and, when view is non-null, sets each row's icon; with a
     * null view it only computes the list. Each check is called once for the list and again for
     * the icon, so the two can differ if state changes in between.
     */
    public static ArrayList<Boolean> checkAllRequirementsAndUpdateView(Context ctx, View view) {
        // Initialize prefs and an array that will be used to show error/OK status on top color banner
        AppSettings appSettings = new AppSettings(ctx);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        ArrayList<Boolean> isAllSetup = new ArrayList<>();

        // Get presence type
        String presenceDetectionMinor = prefs.getString(ctx.getResources().getString(R.string.setting_presence_detection_minor_key), "");
        // Defaults to a string containing "geo" when unset; the test below is a plain substring
        // match on this text.
        String presenceMajorAllowedValues = prefs.getString(ctx.getResources().getString(R.string.setting_presence_detection_major_allowed_values), "[wifi, geo]");
        // Defaults to false, so when the update check is enabled and this value was never written,
        // the app counts as out of date.
        boolean isUpToDate = prefs.getBoolean("is_up_to_date", false);
        // Defaults to true; requestPermission's location settings callback overwrites it.
        boolean isLocationAccuracyOn = prefs.getBoolean("is_location_accuracy_on", true);

        // Auto revoke permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Only counted on API 30 and up, where auto-revoke exists.
            isAllSetup.add(CheckPermissions.checkAutoRevokePermissions(ctx));
            if (view != null) {
                setupErrorIconStatus(CheckPermissions.checkAutoRevokePermissions(ctx), view.findViewById(R.id.disable_auto_revoke_permission_item_layout));
            }
        }

        // Location or Access background permission
        if (presenceMajorAllowedValues.contains("geo")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isAllSetup.add(CheckPermissions.checkAccessBackgroundPermissions(ctx));
                if (view != null) {
                    if (CheckPermissions.checkAccessBackgroundPermissions(ctx)) {
                        // The warning notification is cleared only when a view is passed, so calls
                        // with a null view leave it alone.
                        GeofenceTransitionsIntentService.cancelWarningNotification(ctx);
                    }
                    setupErrorIconStatus(CheckPermissions.checkAccessBackgroundPermissions(ctx), view.findViewById(R.id.access_background_permission_item_layout));
                }
            } else {
                isAllSetup.add(CheckPermissions.checkLocationPermissions(ctx));
            }
            if (view != null) {
                setupErrorIconStatus(CheckPermissions.checkLocationPermissions(ctx), view.findViewById(R.id.location_permission_item_layout));
            }
        } else {
            // Without geo detection location is optional: the row gets a warning icon and nothing
            // is added to the list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (view != null) {
                    setupWarningIconStatus(CheckPermissions.checkAccessBackgroundPermissions(ctx), view.findViewById(R.id.location_permission_item_layout));
                }
            } else {
                if (view != null) {
                    setupWarningIconStatus(CheckPermissions.checkLocationPermissions(ctx), view.findViewById(R.id.location_permission_item_layout));
                }
            }
        }

        // Post notifications permission
        isAllSetup.add(CheckPermissions.checkNotificationPermission(ctx));
        if (view != null) {
            setupErrorIconStatus(CheckPermissions.checkNotificationPermission(ctx), view.findViewById(R.id.post_notification_permission_item_layout));
        }

        // Check speaker phone permissions
        if (appSettings.getBoolSetting("app_voip__can_call_voip") ||
                appSettings.getBoolSetting("app_alarm_button__add_audio")) {
            isAllSetup.add(CheckPermissions.checkAudioPermissions(ctx));
            if (view != null) {
                setupErrorIconStatus(CheckPermissions.checkAudioPermissions(ctx), view.findViewById(R.id.audio_permission_item_layout));
            }
        } else {
            if (view != null) {
                setupWarningIconStatus(CheckPermissions.checkAudioPermissions(ctx), view.findViewById(R.id.audio_permission_item_layout));
            }
        }

        // Check group call permissions
        if (appSettings.getBoolSetting("page_alarms_create_type_group_call")) {
            isAllSetup.add(CheckPermissions.checkPhonePermissions(ctx));
            if (view != null) {
                setupErrorIconStatus(CheckPermissions.checkPhonePermissions(ctx), view.findViewById(R.id.call_permission_item_layout));
            }
        } else {
            if (view != null) {
                setupWarningIconStatus(CheckPermissions.checkPhonePermissions(ctx), view.findViewById(R.id.call_permission_item_layout));
            }
        }

        // Check OverLay Permission
        isAllSetup.add(CheckPermissions.checkDrawOnTopPermissions(ctx));
        if (view != null) {
            setupErrorIconStatus(CheckPermissions.checkDrawOnTopPermissions(ctx), view.findViewById(R.id.draw_over_other_apps_permission_item_layout));
        }

        // Uses the application context for WifiManager. If the service is null, nothing is added
        // and the Wi-Fi icon is not touched.
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            if (view != null) {
                setupErrorIconStatus(wm.isWifiEnabled(), view.findViewById(R.id.wifi_permission_item_layout));
            }
            isAllSetup.add(wm.isWifiEnabled());
        }

        // Verify if GPS is ON
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // GPS provider state always counts.
        isAllSetup.add(lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
        if (view != null) {
            setupErrorIconStatus(lm.isProviderEnabled(LocationManager.GPS_PROVIDER), view.findViewById(R.id.gps_permission_item_layout));
        }

        // Verify if Improve location accuracy
        if (view != null) {
            // Uses the stored flag rather than asking the system, so the icon changes only after
            // the settings check in requestPermission has written it.
            setupErrorIconStatus(isLocationAccuracyOn, view.findViewById(R.id.improve_location_accuracy_item_layout));
        }
        isAllSetup.add(isLocationAccuracyOn);

        // Verify if Doze mode is enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isAllSetup.add(CheckPermissions.checkDoze(ctx));
            if (view != null) {
                setupErrorIconStatus(CheckPermissions.checkDoze(ctx), view.findViewById(R.id.doze_permission_item_layout));
            }
        }

        // Verify if Do not disturb
        try {
            // A zen_mode of 0 means Do Not Disturb is off, which counts as met. When it is on, API
            // 23+ reads the notification policy and counts DND as met only if the alarms category
            // is allowed through. A SecurityException counts as unmet. Below API 23 with DND on,
            // nothing is added.
            if (Settings.Global.getInt(ctx.getContentResolver(), "zen_mode") != 0) {
                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // Android M+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        String priorCats = NotificationManager.Policy.priorityCategoriesToString(notificationManager.getNotificationPolicy().priorityCategories);
                        if (!priorCats.contains("PRIORITY_CATEGORY_ALARMS")) {
                            isAllSetup.add(false);
                            if (view != null) {
                                setupErrorIconStatus(false, view.findViewById(R.id.do_not_disturb_permission_item_layout));
                            }
                        } else {
                            isAllSetup.add(true);
                            if (view != null) {
                                setupErrorIconStatus(true, view.findViewById(R.id.do_not_disturb_permission_item_layout));
                            }
                        }
                    } catch (SecurityException s) {
                        s.printStackTrace();
                        isAllSetup.add(false);
                        if (view != null) {
                            setupErrorIconStatus(false, view.findViewById(R.id.do_not_disturb_permission_item_layout));
                        }
                    }
                }
            } else {
                isAllSetup.add(true);
                if (view != null) {
                    setupErrorIconStatus(true, view.findViewById(R.id.do_not_disturb_permission_item_layout));
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            // A missing zen_mode setting is treated as DND off.
            isAllSetup.add(true);
            if (view != null) {
                setupErrorIconStatus(true, view.findViewById(R.id.do_not_disturb_permission_item_layout));
            }
        }

        // Before API 31 there is no runtime Bluetooth permission, so it is treated as granted.
        boolean isPermissionBluetoothGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isPermissionBluetoothGranted = CheckPermissions.checkBluetoothPermissions(ctx);
        }

        // Verify if Bluetooth manager and adapter is enabled
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Takes this branch when an adapter exists or the permission is missing. Example: an API
        // 31 device with no adapter and no permission enters, gets isBluetoothReady false and an
        // error icon. With no adapter but the permission granted, the branch is skipped and
        // nothing is added.
        if (bluetoothAdapter != null || !isPermissionBluetoothGranted) {
            // The adapter may be missing here when only the permission is lacking
            boolean isBluetoothReady = bluetoothAdapter != null && bluetoothAdapter.isEnabled() && isPermissionBluetoothGranted;
            if (view != null) {
                setupErrorIconStatus(isBluetoothReady, view.findViewById(R.id.bluetooth_permission_item_layout));
            }
            // Bluetooth counts only for the two beacon modes; in any other mode the icon is still
            // set but the list is unchanged.
            if (presenceDetectionMinor.equalsIgnoreCase("beacons") || presenceDetectionMinor.equalsIgnoreCase("meridian_beacons")) {
                isAllSetup.add(isBluetoothReady);
            }
        }

        // Verify if newer version of APP is available
        if (appSettings.getBoolSetting("app_requirements__update_needed_check")) {
            // isUpToDate was read from preferences at the top of this method, before this object
            // is created here.
            new CheckForAppUpdates(ctx);
            if (view != null) {
                setupErrorIconStatus(isUpToDate, view.findViewById(R.id.update_available_layout));
            }
            isAllSetup.add(isUpToDate);
        }

        // Camera and storage only ever get warning icons and never count toward the banner.
        if (view != null) {
            setupWarningIconStatus(CheckPermissions.checkCameraPermissions(ctx), view.findViewById(R.id.camera_permission_item_layout));
        }
        if (view != null) {
            setupWarningIconStatus(CheckPermissions.checkExternalStoragePermissions(ctx), view.findViewById(R.id.storage_permission_item_layout));
        }

        // The list's length varies with API level and settings, so callers should only look for
        // false entries, not at positions.
        return isAllSetup;
    }

    /**
     * Reports raw states regardless of which features are enabled. Some keys can be absent:
     * permission_bluetooth below API 31, auto_revoke_permissions below API 30, and system_dnd when
     * DND is on below API 23.
     */
    public static HashMap<String, Boolean> getMapOfAllPermissions(Context ctx) {
        HashMap<String, Boolean> result = new HashMap<>();

        // Access background location permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result.put("permission_background_access", CheckPermissions.checkAccessBackgroundPermissions(ctx));
        } else {
            // Before API 29 there is no separate background permission, so background access is
            // reported as granted.
            result.put("permission_background_access", true);
        }

        // Location permission
        result.put("permission_location", CheckPermissions.checkLocationPermissions(ctx));

        // Audio permission
        result.put("permission_audio", CheckPermissions.checkAudioPermissions(ctx));

        // Phone permission
        result.put("permission_phone", CheckPermissions.checkPhonePermissions(ctx));

        // Check OverLay Permission
        result.put("permission_draw_on_top", CheckPermissions.checkDrawOnTopPermissions(ctx));

        // Verify if Doze mode is enabled
        result.put("system_doze_permission", CheckPermissions.checkDoze(ctx));

        // Post notifications permission
        result.put("permission_post_notifications", CheckPermissions.checkNotificationPermission(ctx));

        // Camera permission
        result.put("permission_camera", CheckPermissions.checkCameraPermissions(ctx));

        // Storage permission
        result.put("permission_storage", CheckPermissions.checkExternalStoragePermissions(ctx));

        // Verify if Wifi manager is enabled
        result.put("system_wifi", ((WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());

        // Verify if GPS is ON
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Unlike setupView, this does not check the LocationManager for null before using it.
        result.put("system_location_gps_provider", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

        // Verify if Do not disturb
        try {
            // Same Do Not Disturb rules as checkAllRequirementsAndUpdateView: off or unknown means
            // true, on means true only if alarms may interrupt, and a SecurityException means
            // false.
            if (Settings.Global.getInt(ctx.getContentResolver(), "zen_mode") != 0) {
                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // Android M+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        String priorCats = NotificationManager.Policy.priorityCategoriesToString(notificationManager.getNotificationPolicy().priorityCategories);
                        if (!priorCats.contains("PRIORITY_CATEGORY_ALARMS")) {
                            result.put("system_dnd", false);
                        } else {
                            result.put("system_dnd", true);
                        }
                    } catch (SecurityException s) {
                        result.put("system_dnd", false);
                    }
                }
            } else {
                result.put("system_dnd", true);
            }
        } catch (Settings.SettingNotFoundException e) {
            result.put("system_dnd", true);
        }

        // Verify if Bluetooth manager and adapter is enabled
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without a Bluetooth adapter reports system_bluetooth as false.
        if (bluetoothAdapter != null) {
            result.put("system_bluetooth", BluetoothAdapter.getDefaultAdapter().isEnabled());
        } else {
            result.put("system_bluetooth", false);
        }

        // Bluetooth permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            result.put("permission_bluetooth", CheckPermissions.checkBluetoothPermissions(ctx));
        }

        // Auto revoke permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            result.put("auto_revoke_permissions", CheckPermissions.checkAutoRevokePermissions(ctx));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Same stored flag and default of true as in checkAllRequirementsAndUpdateView.
        boolean isLocationAccuracyOn = prefs.getBoolean("is_location_accuracy_on", true);
        result.put("is_location_accuracy_on", isLocationAccuracyOn);

        return result;
    }

    private void requestPermission(View view) {
        // The tapped row's id resource name selects the action; ids not listed below do nothing.
        String idName = view.getResources().getResourceEntryName(view.getId());

        switch (idName) {
            // Background location can only be requested once foreground location is held, so the
            // first tap asks for foreground and a later tap asks for background.
            case "access_background_permission_item_layout": {
                if (CheckPermissions.checkLocationPermissions(ma)) {
                    RequestPermissions.requestAccessBackgroundPermission(ma);
                } else {
                    RequestPermissions.requestLocationPermission(ma);
                }
                break;
            }
            // The disclosure dialog appears only while background access is missing; once it is
            // granted, tapping does nothing.
            case "location_permission_item_layout": {
                if (!CheckPermissions.checkAccessBackgroundPermissions(ma)) {
                    WarningDialogs.locationPermissionDisclosureDialog(ma, true);
                }
                break;
            }
            case "audio_permission_item_layout": {
                RequestPermissions.requestAudioPermission(ma);
                break;
            }
            case "call_permission_item_layout": {
                RequestPermissions.requestPhonePermission(ma);
                break;
            }
            case "draw_over_other_apps_permission_item_layout": {
                // The overlay dialog is shown only while the permission is missing.
                if (!CheckPermissions.checkDrawOnTopPermissions(ma)) {
                    WarningDialogs.drawOverlayDialog(ma).show();
                }
                break;
            }
            case "doze_permission_item_layout": {
                // Opens the battery optimisation list only while the exemption is missing and only
                // on API 23+.
                if (!CheckPermissions.checkDoze(ma)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    }

                }
                break;
            }
            case "do_not_disturb_permission_item_layout": {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    @SuppressLint("UseSwitchCompatOrMaterialCode")
                    ImageView infoIcon = view.findViewById(R.id.solve_layout).findViewById(R.id.requirement_check_warning_icon);
                    // Only show settings on warning icons
                    if (infoIcon.getVisibility() == View.VISIBLE) {
                        startActivity(new Intent("android.settings.ZEN_MODE_PRIORITY_SETTINGS"));
                    }
                }
                break;
            }
            case "gps_permission_item_layout": {
                LocationManager lm = (LocationManager) ma.getSystemService(Context.LOCATION_SERVICE);
                // Opens location source settings only while GPS is off.
                if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
                break;
            }
            case "improve_location_accuracy_item_layout": {
                // Asks the location settings API whether high accuracy is available. Success
                // stores true. An ApiException stores false, and if the status is
                // RESOLUTION_REQUIRED the system dialog is shown. The icon is not refreshed here;
                // the next setupView, for example onResume after the dialog closes, picks up the
                // stored flag.
                LocationRequest locationRequest = new LocationRequest();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

                SettingsClient client = LocationServices.getSettingsClient(ma);
                Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

                task.addOnCompleteListener(task1 -> {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ma);
                    SharedPreferences.Editor editor = prefs.edit();
                    try {
                        LocationSettingsResponse response = task1.getResult(ApiException.class);
                        Log.d(TAG, "requestHighAccuracy: " + response.toString());
                        // Accuracy is ON
                        editor.putBoolean("is_location_accuracy_on", true);
                        // commit writes synchronously, so a refresh right after sees the new
                        // value.
                        editor.commit();
                    } catch (ApiException exception) {
                        // Accuracy is OFF
                        editor.putBoolean("is_location_accuracy_on", false);
                        // The flag is stored as false before any resolution dialog, and stays
                        // false until a later check succeeds.
                        editor.commit();
                        switch (exception.getStatusCode()) {
                            case CommonStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                                    resolvable.startResolutionForResult(ma, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException | ClassCastException ignored) {
                                    // Ignore
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
            }
            case "post_notification_permission_item_layout": {
                // When notifications are blocked for the app, the app's notification settings are
                // opened; otherwise the runtime notification permission is requested.
                if (!CheckPermissions.checkNotificationsEnabled(ma)) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, ma.getPackageName());
                    ma.startActivity(intent);
                } else {
                    RequestPermissions.requestPostNotificationPermission(ma);
                }
                break;
            }
            case "camera_permission_item_layout": {
                RequestPermissions.requestCameraPermission(ma);
                break;
            }
            case "wifi_permission_item_layout": {
                WifiManager wifiManager = (WifiManager) ma.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Acts only while Wi-Fi is off: it asks the manager to turn Wi-Fi on and also
                // opens Wi-Fi settings.
                if (!wifiManager.isWifiEnabled()) {
                    //noinspection deprecation
                    wifiManager.setWifiEnabled(true);
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                break;
            }
            case "bluetooth_permission_item_layout": {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // When an adapter exists but is off, the code tries to enable it and opens
                // Bluetooth settings. Separately, on API 31+ the runtime permission is requested
                // if missing, so a single tap can do both.
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    BluetoothAdapter.getDefaultAdapter().enable();
                    startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        !CheckPermissions.checkBluetoothPermissions(ma.getApplicationContext())) {
                    RequestPermissions.requestBluetoothPermission(ma);
                }
                break;
            }
            case "storage_permission_item_layout": {
                // API 33 and up use the photo storage request; older versions use the general
                // storage request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    RequestPermissions.requestPhotoStoragePermission(ma);
                } else {
                    RequestPermissions.requestStoragePermission(ma);
                }
                break;
            }
            case "update_available_layout": {
                // Stays empty if getContext() is null; the NullPointerException is recorded and
                // the empty string skips the store launch.
                String packageName = "";
                try {
                    packageName = getContext().getPackageName();
                } catch (NullPointerException exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
                if (!packageName.equals("")) {
                    try {
                        // Opens the store app by its market URI and falls back to the web page
                        // when no activity can handle it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }
                break;
            }
            case "disable_auto_revoke_permission_item_layout": {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The dialog is shown only on API 30+ and only while the auto-revoke exemption
                    // is missing.
                    if (!CheckPermissions.checkAutoRevokePermissions(ma)) {
                        WarningDialogs.revokePermissionDialog(ma);
                    }
                }
                break;
            }
        }
    }
}
