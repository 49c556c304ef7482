/*
 * Sends an automatic presence change (present or not present) to the backend, either by Wi-Fi SSID
 * or by location name and id. It then updates local presence data in the default SharedPreferences
 * and tells the rest of the app through the event bus. Two early exits report success without
 * contacting the backend: privacy hours for a present request, and a repeat request arriving
 * within ten seconds of a geofence transition. Otherwise the request is sent up to three times
 * with reconnects and pauses. A true first result updates local state, may show a success
 * notification, restarts the Bluetooth runnable and, on a real change in auto mode, starts a
 * background presence refresh. All preference writes go through one editor, so staged values reach
 * storage only at each commit.
 */
package com.velrovia.standby_vanilla.runnables;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.events.PresenceUpdateEvent;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.notifications.NotificationChannels;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import retrofit.RetrofitError;

/**
 * @description Just sets the desired presence state, so this can be used by CURRENT and REPEAT...
 */
public class PresenceAutoLocationSetRunnable extends AgentRunnable<PresenceAutoLocationSetRunnable.Request, PresenceAutoLocationSetRunnable.Response> {
    public static final String TAG = PresenceAutoLocationSetRunnable.class.getCanonicalName();
    /**
     * Id to identify when an actual automatic presence state change was a success.
     */
    private static final int SUCCESS_PRESENCE_NOTIFICATION_ID = 5022355;

    public PresenceAutoLocationSetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Exception {
        // Replaced by the backend's reply, whose first element decides success. A null or empty
        // reply counts as failure.
        List<Boolean> result = new ArrayList<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext());
        // This one editor is reused for the whole run, so puts and removes are held until the
        // commits below.
        SharedPreferences.Editor editor = prefs.edit();

        // convert to presence states
        Settings.PRESENCE_STATES pState = (mRequest.getState() ? Settings.PRESENCE_STATES.PRESENT : Settings.PRESENCE_STATES.NOT_PRESENT);

        ///// PRIVACY MODE CHECK /////
        if (pState.equals(Settings.PRESENCE_STATES.PRESENT)) {
            // check privacy mode
            Boolean privacyFullEnabled = prefs.getBoolean(
                    AppSettings.getAppSettingSharedPrefname("app_android_privacy_mode"),
                    false
            );
            if (privacyFullEnabled != null && privacyFullEnabled) {
                Calendar cal = Calendar.getInstance();
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and HOUR_OF_DAY from 0 to 23 in
                // local time, so Monday reads key "privacy_config_day_2".
                int day = cal.get(Calendar.DAY_OF_WEEK);
                int hour = cal.get(Calendar.HOUR_OF_DAY);

                // get privacy hours from local prefs.
                String hourCommaList = prefs.getString("privacy_config_day_" + day, null);
                if (hourCommaList != null) {
                    List<String> hourList = Arrays.asList(hourCommaList.split(","));

                    // Entries are compared as exact strings. With list "8,9,17", any time in the 9
                    // o'clock hour matches "9", while "-1" blocks the whole day and " 9" with a
                    // space would not match.
                    if (hourList.contains("" + hour) || hourList.contains("-1")) {
                        Log.w("PRIVACY", "Current day/hour (" + day + " / " + hour + ") should have privacy mode ENABLED");
                        BusProvider.getBus().post(new StandByAppEvent("privacy_mode_ignored_present_update", (day + " / " + hour)));
                        BusProvider.getBus().post(new AppLogEvent().setCategory("Presence").setText("[!!] Privacy mode enabled: Going to ignore [!!] presence update request (NOT setting user present right now!)"));

                        // Nothing is sent and no preference is written, so the stored state stays
                        // as it was even though the caller sees success.
                        mResponse.setResult(true); // report "success".

                        return;
                    } else {
                        Log.w("PRIVACY", "Current day/hour (" + day + " / " + hour + ") should have privacy mode DISABLED");
                    }
                } else {
                    // With no config for today the request goes on to the backend as normal.
                    Log.w("PRIVACY", "Cannot read today's privacy config");
                }
            } else {
                Log.w("PRIVACY", "Privacy mode is fully disabled by system toggle setting");
            }
        }

        // initialise action data
        String action = "";
        if (mAgent != null) {
            // The action is username plus "_" and a suffix found by comparing the request with the
            // stored local state. Stored PRESENT with a not-present request gives "u_EXIT", and a
            // matching state gives "u_NO_CHANGE".
            action = mAgent.getUsername() + "_";
            // If no state was ever stored, PRESENT is assumed, so a first present request is
            // logged as NO_CHANGE.
            String current_presence_local_state = prefs.getString("presence_local_state", Settings.PRESENCE_STATES.PRESENT.toString());

            if (!current_presence_local_state.equalsIgnoreCase(pState.toString())) { // Use string types to compare in case an unexpected state is given:
                if (pState.equals(Settings.PRESENCE_STATES.NOT_PRESENT)) {
                    action += "EXIT";
                } else {
                    action += "ENTER";
                }
            } else {
                action += "NO_CHANGE";
            }
        } else {
            action = "X";
        }
        // If this is a repeat runnable add text to the action that is logged in the backend:
        if (mRequest.getRepeating() != null && mRequest.getRepeating() == true) {
            // For example "u_ENTER" becomes "u_ENTER_IS_REPEATING_PRESENCE".
            action += "_IS_REPEATING_PRESENCE";

            // [[BACKGROUND]] ////////////////////////////////////////////////
            // [[BACKGROUND]] Cancel repeat presence if a geofence transition was received in the last 10 seconds
            long current_time = System.currentTimeMillis();
            long last_geofence_transition_time = prefs.getLong("last_incoming_geofence_transition_time", 0);

            // A stored time of 0 means no transition was recorded and skips the check. Otherwise a
            // transition at time t cancels repeats until t + 10000 ms.
            if (last_geofence_transition_time > 0
                    && last_geofence_transition_time > (current_time - 10000L))
            {
                BusProvider.getBus().post(new PresenceAppLogEvent()
                                .setPresenceResultStatus(null)
                                .setPresenceLocationType("major")
                                .setPresenceMode("auto")
                                .setPresenceType("repeat")
                                .setPresenceLocation(null)
                                .setText("Presence repeat cancelled [in StandBy Runnable] this time due to recent incoming geofence transition (prevent sync issues)")
                );

                // This return comes before the attempted state is saved, so the skip leaves no
                // trace in preferences.
                mResponse.setResult(true); // report "success".

                return;
            }
            // [[BACKGROUND]] ////////////////////////////////////////////////
        }

        // Save the attempted presence state:
        editor.putString("presence_attempted_state", pState.toString());
        // Committed before the network call, so the attempted state persists even if every attempt
        // below fails and throws.
        editor.commit();

        // try x times
        int max = 3;
        // At most three attempts. Each exit is either a break on success or a throw once max
        // reaches 1, so result always holds the backend's reply after the loop.
        do {
            try {

                // execute the [current] presence call
                if (mRequest.getSsid() != null) {
                    // An SSID takes priority: whenever it is set, the location name and id are not
                    // sent.
                    BusProvider.getBus().post(new PresenceAppLogEvent()
                            .setPresenceResultStatus(null)
                            .setPresenceLocationType("major")
                            .setPresenceMode("auto")
                            .setPresenceType(
                                    "ssid" + (mRequest.getRepeating() != null && mRequest.getRepeating() == true ? " - repeating" : "")
                            )
                            .setPresencePresence(mRequest.getState())
                            .setPresenceLocation(null)
                            .setText("Send presence update to the backend (setLocationPresenceBySsid)...")
                    );
                    result = RestApi.getInstance().getStandByApi().setLocationPresenceBySsid(
                            mRequest.getState(),
                            mRequest.getSsid(),
                            action
                    );
                } else {
                    BusProvider.getBus().post(new PresenceAppLogEvent()
                            .setPresenceResultStatus(null)
                            .setPresenceLocationType("major")
                            .setPresenceMode("auto")
                            .setPresenceType(
                                            "value" + (mRequest.getRepeating() != null && mRequest.getRepeating() == true ? " - repeating" : "")
                            )
                            .setPresencePresence(mRequest.getState())
                            .setPresenceLocation(mRequest.getLocationName())
                            .setPresenceLocationId(mRequest.getLocationId())
                            .setText("Send presence update to the backend (setLocationPresenceByLocationName)... [BUT: Also include the known Location ID]")
                    );

                    Log.i(TAG, "[DEBUG] Add timestamp before setting location to backend. Location: " + mRequest.getLocationName());
                    // Written and committed just before the location-name call. The removal below
                    // is only reached after a successful call, so the timestamp stays stored if
                    // the final error is rethrown.
                    editor.putLong("presence_timestamp_send_to_backend", System.currentTimeMillis());
                    editor.commit();

                    String locId = mRequest.getLocationId();
                    // A missing location id is sent as an empty string rather than null.
                    if (locId == null) locId = "";
                    result = RestApi.getInstance().getStandByApi().setLocationPresenceByLocationName(
                            mRequest.getState(),
                            mRequest.getLocationName(),
                            locId,
                            action
                    );
                }
                break; // no errors => quit loop
            } catch (RetrofitError retrofitError) {
                // A 403 reconnects and retries at once, without logging or waiting, but still uses
                // up one attempt. On the last attempt it falls through to the error path and is
                // rethrown.
                if (max > 1 && retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                    continue;
                }

                // gather errors and present them to the UI
                String errText = "HTTP error [triesLeft=" + max + "]";
                // Builds a detailed message from the error; if that throws, the generic text is
                // kept with a fallback note appended.
                try {
                    errText = retrofitError.getMessage()
                            + " [triesLeft=" + max + "]";
                    if (retrofitError.getResponse() != null) {
                        errText += " [" + retrofitError.getResponse().getStatus()
                                + " / " + retrofitError.getResponse().getReason() + "]";
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    errText += "HTTP error (on error)";
                }
                BusProvider.getBus().post(new PresenceAppLogEvent()
                        .setPresenceResultStatus(null)
                        .setPresenceLocationType("major")
                        .setPresenceMode(null)
                        .setPresenceType("HTTP ERROR")
                        .setPresenceLocation(null)
                        .setText(errText));

                // wait a bit, and try again
                Thread.sleep(6000);

                // The six-second pause happens before this check, so the final failure also waits
                // before throwing. Three plain failures therefore add about 18 seconds.
                if (max <= 1) throw retrofitError;
            }
        } while (--max > 0);

        // remove timestamp
        editor.remove("presence_timestamp_send_to_backend");
        Log.i(TAG, "[DEBUG] Remove timestamp after setting location to backend. Location: " + mRequest.getLocationName());

        // if the result was correct -> set local presence fields
        if (result != null && result.size() > 0 && result.get(0)) {
            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceResultStatus(true)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType(null)
                    .setPresencePresence(mRequest.getState())
                    .setPresenceLocation(null)
                    .setText("Update sent. [Auto Runnable]")
            );

            // Read before the new state is staged below, so the change checks compare against the
            // previous stored value.
            String currentLocalState = prefs.getString("presence_local_state", Settings.PRESENCE_STATES.PRESENT.toString());

            // set local presence update data to shared preferences
            String presence_local_mode = prefs.getString(
                    "presence_local_mode",
                    Settings.PRESENCE_MODES.AUTO.toString()
            );

            // Only auto mode gets the notification, the location update and the Bluetooth restart.
            // In other modes the run just logs that the auto state was extended.
            if (presence_local_mode.equalsIgnoreCase(Settings.PRESENCE_MODES.AUTO.toString())) { // mode = auto
                // Notify the user about the success if this is an actual successful change, considering the setting selected in the settings page:
                if (
                        prefs.getBoolean(
                            mService.getResources().getString(R.string.setting_presence_notify_actual_auto_change_key),
                            false
                        ) == true
                        && !currentLocalState.equalsIgnoreCase(pState.toString())
                ) {
                    // Shown only when the settings toggle is on and the stored state actually
                    // differs from the requested one.
                    Log.w("Presence", "[PresenceAutoLocationSetRunnable] Notify the user of an ACTUAL SUCCESSFUL presence state change to: " + pState);

                    this.actualAutoStateChangeSuccessNotification(pState, mRequest.getLocationName());
                }

                // The SSID path usually has no location name, in which case the stored location
                // and id keep their old values.
                if (mRequest.getLocationName() != null) {
                    editor.putString("presence_local_location", mRequest.getLocationName());
                    // Also update the ID:
                    editor.putString("presence_local_location_id", mRequest.getLocationId());

                    BusProvider.getBus().post(new PresenceAppLogEvent()
                            .setPresenceLocationType("major")
                            .setPresenceMode("auto")
                            .setPresenceType(null)
                            .setPresencePresence(mRequest.getState())
                            .setPresenceLocation(null)
                            .setText("[Auto Presence Runnable] Set PRESENCE_LOCAL_LAST_KNOWN_LOCATION_FIELD = " + mRequest.getLocationName() + " and PRESENCE_LOCAL_LAST_KNOWN_LOCATION_ID_FIELD = " + mRequest.getLocationId())
                    );
                }

                // Restart the Meridian Bluetooth runnable:
                mService.startMeridianBluetoothRunnable();
            } else {
                Log.w("Presence", "[PresenceAutoLocationSetRunnable] Extended current auto state: " + pState);
            }

            // The code below will refresh the presence states from the backend, which is especially important in this case since the backend may have resolved the location name based on the sensor data we send.
            if (!currentLocalState.equalsIgnoreCase(pState.toString())) {
                if (presence_local_mode.equalsIgnoreCase(Settings.PRESENCE_MODES.AUTO.toString())) {
                    // Fetch the data from the remote server to make sure the phone is in sync again.
                    new Thread() {
                        @Override
                        public void run() {
                            Log.w("Presence", "Fetch presence state data from the remote server to make sure phone is in sync again (mainly in case of a missing location name if the location is detected by a sensor value)");

                            try {
                                PresenceRefreshRunnable runnable = new PresenceRefreshRunnable(
                                        mAgent,
                                        new PresenceRefreshRunnable.Request(),
                                        new PresenceRefreshRunnable.Response(),
                                        mService
                                );
                                runnable.run();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }

            // Save new presence state:
            editor.putString("presence_local_state", pState.toString());

            // The new state is stored whatever the mode, but the update event is posted only in
            // auto mode.
            if (presence_local_mode.equalsIgnoreCase(Settings.PRESENCE_MODES.AUTO.toString())) {
                // Send presence update to others (events) using the bus:
                BusProvider.getBus().post(new PresenceUpdateEvent().setPresenceState(pState));
            }

            Log.w("Presence", "[PresenceAutoLocationSetRunnable] Last known local presence data: " + Settings.PRESENCE_MODES.AUTO + " / " + pState);
        } else {
            // On failure only the timestamp removal is staged, so the stored state and location
            // are unchanged.
            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceResultStatus(false)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType(null)
                    .setPresencePresence(mRequest.getState())
                    .setPresenceLocation(null)
                    .setText("Send update failed.")
            );

            Log.w("Presence", "[PresenceAutoLocationSetRunnable] Result = false");
        }

        // Save state of this check:
        editor.commit();

        // Uses the same test as the success branch above, so the response matches whichever branch
        // ran.
        mResponse.setResult(result != null && result.size() > 0 && result.get(0));
    }

    /**
     * Shows a success notification to the user for a real state change, if he has enabled it in the settings page.
     * @param state Main state
     * @param location User detected [known] location, if it was a EXIT there is no location.
     */
    private void actualAutoStateChangeSuccessNotification(final Settings.PRESENCE_STATES state, final String location) {
        // set success notification icon and texts
        int iconId = R.drawable.ic_my_location_grey600_36dp;

        String notificationTextMessage = "";
        String notificationTextLabel = "";
        // A present notice fills the message with the location name, while a not-present notice
        // fills it with the label itself. Any other state leaves label and message empty.
        if (state.equals(Settings.PRESENCE_STATES.PRESENT)) {
            notificationTextLabel = mService.getResources().getString(R.string.present);
            notificationTextMessage = mService.getResources().getString(R.string.presence_update_auto_success, location);
        } else if (state.equals(Settings.PRESENCE_STATES.NOT_PRESENT)) {
            notificationTextLabel = mService.getResources().getString(R.string.notpresent);
            notificationTextMessage = mService.getResources().getString(R.string.presence_update_auto_success, notificationTextLabel);
        }
        String notificationTextTitle = mService.getResources().getString(R.string.presence_update_success_title, notificationTextLabel);

        NotificationManager mgr = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 the channel must exist before a notification can be posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mgr.createNotificationChannel(NotificationChannels.createNotificationTips());
        }
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(
                mService,
                "standby_tips"
        );
        // BigTextStyle shows the full message when expanded. setOnlyAlertOnce(false) makes each
        // replacing update sound and vibrate again.
        notifBuilder.setSmallIcon(iconId)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setOnlyAlertOnce(false)
                .setContentTitle(notificationTextTitle)
                .setContentText(notificationTextMessage)
                .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(notificationTextMessage)
                );

        // Creates the MainActivity intent for the notification
        Intent notificationIntent = new Intent(mService, MainActivity.class);
        notifBuilder.setContentIntent(
                PendingIntent.getActivity(
                        mService,
                        0,
                        notificationIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                )
        );

        // show or update notification:
        if (mgr != null) {
            mgr.notify(
                    SUCCESS_PRESENCE_NOTIFICATION_ID,
                    notifBuilder.build()
            );
        }

        // The tracker event is sent even when no notification manager was available.
        EasyTracker.getTracker(mService).sendEvent("Presence", "AutoUpdate", "Success", null);
    }

    /**
     * Carries the requested state and how to identify the place. The setters return this for
     * chaining, except setRepeating.
     */
    public static class Request extends AgentRequest {

        /**
         * True requests PRESENT and false requests NOT_PRESENT.
         */
        boolean mState;
        String mSsid = null;
        String mLocationName = null;
        String mLocationId = null;
        /**
         * A Boolean that may be set to null; the code treats null the same as false.
         */
        Boolean isRepeating = false; // is this request coming from the repeat runnable (if yes, a special text will be added to the action parameter instructed to the backend).

        public Request() {
            super();
        }

        public Request setSsid(String ssid) {
            mSsid = ssid;
            return this;
        }

        public String getSsid() {
            return mSsid;
        }

        public Request setLocationName(String locationName) {
            mLocationName = locationName;
            return this;
        }

        public String getLocationName() {
            return mLocationName;
        }

        public Request setLocationId(String locationId) {
            mLocationId = locationId;
            return this;
        }

        public String getLocationId() {
            return mLocationId;
        }

        public Boolean getRepeating() {
            return isRepeating;
        }

        public void setRepeating(Boolean repeating) {
            isRepeating = repeating;
        }

        public Request setState(boolean state) {
            mState = state;
            return this;
        }

        public boolean getState() {
            return mState;
        }
    }

    /**
     * mResult starts false. It becomes true on a successful send and also on the privacy and
     * geofence skips.
     */
    public static class Response extends AgentResponse {

        boolean mResult = false;

        public Response() {
            super();
        }

        public void setResult(boolean result) {
            mResult = result;
        }

        public boolean getResult() { return mResult; }
    }
}
