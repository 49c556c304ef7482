/*
 * Runs the app's long-lived foreground service: it signs the user in through a REST login and then
 * an agent connect, keeps a persistent session notification, schedules recurring alarm broadcasts
 * and activity recognition, and answers event-bus requests by running request/response runnables
 * on worker threads. A single static MobileAgent is shared by the handlers; getMobileAgent creates
 * it on demand, connect replaces it, and logout or softLogout drop it and stop the service.
 * Presence goes through setUserPresence, which stores the latest values in fields and schedules
 * updatePresenceRunnable on a main-thread Handler, so quick successive calls collapse into one
 * server update. Two more main-thread timers drive background work: a 40-minute WiFi SSID/BSSID
 * presence check and, by default, a 45-minute repeat of the last known presence. App logs, app
 * events and failed geofence updates persist in the default SharedPreferences, while learned
 * BSSID-to-location links live in the agent's state.
 */
package com.velrovia.standby_vanilla.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.app.AlarmComposeActivity;
import com.velrovia.standby_vanilla.app.LoaderActivity;
import com.velrovia.standby_vanilla.app.LoginActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.PresenceLocationActivity;
import com.velrovia.standby_vanilla.app.StandByApplication;
import com.velrovia.standby_vanilla.backend_entities.LocationIdentifier;
import com.velrovia.standby_vanilla.events.AutoPresenceUpdateEvent;
import com.velrovia.standby_vanilla.events.HeadsetPlugChangeEvent;
import com.velrovia.standby_vanilla.events.IncidentResponseEvent;
import com.velrovia.standby_vanilla.events.LoginEvent;
import com.velrovia.standby_vanilla.events.LoginStateChangeEvent;
import com.velrovia.standby_vanilla.events.LogoutEvent;
import com.velrovia.standby_vanilla.events.NetworkSessionLocationSetEvent;
import com.velrovia.standby_vanilla.events.PresenceMinorLocationUpdateEvent;
import com.velrovia.standby_vanilla.events.PresenceUpdateEvent;
import com.velrovia.standby_vanilla.events.RequestGPSLocationUpdateEvent;
import com.velrovia.standby_vanilla.events.RequestGroupsReloadEvent;
import com.velrovia.standby_vanilla.events.RequestInformationGetEvent;
import com.velrovia.standby_vanilla.events.RequestInstantPresenceRepeatEvent;
import com.velrovia.standby_vanilla.events.RequestLocationGroupsDataReloadEvent;
import com.velrovia.standby_vanilla.events.RequestOwnLocationGeofencesReloadEvent;
import com.velrovia.standby_vanilla.events.RequestSSIDPresenceCheckEvent;
import com.velrovia.standby_vanilla.events.RequestSettingsReloadEvent;
import com.velrovia.standby_vanilla.events.RequestUsersReloadEvent;
import com.velrovia.standby_vanilla.events.RestartGeofenceServiceEvent;
import com.velrovia.standby_vanilla.events.SetUserPresenceEvent;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.StartCallingEvent;
import com.velrovia.standby_vanilla.events.TestVersion;
import com.velrovia.standby_vanilla.events.TriggerAlarmEvent;
import com.velrovia.standby_vanilla.events.TriggerAlarmPresetByIdEvent;
import com.velrovia.standby_vanilla.events.TriggerKeepAliveSignalToRemoteServerEvent;
import com.velrovia.standby_vanilla.events.TriggerSilentAlarmEvent;
import com.velrovia.standby_vanilla.events.TriggerUserResourceRemoteServerUpdateEvent;
import com.velrovia.standby_vanilla.events.UpdateSessionNotificationEvent;
import com.velrovia.standby_vanilla.events.UserAcceptedLocationPermissionEvent;
import com.velrovia.standby_vanilla.events.logevents.AlarmingAppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.BackendAppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.fragments.AssemblyFragment;
import com.velrovia.standby_vanilla.fragments.GroupsDetailsFragment;
import com.velrovia.standby_vanilla.fragments.MyAgendaFragment;
import com.velrovia.standby_vanilla.fragments.RequirementsFragment;
import com.velrovia.standby_vanilla.fragments.RolesAgendaFragment;
import com.velrovia.standby_vanilla.fragments.drawermenu.MessagesFragment;
import com.velrovia.standby_vanilla.fragments.messages.AlertsSubFragment;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.notifications.NotificationChannels;
import com.velrovia.standby_vanilla.notifications.Notifications;
import com.velrovia.standby_vanilla.receivers.AlarmNotificationReceiver;
import com.velrovia.standby_vanilla.receivers.DailyPermissionCheck;
import com.velrovia.standby_vanilla.receivers.DailyTasksReceiver;
import com.velrovia.standby_vanilla.receivers.DailyVersionUpdateCheckReceiver;
import com.velrovia.standby_vanilla.receivers.DetectedActivityReceiver;
import com.velrovia.standby_vanilla.receivers.HeadsetPlugReceiver;
import com.velrovia.standby_vanilla.receivers.HourlyTasksReceiver;
import com.velrovia.standby_vanilla.receivers.LocationServiceEventsReceiver;
import com.velrovia.standby_vanilla.receivers.NetworkConnectionUpdateReceiver;
import com.velrovia.standby_vanilla.receivers.ShutDownDeviceReceiver;
import com.velrovia.standby_vanilla.receivers.WeeklyTasksReceiver;
import com.velrovia.standby_vanilla.receivers.WifiStateReceiver;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.runnables.AlarmSendRunnable;
import com.velrovia.standby_vanilla.runnables.AlarmTemplateRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.AlarmWithPresetByIdSendRunnable;
import com.velrovia.standby_vanilla.runnables.AlarmWithPresetSendRunnable;
import com.velrovia.standby_vanilla.runnables.AlertGetRunnable;
import com.velrovia.standby_vanilla.runnables.AlertRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.AlertTriggerAlarmRunnable;
import com.velrovia.standby_vanilla.runnables.AlertUpdateQuestionRunnable;
import com.velrovia.standby_vanilla.runnables.AllMembersGetRunnable;
import com.velrovia.standby_vanilla.runnables.ChannelsRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.GroupsDetailsGetRunnable;
import com.velrovia.standby_vanilla.runnables.IncidentResponseSetRunnable;
import com.velrovia.standby_vanilla.runnables.LocationGroupsDataRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.MeridianLocationsRunnable;
import com.velrovia.standby_vanilla.runnables.MessageRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.MessageUpdateRunnable;
import com.velrovia.standby_vanilla.runnables.MessagesGetRunnable;
import com.velrovia.standby_vanilla.runnables.OwnLocationGeofencesRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.PresenceAutoLocationSetRunnable;
import com.velrovia.standby_vanilla.runnables.PresenceManualLocationSetRunnable;
import com.velrovia.standby_vanilla.runnables.PresenceMinorLocationSetRunnable;
import com.velrovia.standby_vanilla.runnables.PresenceModeDataRunnable;
import com.velrovia.standby_vanilla.runnables.PrivacyModeDataRunnable;
import com.velrovia.standby_vanilla.runnables.SettingsRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.SlotSetRunnable;
import com.velrovia.standby_vanilla.runnables.StartCallingRunnable;
import com.velrovia.standby_vanilla.runnables.UserDataRefreshRunnable;
import com.velrovia.standby_vanilla.util.AlarmVibrator;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckForAppUpdates;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.FindUserNameFromUserID;
import com.velrovia.standby_vanilla.util.GeofenceData;
import com.velrovia.standby_vanilla.util.L;
import com.velrovia.standby_vanilla.util.Settings;
import com.velrovia.standby_vanilla.widgets.AlarmWidget;
import com.velrovia.standby_vanilla.widgets.PresenceWidget;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import retrofit.Profiler;
import retrofit.RetrofitError;

/**
 * Started and bound service that owns the user session. Its public static constants are preference
 * keys and login-state values exposed for other classes, and its instance fields hold the
 * recurring-alarm PendingIntents, runtime receivers, timers and the pending presence values that
 * the methods below share.
 */
public class StandByService extends BaseStandByService {

    private static final String TAG = StandByService.class.getCanonicalName();

    public static final HandlerThread serviceHandlerThread = new HandlerThread(StandByService.class.getCanonicalName());

    /**
     * Fixed notification ids, so a repeated failure replaces the earlier notification instead of
     * stacking a new one; the presence id is also what a later successful presence update cancels.
     */
    private static final int FAILED_LOGIN_AFTER_REBOOT_NOTIFICATION_ID = 705147411;
    private static final int FAILED_PRESENCE_NOTIFICATION_ID = 741134;

    /**
     * Start of the failed-login warning window, set by onStartCommand when the service starts
     * after a boot or an app update. It is static, so it outlives a recreated service object. At
     * its initial 0 the window ended 60000 ms after the epoch, so no failed-login notification
     * appears until a boot or update start has armed it.
     */
    private static long notifyAboutFailedLoginStartTimepointMs = 0;
    /**
     * Window length in ms. notifyUserOfFailedReloginDuringReboot casts it to long and adds it to
     * the start time, so a failure up to 60000 ms after the boot start still warns the user.
     */
    private static final float NOTIFY_ABOUT_FAILED_LOGIN_INTERVAL_MS = 60000; // 1 minute

    public static final Integer RESTART_WAIT_TIME_MS = 15000;

    /**
     * Preference key for the location chosen for the current network session.
     * setNetworkSessionLocation writes it, and a null value removes the key; runWifiSSIDCheck
     * reads it to learn which location a shared SSID belongs to.
     */
    public static final String NETWORK_SESSION_LOCATION_FIELD = "network_session_location";

    /**
     * Intent extra key; when present, onStartCommand only logs its value and nothing branches on
     * it.
     */
    public static final String START_REASON = "standbyservice_start_reason";

    /**
     * Static name of the active agent: MOBILE_AGENT followed by the username. connect sets it
     * twice, before and after the REST login returns the user id; logout and softLogout clear it;
     * elsewhere it only appears in log lines.
     */
    private static String _agentName;

    /**
     * Prefix for _agentName; for a username u1 the agent name becomes MobileAgent_u1.
     */
    public static String MOBILE_AGENT = "MobileAgent_";
    public static String MOBILE_AGENT_RESOURCE = "android";

    /**
     * Default-preference keys for the stored credentials and endpoint. connect reads all of them
     * when its LoginEvent carries no username, and logout blanks the two password keys but keeps
     * the username and the endpoint.
     */
    public static String XMPP_USERNAME_KEY = "xmpp_username_key";
    public static String XMPP_PASSWORD_KEY = "xmpp_password_key";
    public static String XMPP_ORIGINAL_PASSWORD_KEY = "xmpp_original_password_key";
    public static String HTTP_ENDPOINT = "http_api_endpoint";
    public static String HTTP_ENDPOINT_SELECTED_POSITION = "http_api_endpoint_selected_position";

    /**
     * Location level passed as the login location on stored-credential logins;
     * setLocalSessionLocation writes it and logout blanks it.
     */
    public static String LOGIN_LOCATION_LEVEL = "login_location_level";
    /**
     * User id returned by the REST login, stored by connect and blanked by logout.
     */
    public static String LOGGED_IN_USER_ID = "logged_in_user_id";

    /**
     * The one agent shared by the service and by static callers. getMobileAgent creates it on
     * demand, connect replaces it with a freshly connected instance, and logout and softLogout log
     * it out and set it to null. Being static, it survives the service object being recreated
     * while the process lives.
     */
    private static MobileAgent _ma;
    /**
     * Application context captured in onCreate and used for default preferences in the bus
     * handlers; getAppEvents fills it in when it is still null.
     */
    private static Context _ctx;
    private static final RestApi ra = RestApi.getInstance();

    /**
     * Service classes of the two beacon scanners. initBeaconService and
     * startMeridianBluetoothRunnable check the minor presence mode before touching them, and
     * onDestroy stops both.
     */
    public final static Class beaconService = DoBeaconService.class;
    public final static Class meridianBeaconScanService = MeridianBeaconScanService.class;

    /**
     * LOGIN_STATE_FIELDNAME is the extra key on the LoginActivity intent. The other values are
     * what LoginStateChangeEvent carries after connect, or the extra value when logout or
     * softLogout open the login screen.
     */
    public static final String LOGIN_STATE_FIELDNAME    = "loginrefer";
    public static final String LOGIN_STATE__SUCCESS     = "loginsuccessful";
    public static final String LOGIN_STATE__FAILED      = "loginfailed";
    public static final String LOGIN_STATE__FAILED_SYSTEM      = "systemloginfailed";
    public static final String LOGIN_STATE__LOGOUT      = "logout";
    public static final String LOGIN_STATE__NOCREDENTIALS      = "loginnocredetials";
    
    /**
     * Kept so logout can cancel the recurring alarms. Each uses request code 0, but the target
     * receiver class differs, so the five PendingIntents stay distinct. A field stays null when
     * its alarm was never scheduled, as for the version check when its setting is off.
     */
    PendingIntent recurringWeeklyTasksPendingIntent = null;
    PendingIntent recurringDailyTasksPendingIntent = null;
    PendingIntent recurringHourlyTasksPendingIntent = null;
    PendingIntent recurringPermissionCheckTasksPendingIntent = null;
    PendingIntent recurringVersionUpdatePendingIntent = null;
    /**
     * Preference key of the JSON list that trackLogEvents appends each AppLogEvent to; logout
     * removes it.
     */
    public static final String PRESENCE_EVENTS_LOG = "presence_event_logs";
    /**
     * Preference key of the JSON map from app event type to its latest timestamp and extra data,
     * written by trackStandByAppEvents and sent with the device info upload.
     */
    public static final String STANDBY_APP_EVENTS = "standby_app_events";
    /**
     * Agent-state key of the map from location name to the set of BSSIDs configured or learned for
     * it.
     */
    public static final String STATE_BSSID_LOCATION_MAP_HISTORY = "bssid_location_map";
    /**
     * Cap on stored log entries; once the list reaches this size, trackLogEvents keeps only the
     * newest 400.
     */
    public static final int MAX_PRESENCE_EVENTS_LOGS = 400;

    /**
     * Intent for the presence geofence service, rebuilt by generatePresenceGeofenceService before
     * each start; null until the first init.
     */
    public static Intent presenceGeofenceService = null;

    // Activity recognition
    Long mostRecentSuccessfulStartOfActivityRecognition = 0L;

    // Local receivers
    private WifiStateReceiver wifiStateReceiver;
    private LocationServiceEventsReceiver gpsEventsReceiver;
    private ShutDownDeviceReceiver shutDownDeviceReceiver;
    private HeadsetPlugReceiver headsetPlugReceiver;

    /**
     * Returned from onUnbind and never set to true here, so the system does not call onRebind when
     * a client binds again.
     */
    private boolean mAllowRebind;

    /**
     * Single binder handed to each bound client; its getService gives local clients this service
     * object.
     */
    private final IBinder eveBinder = new StandByServiceBinder();
    /**
     * Reference to this service for anonymous classes, where this would mean the inner object;
     * passed as the context to runnables and notification builders.
     */
    private final StandByService self = this;

    private Handler serviceThreadHandler = new Handler();

    /* Settings */
    private boolean _deviceIsDeveloper=false;

    //SSID (WIFI) based presence settings
    private Boolean appSetting_shouldRoamBssids=true;

    /**
     * Filters out duplicate network event triggers, which occur briefly when (re)starting the app and/or connecting to a WiFi network.
     * Only incoming WiFi and network changes that arrive at least the minimal interval after a previous incoming network event are accepted.
     */
    private long lastNetworkEvent = 0;
    /**
     * Minimum gap in ms used by onNetworkConnectionUpdate. Example: an accepted event at 10000
     * sets lastNetworkEvent to 10000; an event at 11000 fails 10000 + 1500 < 11000 and is skipped;
     * one at 11600 passes, runs the WiFi check and moves the mark to 11600.
     */
    private long networkEventInterval = 1500;
    /**
     * Id for every startForeground call; reusing it makes each rebuilt session notification
     * replace the previous one instead of adding another.
     */
    private int foregroundNotificationId = 1;

    /********************************************
    /*************      onCreate()      ***********
    /********************************************/

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        // Stores the application context in _ctx and hands the same context to MobileAgent; this
        // runs before the handlers that read preferences through _ctx.
        MobileAgent.setContext(_ctx = getApplication());

        // trackStandByAppEvents keeps only the latest occurrence of each event type, so this
        // records when the service was last created.
        BusProvider.getBus().post(new StandByAppEvent("service_standby_created", ""));

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Each scheduler rebuilds its PendingIntent with FLAG_CANCEL_CURRENT, so recreating the
        // service replaces the earlier alarms instead of adding more of them.
        weeklyRecurringTask(alarmManager);
        dailyRecurringTask(alarmManager);
        hourlyRecurringTask(alarmManager);
        permissionCheckRecurringTask(alarmManager);
        versionUpdateCheckRecurringTask(alarmManager);

        // Register locally
        gpsEventsReceiver = new LocationServiceEventsReceiver();
        // These four receivers are registered at runtime and are unregistered in onDestroy.
        IntentFilter i = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(gpsEventsReceiver, i);

        wifiStateReceiver = new WifiStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiStateReceiver, intentFilter);

        shutDownDeviceReceiver = new ShutDownDeviceReceiver();
        IntentFilter shutdownDeviceIntentFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        registerReceiver(shutDownDeviceReceiver, shutdownDeviceIntentFilter);

        headsetPlugReceiver = new HeadsetPlugReceiver();
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the platform also delivers the last
        // headset state to this receiver right after registration.
        registerReceiver(headsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // The origin tag ends up in the logged event type, here
        // activity_recognition_init_triggered_via_StandByService_onCreate.
        startActivityRecognition("StandByService_onCreate");
    }

    /**
     * Schedules the WeeklyTasksReceiver broadcast: first trigger 24 hours from now, then about
     * every 3 days (259200000 ms). Example: scheduled at 10:00, the first broadcast comes near
     * 10:00 tomorrow and the next ones roughly every 72 hours, shifted as the system batches
     * inexact alarms.
     */
    private void weeklyRecurringTask(AlarmManager alarmManager) {
        // Every week
        Calendar calendar = Calendar.getInstance();
        // GMT has no daylight saving change, so adding one day below moves the instant by exactly
        // 24 hours; the zone itself does not change getTimeInMillis.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.add(Calendar.DAY_OF_MONTH, 1); // starting tomorrow
        final long FREQUENCY = 3 * 24 * 60 * 60 * 1000L; // every 3 days ~ about once a week
        Intent intent = new Intent(this, WeeklyTasksReceiver.class);
        // FLAG_CANCEL_CURRENT invalidates an earlier PendingIntent for the same receiver, so its
        // old alarm can no longer fire; FLAG_MUTABLE states the mutability that apps targeting
        // Android 12 or later must declare.
        recurringWeeklyTasksPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        // RTC is not a wakeup type: a trigger that falls while the device sleeps is delivered when
        // it next wakes.
        if (alarmManager != null) {
            // By the nature of the frequency of this alarm (weekly) we can afford letting Android pick the best possible option
            alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), FREQUENCY, recurringWeeklyTasksPendingIntent);
        }
    }

    /**
     * Same pattern as the weekly task for DailyTasksReceiver: first trigger 24 hours from now,
     * then about every INTERVAL_DAY.
     */
    private void dailyRecurringTask(AlarmManager alarmManager) {
        // Every day
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.add(Calendar.DAY_OF_MONTH, 1); // starting tomorrow
        final long FREQUENCY = AlarmManager.INTERVAL_DAY; // better keep this daily
        Intent intent = new Intent(this, DailyTasksReceiver.class);
        recurringDailyTasksPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        if (alarmManager != null) {
            // By the nature of the frequency of this alarm (daily) we can afford letting Android pick the best possible option
            alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), FREQUENCY, recurringDailyTasksPendingIntent);
        }
    }

    /**
     * Same pattern for HourlyTasksReceiver: first trigger one hour from now, then about every
     * INTERVAL_HOUR.
     */
    private void hourlyRecurringTask(AlarmManager alarmManager) {
        // Every hour
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Calendar.HOUR adds 60 minutes; in GMT that is exactly 3600000 ms.
        calendar.add(Calendar.HOUR, 1); // starting in an hour
        final long FREQUENCY = AlarmManager.INTERVAL_HOUR; // better keep this hourly
        Intent intent = new Intent(this, HourlyTasksReceiver.class);
        recurringHourlyTasksPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        if (alarmManager != null) {
            // By the nature of the frequency of this alarm (hourly) we can afford letting Android pick the best possible option
            alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), FREQUENCY, recurringHourlyTasksPendingIntent);
        }
    }

    /**
     * Schedules DailyPermissionCheck with a repeating RTC_WAKEUP alarm whose first trigger is the
     * current instant, so the first check fires at once and then about once a day, waking the
     * device if needed.
     */
    private void permissionCheckRecurringTask(AlarmManager alarmManager) {
        // Every day
        Intent intent = new Intent(this, DailyPermissionCheck.class);
        recurringPermissionCheckTasksPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        if (alarmManager != null) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_DAY, recurringPermissionCheckTasksPendingIntent);
        }
    }

    /**
     * Schedules DailyVersionUpdateCheckReceiver like the permission check, but only when the app
     * setting app_requirements__update_needed_check is true; otherwise nothing is scheduled and
     * its PendingIntent field stays null, which logout checks before canceling.
     */
    private void versionUpdateCheckRecurringTask(AlarmManager alarmManager) {
        // Every day
        boolean setting_updateNeededCheck = ((StandByApplication) getApplication()).getAppSettings().getBoolSetting("app_requirements__update_needed_check");
        if(setting_updateNeededCheck ) {
            Intent intent = new Intent(this, DailyVersionUpdateCheckReceiver.class);
            recurringVersionUpdatePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            if (alarmManager != null) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_DAY, recurringVersionUpdatePendingIntent);
            }
        }
    }

    /**
     * Registers enter and exit transitions for six activity types, delivered as broadcasts to
     * DetectedActivityReceiver. A successful start holds back further starts for 10 seconds, and a
     * missing ACTIVITY_RECOGNITION permission makes it return without logging, leaving the retry
     * to later callers such as initPresenceGeofenceService.
     */
    public void startActivityRecognition(String origin) {

        // Don't execute if this method was started within the last X seconds already
        if(mostRecentSuccessfulStartOfActivityRecognition>0 && mostRecentSuccessfulStartOfActivityRecognition > System.currentTimeMillis()-(10*1000)) {
            return;
        }

        // Check if ACTIVITY_RECOGNITION permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED) {
            // Return if permission is not granted
            return;
        }

        BusProvider.getBus().post(new StandByAppEvent("activity_recognition_init_triggered_via_"+origin, ""));

        // Start Activity recognition
        List<ActivityTransition> transitions = new ArrayList<>();
        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());
        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());
        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());
        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());
        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());
        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());
        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.RUNNING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());
        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.RUNNING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());
        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.ON_BICYCLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());
        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.ON_BICYCLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());
        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.ON_FOOT)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());
        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.ON_FOOT)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        // Activity transition request
        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

        // The explicit Intent starts your app when a transition occurs (if app is in background/killed)
        Intent intent = new Intent(this, DetectedActivityReceiver.class);
        // Request code 0 and the same receiver give an equal PendingIntent on each call.
        // FLAG_MUTABLE lets the activity recognition client add the transition result extras to
        // the broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE);

        // Start / Re-start activity recognition anyway
        Task<Void> task = ActivityRecognition.getClient(this)
                .requestActivityTransitionUpdates(request, pendingIntent);

        // Task listeners added without an executor run on the main thread.
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                BusProvider.getBus().post(new AppLogEvent().setCategory("ActivityRecognition").setText("Activity recognition successfully started"));
                // This is the mark the 10-second check at the top of the method reads.
                mostRecentSuccessfulStartOfActivityRecognition = System.currentTimeMillis();
                BusProvider.getBus().post(new StandByAppEvent("activity_recognition_successfully_started", ""));
            }
        });

        // A failure leaves the mark unchanged, so the next call tries again at once.
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                BusProvider.getBus().post(new AppLogEvent().setCategory("ActivityRecognition").setText("Activity recognition failed to start"));
                BusProvider.getBus().post(new StandByAppEvent("activity_recognition_failed_to_start", ""));
                e.printStackTrace();
            }
        });
    }


    /********************************************
    /*************      onDestroy()      ********
    /********************************************/

    @Override
    public void onDestroy() {
        // Stops the three presence services, cancels the three main-thread timers and unregisters
        // the four receivers from onCreate; pending Handler callbacks would otherwise still run
        // against the destroyed service, and a runtime receiver left registered leaks this
        // context.
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        BusProvider.getBus().post(new StandByAppEvent("service_standby_destroyed", ""));

        // Stopping a service that is not running has no effect, so these calls do not depend on
        // which presence modes are active.
        Intent oldService = new Intent(this, beaconService);
        stopService(oldService);
        Log.d(TAG, "onDestroy: beaconService");

        oldService = new Intent(this, meridianBeaconScanService);
        stopService(oldService);
        Log.d(TAG, "onDestroy: arubaBeaconScanService");

        oldService = new Intent(this, MultiGeofenceService.class);
        stopService(oldService);
        Log.d(TAG, "onDestroy: MultiGeofenceService");

        // Pending runs of the WiFi check, the presence repeat and the presence update end with it
        wifiBaseScanHandler.removeCallbacks(wifiBaseScanRunnable);
        stopIntervalBasedPresenceUpdateRepeater();
        updatePresenceHandler.removeCallbacks(updatePresenceRunnable);

        // Each receiver unregistered here was registered unconditionally in onCreate;
        // unregistering one that is not registered throws IllegalArgumentException.
        unregisterReceiver(wifiStateReceiver);
        Log.d(TAG, "onDestroy: wifiStateReceiver");

        unregisterReceiver(gpsEventsReceiver);
        Log.d(TAG, "onDestroy: gpsEventsReceiver");

        unregisterReceiver(shutDownDeviceReceiver);
        Log.d(TAG, "onDestroy: shutDownDeviceReceiver");

        unregisterReceiver(headsetPlugReceiver);
    }

    /**
     * Runs when the user removes the app's task. It only logs the current agent and stops nothing,
     * so the service and its session keep running.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        try {
            super.onTaskRemoved(rootIntent);
            Log.d(TAG, "onTaskRemoved: MobileAgent " + _agentName + " -> " + _ma);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start entry point, also used when the system restarts the sticky service. It goes to the
     * foreground first, notes a boot or app-update start so a failed automatic login can warn the
     * user, logs any start reason and returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // Promotes the service with the non-present session notification before any other work.
        startForeground(false);

        // After a kill the system restarts a START_STICKY service with a null intent, which this
        // check covers.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Only the boot_type values boot and update arm the failed-login window; other
                // values and a missing key leave it unchanged.
                if (
                    (extras.containsKey("boot_type") && extras.getString("boot_type").equals("boot")) ||
                    (extras.containsKey("boot_type") && extras.getString("boot_type").equals("update"))
                ) {
                    // Example: armed at 1000000 ms, a login failure reported at 1030000 ms still
                    // shows the reboot notification; one at 1070000 ms is only logged.
                    notifyAboutFailedLoginStartTimepointMs = System.currentTimeMillis();
                    BusProvider.getBus().post(new AppLogEvent().setCategory("Reboot").setText("Device rebooted or app is updated. Starting StandByService [Boot type = "+extras.getString("boot_type")+"]"));
                    // No login of its own: the session notification above asked for the agent,
                    // which starts the login with the stored credentials when there is none
                }

                // The reason is only logged; nothing branches on it.
                if (extras.containsKey(START_REASON)) {
                    BusProvider.getBus().post(new AlarmingAppLogEvent().setText("StandBy Service start reason: "+extras.getString(START_REASON)));
                }
            }
        }

        // The base class runs after the extras are handled; its return value is ignored in favour
        // of START_STICKY below.
        super.onStartCommand(intent, flags, startId);

        Log.w(TAG, "[onStartCommand] Current set active agent/user: "+_agentName);

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }


    /**
     * The body is empty; with onUnbind returning false the system does not route later binds here.
     */
    @Override
    public void onRebind(Intent intent) {
        // A client is binding to the service with bindService(),
        // after onUnbind() has already been called
    }

    /**
     * Returns the same binder object to every client.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A client is binding to the service with bindService()
        return eveBinder;
    }

    /**
     * Returning false, as mAllowRebind is never set, means later binds do not go through onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return mAllowRebind;
    }

    /********************************************
     /*************    Subscriptions     ********
     /********************************************/


    /**
    * Connect agent
     */
    @Subscribe
    public void connect(LoginEvent loginEvent) {

        // Login flow: fills in missing credentials from preferences, does nothing without a
        // username and password, and otherwise runs the REST login and then the agent connect on a
        // new thread. A LoginStateChangeEvent reports SUCCESS, FAILED or FAILED_SYSTEM; on success
        // the data preload, presence services, foreground notification, widgets and presence
        // repeater start in that order.
        Log.w(TAG, "[EveServive] Connect LoginEvent");

        // A null event, as from a direct call, becomes an empty one tagged with this origin, so
        // the stored-credential path below runs.
        if(loginEvent==null) {
            loginEvent = new LoginEvent(null, null, null, null, null, "StandByService-connect");
        }

        // Stored values default to an empty string, so missing credentials fail the check below
        // and nothing happens, not even a failure event.
        if(loginEvent.getUsername()==null) {
            // Use stored credentials
            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(_ctx);
            String _username = appPreferences.getString(XMPP_USERNAME_KEY, "");
            String _password = appPreferences.getString(XMPP_PASSWORD_KEY, "");
            String _originalPassword = appPreferences.getString(XMPP_ORIGINAL_PASSWORD_KEY, "");
            String _server = appPreferences.getString(HTTP_ENDPOINT, "");
            String _location = appPreferences.getString(LOGIN_LOCATION_LEVEL, "");
            loginEvent.setUsername(_username);
            loginEvent.setPassword(_password);
            loginEvent.setOriginalPassword(_originalPassword);
            loginEvent.setServer(_server);
            loginEvent.setLocation(_location);
        }

        // Only do something when there are credentials
        if(!loginEvent.getUsername().equals("") && !loginEvent.getPassword().equals("")) {

            // Provisional agent name from the entered username; it is rebuilt after the REST login
            // returns the real user id.
            _agentName = MOBILE_AGENT + loginEvent.getUsername();

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            boolean lightDataMode = false;

            Log.i(TAG, "Trying to find MobileAgent: " + _agentName);

            // Light data mode applies when an alarm arrived in the last 120000 ms. Example: alarm
            // at t; a relogin at t+90 s gives now-120000 = t-30 s, which is before t, so light
            // mode; at t+130 s it gives t+10 s, not before t, so full mode.
            Long timestampLastIncomingAlarm = prefs.getLong("push_last_incoming_alarm_timestamp", 0);
            if(timestampLastIncomingAlarm!=null && timestampLastIncomingAlarm>0 && (System.currentTimeMillis()-120000)<timestampLastIncomingAlarm) {
                BusProvider.getBus().post(new AppLogEvent().setCategory("Session").setText("Relogin started in light data mode (due to recent incoming alarm)"));
                Log.i(TAG, "Session: Relogin started in light data mode (due to recent incoming alarm)");
                lightDataMode = true;
            } else {
                Log.i(TAG, "Session: Relogin started in full data mode");
            }

            // Effectively final copies for the worker thread.
            final LoginEvent finalLoginEvent = loginEvent;
            final boolean finalLightDataMode = lightDataMode;
            // The REST login and agent connect block on the network, and Android forbids network
            // calls on the main thread, so the whole sequence runs on this thread.
            Thread xmppConnectThread = new Thread() {
                @Override
                public void run() {
                    try {

                        // Login to the REST API
                        final String xdomainuser = RestApi.getInstance().login(finalLoginEvent.getUsername(), finalLoginEvent.getPassword(), finalLoginEvent.getServer());
                        // The REST login returns the user id; it replaces the username so the
                        // agent name and the agent connect below use it.
                        finalLoginEvent.setUsername(xdomainuser);

                        // commit writes synchronously, which is acceptable on this worker thread.
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString(LOGGED_IN_USER_ID, xdomainuser);
                        edit.commit();

                    } catch(Exception e) {
                        // A REST failure ends the attempt before any agent is created, so _ma is
                        // left as it was; inside the reboot window the user is also notified.
                        EasyTracker.getTracker(getApplicationContext()).sendEvent("Sessions", "LoginFailedREST", finalLoginEvent.getUsername(), null);
                        notifyUserOfFailedReloginDuringReboot(LOGIN_STATE__FAILED);
                        BusProvider.getBus().post(new LoginStateChangeEvent(LOGIN_STATE__FAILED));
                        e.printStackTrace();
                        return;
                    }

                    // Rebuilt from the id returned by the REST login.
                    _agentName = MOBILE_AGENT + finalLoginEvent.getUsername();
                    Log.i(TAG, "Trying to find MobileAgent: " + _agentName);

                    // Full mode uploads device info and the keepalive; both start their own
                    // threads and send only while RestApi holds a session token.
                    if(!finalLightDataMode) {
                        sendUserDeviceInfoToRemoteServer(null);
                        sendKeepAliveSignalToBackend(null);
                    }

                    // Also login to the XMPP api
                    _ma = new MobileAgent();
                    // Any previous agent is replaced by this new one. A connect exception is only
                    // recorded; the password comparison below decides whether the login counts.
                    try {
                        _ma.connect(finalLoginEvent.getUsername(), finalLoginEvent.getPassword(), finalLoginEvent.getOriginalPassword(), finalLightDataMode);
                    } catch(Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    // Check of de juiste mobileagent aan de app is gekoppeld (applicatie opnieuw opgestart door os)
                    try {
                        // The agent password must equal the one used for the login; a null agent
                        // password counts as a mismatch and reports FAILED.
                        String agentPassword = _ma.getPassword();
                        String loginPassword = finalLoginEvent.getPassword();

                        if(agentPassword!=null && agentPassword.equals(loginPassword)) {

                            // Reads the developer flag before the repeater starts, because the
                            // repeater's interval depends on it.
                            setIfDeviceIsDeveloper();

                            // Runs synchronously on this thread, so most reference data is loaded
                            // before SUCCESS is posted below; light mode skips it entirely.
                            preloadDataOnlogin(finalLightDataMode);

                            // Get BluetoothLE RSSI beacons in range of this device and do beacon based presence file
                            // only service if needed
                            initBeaconService();

                            // check permissions
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // From Android 10 the geofence service is started only with
                                // background location permission; otherwise it is left for
                                // onUserAcceptedLocationPermission to start later.
                                if(!CheckPermissions.checkAccessBackgroundPermissions(getApplicationContext())) {
                                    BusProvider.getBus().post(new AppLogEvent().setCategory("Presence").setText("Cancelled starting geofence right now due to lack of correct permissions (if Android 10+ -> background location permission). Will try again when user gives correct permissions"));
                                } else {
                                    initPresenceGeofenceService("connect");
                                }
                            } else {
                                initPresenceGeofenceService("connect");
                            }

                            // Notify the app that the session is created
                            BusProvider.getBus().post(new LoginStateChangeEvent(LOGIN_STATE__SUCCESS));

                            // Runs after SUCCESS: Crashlytics metadata and the version check in
                            // full mode, the WiFi SSID check in both modes.
                            postloadDataOnlogin(finalLightDataMode);

                            // Rebuilt now that the agent has a username, so the notification text
                            // names the user.
                            startForeground(false);
                            updateAppWidgets();
                            // Posts the first delayed repeat. If a run is already pending from an
                            // earlier login, both wait, and the first to run removes the other
                            // before scheduling the next.
                            startIntervalBasedPresenceUpdateRepeater();
                        } else {
                            // Wrong or missing agent password: the failure is reported and, inside
                            // the reboot window, the user is notified and the session soft-logged
                            // out.
                            Log.e(TAG, "Failed to reconnect MobileAgent " + _agentName + " due to a wrong password.");
                            notifyUserOfFailedReloginDuringReboot(LOGIN_STATE__FAILED);
                            EasyTracker.getTracker(getApplicationContext()).sendEvent("Sessions", "LoginFailedWrongPassword", finalLoginEvent.getUsername(), null);
                            BusProvider.getBus().post(new LoginStateChangeEvent(LOGIN_STATE__FAILED));
                        }
                    } catch(Exception e) {
                        // Any exception in the success path, including one from the preload, is
                        // reported as FAILED_SYSTEM.
                        Log.w(TAG, "Failed to reconnect the existing agent ["+_agentName+"] for this user");
                        notifyUserOfFailedReloginDuringReboot(LOGIN_STATE__FAILED_SYSTEM);
                        EasyTracker.getTracker(getApplicationContext()).sendEvent("Sessions", "LoginFailXmppReconExiAgent", finalLoginEvent.getUsername(), null);
                        BusProvider.getBus().post(new LoginStateChangeEvent(LOGIN_STATE__FAILED_SYSTEM));
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            };
            xmppConnectThread.start();
        }
    }

    /**
     * This method does not need to be called for every push receiver (Android) plaform, it is now added because we need it to use the new geofence functionality.
     */
    @Subscribe
    public void sendUserDeviceInfoToRemoteServer(TriggerUserResourceRemoteServerUpdateEvent event) {
        // Uploads device and app information as agent resources on a worker thread: the push token
        // when present, OS and app version, permissions, build data, the stored app events map and
        // device fields. connect calls it directly with a null event in full data mode; the bus
        // calls it for TriggerUserResourceRemoteServerUpdateEvent.
        if(event==null) {
            Log.w(TAG, "sendUserDeviceInfoToRemoteServer direct call");
        } else {
            Log.w(TAG, "sendUserDeviceInfoToRemoteServer call via busprovider");
        }

        // getMobileAgent creates an agent and starts a stored-credential login when none exists,
        // so this check carries that side effect.
        if(getMobileAgent()==null) {
            Log.w(TAG, "sendUserDeviceInfoToRemoteServer not executed since there is no mobile agent available (no logged in user?)");
            return;
        }

        Thread fetchGcmKeyThread = new Thread() {
            @Override
            public void run() {
                try {
                    String fcmKey = FirebaseInstanceId.getInstance().getToken();
                    Log.i(TAG, "[FCM] Device registered with ID = " + fcmKey);
                    HashMap<String, Object> resources = new HashMap<>();
                    // An empty token is left out, so the value stored on the server is not
                    // overwritten with nothing; the logout path in updatePresenceRunnable is where
                    // an empty GCMKey is sent.
                    if(fcmKey != null && !fcmKey.isEmpty()) {
                        resources.put("GCMKey", fcmKey);
                    } else {
                        Log.i(TAG, "[FCM] FCM ID is empty, not sending it to the backend ");
                    }

                    // OS release and codename followed by the app version and version code as
                    // fixed text.
                    resources.put("appVersion", "Android OS "+Build.VERSION.RELEASE+" ("+Build.VERSION.CODENAME+") / 2.33.4 (1702885800)");

                    // Set App Android information
                    try {
                        // Nested app_android resource: data_freshness timestamp, permission map,
                        // app build info, app events and device fields.
                        HashMap<String, Object> app_android = new HashMap<String, Object>();
                        app_android.put("data_freshness", System.currentTimeMillis());
                        app_android.put("permissions", RequirementsFragment.getMapOfAllPermissions(getApplicationContext()));

                        // All app information
                        HashMap<String, Object> app = new HashMap<String, Object>();
                        app.put("version", "2.33.4");
                        app.put("version_code", 1702885800);
                        app.put("application_id", "com.example.standby");

                        app.put("build_type", "release");
                        app.put("build_flavor", "BHV");

                        app.put("debug_version", Boolean.FALSE);

                        try {
                            app.put("package", getApplicationContext().getPackageName());
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        app_android.put("app", app);

                        // Extra app related events, like level crossings, custom boundary definitions, etc.
                        HashMap<String, HashMap<String, Object>> app_events = new HashMap<String, HashMap<String, Object>>();
                        try {
                            // The persisted map from trackStandByAppEvents, holding the latest
                            // timestamp and extra data per event type.
                            app_events = getAppEvents();
                            app_events.putAll(app_events);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        app_android.put("app_events", app_events);

                        // Device
                        HashMap<String, String> deviceInfo = new HashMap<String, String>();
                        deviceInfo.put("brand", Build.BRAND); // e.g. samsung
                        deviceInfo.put("device", Build.DEVICE); // e.g. a5xelte
                        deviceInfo.put("model", Build.MODEL); // e.g. SM-A510F
                        deviceInfo.put("product", Build.PRODUCT); // e.g. a5xelteser
                        deviceInfo.put("manufacturer", Build.MANUFACTURER); // e.g. samsung

                        deviceInfo.put("serial", Build.SERIAL);

                        deviceInfo.put("versioncodename", Build.VERSION.CODENAME); // e.g. REL
                        deviceInfo.put("versionrelease", Build.VERSION.RELEASE); // e.g. "7.0"

                        deviceInfo.put("sdk", Build.VERSION.SDK_INT+""); // e.g. 24

                        app_android.put("device", deviceInfo);

                        // Built inside its own try, so a failure here still lets the token and
                        // appVersion go out.
                        resources.put("app_android", app_android);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Resources are sent only when RestApi holds a non-empty session token, so
                    // before a REST login nothing is uploaded.
                    String xmppSessionId = RestApi.getInstance().getSessionToken();
                    // Sync gcmKey with backend resource (android = {"GCMKey": "XXX-1234"})
                    if(xmppSessionId != null && !xmppSessionId.equals("")) {
                        RestApi.getInstance().getStandByApi().setResources(resources);
                    }

                } catch (RetrofitError e) {
                    // RetrofitError is caught first so request failures are only logged; other
                    // exceptions are also reported to Crashlytics.
                    Log.i(TAG, "[RESOURCES][FCM] Couldn't set the resource(s)");
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.i(TAG, "[RESOURCES][FCM] An error occured while getting or setting the resources.");
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
        fetchGcmKeyThread.start();
    }

    /**
     * Technically spoken this is not a correct name; not a "keepAlive"-ping but similar/related information about the user, device and so on is sent to backend
     * .. So it is sort of a separated trigger to send in the Least Importand Slowly Changing Device Metrics to backend.
     */
    @Subscribe
    public void sendKeepAliveSignalToBackend(TriggerKeepAliveSignalToRemoteServerEvent event) {
        // Sends one resource, keepalive_android with the current time in ms, on a worker thread,
        // behind the same agent and session-token checks as the device info upload.
        if(event==null) {
            Log.w(TAG, "sendKeepAliveSignalToBackend direct call");
        } else {
            Log.w(TAG, "sendKeepAliveSignalToBackend call via busprovider");
        }

        if(getMobileAgent()==null) {
            Log.w(TAG, "sendKeepAliveSignalToBackend not executed since there is no mobile agent available (no logged in user?)");
            return;
        }

        Thread sendKeepAliveSignalToRemoteServerThread = new Thread() {
            @Override
            public void run() {
                try {

                    HashMap<String, Object> resources = new HashMap<>();

                    resources.put("keepalive_android", System.currentTimeMillis());

                    String xmppSessionId = RestApi.getInstance().getSessionToken();
                    if(xmppSessionId != null && !xmppSessionId.equals("")) {
                        RestApi.getInstance().getStandByApi().setResources(resources);
                    }

                } catch (RetrofitError e) {
                    Log.i(TAG, "[RESOURCES][FCM] Couldn't set the resource(s)");
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.i(TAG, "[RESOURCES][FCM] An error occured while getting or setting the resources.");
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
        sendKeepAliveSignalToRemoteServerThread.start();
    }

    /**
     * Warns the user and soft-logs out when a login failure falls inside the window opened by a
     * boot or update start. Example: a start at 1000000 gives maxTime 1060000; a failure at
     * 1059999 notifies, one at 1060001 only logs. The window is not closed after use, so another
     * failure in the same minute notifies again under the same id.
     */
    public void notifyUserOfFailedReloginDuringReboot(String reason) {
        long maxTime = notifyAboutFailedLoginStartTimepointMs+(long) NOTIFY_ABOUT_FAILED_LOGIN_INTERVAL_MS;
        long currentTime = System.currentTimeMillis();

        Log.w(TAG, "Notify maxTime: "+String.valueOf(maxTime));
        Log.w(TAG, "Notify currentTime: "+String.valueOf(currentTime));

        if(currentTime<=maxTime) {
            Log.w(TAG, "Notify user of failed login after the reboot");
            BusProvider.getBus().post(new AppLogEvent().setCategory("Reboot").setText("ERROR: Device rebooted, but could not automatically extend user session (login) in StandByService"));

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // After version 8 a notification must have a channel
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists leaves the user's settings for it
                // unchanged, so the call can repeat on every warning.
                notificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
            }

            String notificationTitle = self.getResources().getString(R.string.login_failed_after_reboot_title);
            String notificationText = self.getResources().getString(R.string.login_failed_after_reboot_text);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(self, "standby_tips")
                            .setSmallIcon(R.drawable.ic_warning_white_24dp)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setOnlyAlertOnce(true)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationText)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(notificationText));

            // Tapping the warning opens LoaderActivity.
            Intent loaderActivityIntent = new Intent(self, LoaderActivity.class);
            final PendingIntent pendingIntent = PendingIntent.getActivity(self, 0, loaderActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
            notificationBuilder.setContentIntent(pendingIntent);

            // Notify user
            if (notificationManager != null) {
                notificationManager.notify(FAILED_LOGIN_AFTER_REBOOT_NOTIFICATION_ID, notificationBuilder.build());
            }

            EasyTracker.getTracker(getApplicationContext()).sendEvent("Login", "FailedAfterReboot", "NotifyUser", null);

            // Stops the service without opening the login screen; the credentials stay stored.
            softLogout(false);
        } else {
            Log.w(TAG, "Dont notify user of failed login (possibly in the background)");
        }
    }

    @Subscribe
    public void reloadSettings(RequestSettingsReloadEvent event) {
        // Starts three independent worker threads for settings, location identifiers and presence
        // mode; they finish in any order.
        BusProvider.getBus().post(new StandByAppEvent("reloaded_settings_and_locations_data", ""));

        Thread getSettingsThread = new Thread() {
            @Override
            public void run() {
                runGetSettings();
            }
        };
        getSettingsThread.start();

        Thread getLocationIdentifiersThread = new Thread() {
            @Override
            public void run() {
                try {
                    getMobileAgent().loadLocationIdentifierInfo();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };
        getLocationIdentifiersThread.start();

        Thread getPresenceModeThread = new Thread() {
            @Override
            public void run() {
                runGetPresenceMode();
            }
        };
        getPresenceModeThread.start();
    }

    @Subscribe
    public void reloadUsers(RequestUsersReloadEvent event) {
        // Loads all members on a worker thread.
        BusProvider.getBus().post(new StandByAppEvent("reloaded_users_data", ""));
        // 1. Fetch all user from backend
        // 2. Store this into a state where it can be check with a PUSH ( NotificationReceiver hasValidFields() )
        Thread getAllMembersThread = new Thread() {
            @Override
            public void run() {
                runGetAllMembers();
            }
        };
        getAllMembersThread.start();
    }

    /**
     * No thread here: runGetLocationGroupsData starts its own.
     */
    @Subscribe
    public void reloadLocationGroupsData(RequestLocationGroupsDataReloadEvent event) {
        // 1. Fetch all location groups from backend (for alarm compose & manual alarming)
        // 2. No processing or anything, we don't need it other than for the alarm compose screen
        runGetLocationGroupsData();
    }

    @Subscribe
    public void reloadGroups(RequestGroupsReloadEvent event) {
        // Group members load on a worker thread through the agent.
        BusProvider.getBus().post(new StandByAppEvent("reloaded_groups_data", ""));
        // Fetch all group members from backend
        Thread getGroupsThread = new Thread() {
            @Override
            public void run() {
                getMobileAgent().loadGroupMembers();
            }
        };
        getGroupsThread.start();
    }

    /**
     * Bus entry point for the private reload below.
     */
    @Subscribe
    public void reloadOwnLocationGeofences(RequestOwnLocationGeofencesReloadEvent event) {
        reloadOwnLocationGeofences();
    }

    /**
     * Runs the geofence refresh runnable on a worker thread with this service as its context; the
     * runnable itself runs synchronously inside that thread.
     */
    private void reloadOwnLocationGeofences() {
        BusProvider.getBus().post(new StandByAppEvent("reloaded_own_location_geofences_data", ""));
        // 1. Fetch all location geofences of the current location the user belongs to
        // 2. Reload the geofences into the geofence mechanism that monitors them
        Thread ownLocationGeofencesRefreshThread = new Thread(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                new OwnLocationGeofencesRefreshRunnable(
                        getMobileAgent(),
                        new OwnLocationGeofencesRefreshRunnable.Request(),
                        new OwnLocationGeofencesRefreshRunnable.Response(),
                        self
                ).run();
            }
        });
        ownLocationGeofencesRefreshThread.start();
    }

    /**
     * Same pattern for the location groups used when composing alarms.
     */
    private void runGetLocationGroupsData() {
        BusProvider.getBus().post(new StandByAppEvent("reloaded_location_groups_data", ""));
        // Fetch all location groups from backend (for alarm compose & manual alarming)
        Thread locationGroupsDataRefreshThread = new Thread(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                new LocationGroupsDataRefreshRunnable(
                        getMobileAgent(),
                        new LocationGroupsDataRefreshRunnable.Request(),
                        new LocationGroupsDataRefreshRunnable.Response(),
                        self
                ).run();
            }
        });
        locationGroupsDataRefreshThread.start();
    }

    /**
     * Sequential loads on the caller's thread, which for connect is its login thread: profile,
     * settings, location identifiers, alarm template, channels, domain id, presence mode, privacy
     * mode and members, each finishing before the next starts. Only the geofence and
     * location-group reloads start their own threads. Light mode skips all of them.
     */
    private void preloadDataOnlogin(final boolean lightDataMode) {
        if(!lightDataMode) {
            runGetOwnProfileData();
            runGetSettings();
            getMobileAgent().loadLocationIdentifierInfo();
            runGetAlarmTemplate();
            runGetChannels();
            runGetDomainId();
            runGetPresenceMode();
            runGetPrivacyMode();

            runGetAllMembers();

            // 1. Fetch all location geofences of the current location the user belongs to
            // 2. Reload the geofences into the geofence mechanism that monitors them
            reloadOwnLocationGeofences();

            // 1. Fetch all location groups from backend (for alarm compose & manual alarming)
            // 2. No processing or anything, we don't need it other than for the alarm compose screen
            runGetLocationGroupsData();
        }
    }

    /**
     * The WiFi check runs in both modes with warnings on, so a failed first presence update after
     * login can notify the user.
     */
    private void postloadDataOnlogin(final boolean lightDataMode) {
        if(!lightDataMode) {
            setCrashlyticsMetadataForCurrentUser();
            runVersionCheck();
        }
        runWifiSSIDCheck(true);
    }

    /**
     * Caches the IS_DEVELOPER preference; requestNextIntervalBasedPresenceUpdateRepeater reads the
     * cache to pick its interval.
     */
    public void setIfDeviceIsDeveloper() {
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        _deviceIsDeveloper = appPreferences.getBoolean("IS_DEVELOPER", false);
    }

    public boolean getIfDeviceIsDeveloper() {
        return _deviceIsDeveloper;
    }

    /**
     * Starts the beacon service only when the minor mode is beacons, that mode is still among the
     * allowed minor values and, from Android 12, Bluetooth permissions are granted. A disallowed
     * mode stops the service and clears the stored minor mode; any other minor mode leaves the
     * service untouched here.
     */
    public void initBeaconService() {

        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Get the mode
        String presenceDetectionMinorMode = appPreferences.getString(getResources().getString(R.string.setting_presence_detection_minor_key),"");
        String minorAllowedValues = appPreferences.getString(getResources().getString(R.string.setting_presence_detection_minor_allowed_values),"");
        Log.w(TAG, "Minor mode: "+presenceDetectionMinorMode);

        if (presenceDetectionMinorMode.equalsIgnoreCase("beacons")) {
            if(!minorAllowedValues.contains("beacons")) {
                BusProvider.getBus().post(new AppLogEvent().setCategory("Presence").setText("Cancelled starting beacons service since its not/no longer allowed in the minor modes list"));
                BusProvider.getBus().post(new StandByAppEvent("bluetooth_service_init_failed", "No longer in minor allowed list"));
                Intent oldService = new Intent(this, beaconService);
                stopService(oldService);

                // Set to no minor mode at all, since the user hasn't configured any minor mode yet (or permanently stop retrying since the minor modes is updated [and permanently reset] since)
                SharedPreferences.Editor edit = appPreferences.edit();
                // Clearing the mode makes later calls skip the beacon branch entirely.
                edit.putString(getResources().getString(R.string.setting_presence_detection_minor_key), "");
                edit.commit();
            } else {
                //check Bluetooth/nearby permissions
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !CheckPermissions.checkBluetoothPermissions(getApplicationContext())) {
                    // A missing permission is only logged; the stored mode stays, so a later call
                    // can still start the service.
                    BusProvider.getBus().post(new AppLogEvent().setCategory("Presence").setText("Failed to start/init the bluetooth service since the BLE permission(s) is/are missing."));
                    BusProvider.getBus().post(new StandByAppEvent("bluetooth_service_init_failed", "Missing permission(s)"));
                } else {
                    Intent beaconServiceIntent = new Intent(this, beaconService);
                    startService(beaconServiceIntent);
                }
            }
        }
    }

    /**
     * Rebuilds the geofence intent and starts the service only in major mode geo, case ignored;
     * starting a running service just delivers another onStartCommand to it. Activity recognition
     * is requested in every mode, subject to its 10-second guard.
     */
    public void initPresenceGeofenceService() {

        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Get the mode
        String presenceDetectionMajorMode = appPreferences.getString(getResources().getString(R.string.setting_presence_detection_major_key),"");
        Log.w(TAG, "Major mode: "+presenceDetectionMajorMode);

        generatePresenceGeofenceService(this);

        // Start geofenceService when the user has the corresponding mode configured
        if (presenceDetectionMajorMode.equalsIgnoreCase("geo")) {
            startService(presenceGeofenceService);
        }

        startActivityRecognition("StandbyService_initPresenceGeofenceService");
    }

    /**
     * Records the origin as an app event before delegating.
     */
    public void initPresenceGeofenceService(String origin) {
        if(origin!=null) {
            BusProvider.getBus().post(new StandByAppEvent("geofence_service_init_triggered_via_"+origin, ""));
        }
        initPresenceGeofenceService();
    }

    /**
     * Re-runs the geofence init, which the Android 10 permission branch in connect skipped while
     * background location was missing.
     */
    @Subscribe
    public void onUserAcceptedLocationPermission(UserAcceptedLocationPermissionEvent event) {
        Log.w(TAG, "Incoming event: UserAcceptedLocationPermissionEvent -> Restart geofence service, IF it should be running");
        initPresenceGeofenceService("acceptlocationpermission");
    }

    /**
     * Schedules the init 5 seconds later on a Handler for the calling thread's looper; creating
     * that Handler on a thread without a looper throws, which the catch records.
     */
    @Subscribe
    public void onRestartGeofenceServiceEvent(RestartGeofenceServiceEvent event) {
        Log.w(TAG, "Incoming event: RestartGeofenceServiceEvent");
        try {
            // Wait before acting on this event (to prevent restart-spam);
            final Handler handler = new Handler();
            handler.postDelayed(() -> {
                Log.w(TAG, "Delayed geofence restart handler");
                BusProvider.getBus().post(new StandByAppEvent("geofence_service_restart_triggered", ""));
                if (event.getOrigin() != null) {
                    BusProvider.getBus().post(new StandByAppEvent("geofence_service_restart_triggered_via_" + event.getOrigin(), ""));
                }
                initPresenceGeofenceService("restart-request");
            }, 5000L);
        } catch(Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Static so other classes can build the same PRESENCE-type intent; it replaces the shared
     * presenceGeofenceService field.
     */
    public static void generatePresenceGeofenceService(Context context) {
        presenceGeofenceService = new Intent(context, MultiGeofenceService.class);
        presenceGeofenceService.putExtra(MultiGeofenceService.TYPE_EXTRA, MultiGeofenceService.TYPE.PRESENCE);
    }

    /**
     * Tags Crashlytics reports with the agent username, domain, a short server tag and protocol,
     * on a worker thread. Example: an endpoint whose host is backend012 plus the stripped suffix
     * gives the tag backend012; remaining slashes and dots are removed too, so a host a.b gives
     * ab. If the URL does not parse, the raw endpoint is the tag and the protocol stays empty.
     */
    public void setCrashlyticsMetadataForCurrentUser()
    {
        Thread setCrashlyticsDataThread = new Thread() {
            @Override
            public void run() {
                try {
                    String protocol = "";

                    MobileAgent ma = getMobileAgent();
                    String mobileAgentName = ma.getUsername();
                    String mobileAgentDomain = ma.getDomain();

                    // Find the current user
                    FirebaseCrashlytics.getInstance().setUserId(mobileAgentName);

                    // Find the current Domain
                    FirebaseCrashlytics.getInstance().setCustomKey("standby_domain", mobileAgentDomain);

                    // Find the backend used
                    String backendTag = RestApi.getInstance().getEndpoint();
                    // Remove the base domain
                    try {
                        URL urlFromEndpoint = new URL(backendTag);
                        backendTag = urlFromEndpoint.getHost();
                        // So we are left with i.e. "backend012"
                        if(backendTag!=null) {
                            backendTag = backendTag.replace(".standby.example", "");
                            backendTag = backendTag.replace("/", "");
                            backendTag = backendTag.replace(".", "");
                        }
                        protocol = urlFromEndpoint.getProtocol();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    FirebaseCrashlytics.getInstance().setCustomKey("standby_server", backendTag);
                    FirebaseCrashlytics.getInstance().setCustomKey("standby_server_protocol", protocol);

                    Log.w(TAG, "[Crashlytics] Crashlytics set meta data; User: "+mobileAgentName+", Domain: "+mobileAgentDomain+" / backendTag = "+backendTag+", backendProtocol = "+protocol);
                } catch(Exception e) {
                    Log.w(TAG, "[Crashlytics] Crashlytics data tracked; none");
                    e.printStackTrace();
                }
            }
        };
        setCrashlyticsDataThread.start();
    }

    /**
     * Only the CheckForAppUpdates constructor is invoked here; a missing package entry is only
     * printed.
     */
    public void runVersionCheck() {
        String versionName = "";
        try {
            PackageInfo packageInfo   = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            new CheckForAppUpdates(this);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the profile refresh on the caller's thread, then stores the response data as JSON under
     * user_data, which logout removes.
     */
    private void runGetOwnProfileData() {
        UserDataRefreshRunnable.Response response = new UserDataRefreshRunnable.Response();
        (new UserDataRefreshRunnable(getMobileAgent(), new UserDataRefreshRunnable.Request(), response, self)).run();

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Store the user data
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("user_data", JOM.getInstance().writeValueAsString(response.getData()));
            editor.commit();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Settings refresh on the caller's thread, then postProcessSettings on the same thread after
     * it returns.
     */
    private void runGetSettings() {

        SettingsRefreshRunnable.Request request = new SettingsRefreshRunnable.Request();
        SettingsRefreshRunnable.Response response = new SettingsRefreshRunnable.Response();
        (new SettingsRefreshRunnable(getMobileAgent(), request, response, self)).run();

        postProcessSettings();
    }

    /**
     * Applies two settings: the BSSID roaming flag and the server's location-to-BSSID map. Each
     * server BSSID goes through the two-argument addBssidtoLocationName, which does not check the
     * roaming flag, so these are stored even with roaming off. Example: {HallA: [b1, b2]} adds b1
     * and b2 to HallA in the agent state.
     */
    private void postProcessSettings() {

        AppSettings appSettings = ((StandByApplication) this.getApplication()).getAppSettings();

        // SSID/Wifi-based Presence: BSSIDs feature enabled
        appSetting_shouldRoamBssids = appSettings.getBoolSetting("feature_bssid_roaming");

        // Location/SSID/BSSIDs
        Map<String, List<String>> locationBssidMap = appSettings.getObjectSetting(
                "presence_location_bssids",
                new TypeReference<Map<String,List<String>>>(){}
        );

        Log.w(TAG, "BSSIDS from server settings: "+locationBssidMap);

        // Pre fill the state with these BSSID/Location linkages
        if (locationBssidMap != null) {

            for(Map.Entry<String, List<String>> locationBssidMapData : locationBssidMap.entrySet()) {

                Log.w(TAG, "[Settings] Post processing BSSIDs for location: "+locationBssidMapData.getKey());

                for(String locationBssidMapBssid: locationBssidMapData.getValue()) {

                    Log.w(TAG, "[Settings] Location "+locationBssidMapData.getKey()+" has BSSID: "+locationBssidMapBssid);
                    addBssidtoLocationName(locationBssidMapBssid, locationBssidMapData.getKey());
                }
            }
        }

        // Logs the roaming state on every settings load.
        if(appSetting_shouldRoamBssids) {
            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceResultStatus(null)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("BSSID-Roaming")
                    .setPresenceLocation(null)
                    .setText("BSSID roaming ENABLED (decided by backend toggle)"));
        } else {
            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceResultStatus(null)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("BSSID-Roaming")
                    .setPresenceLocation(null)
                    .setText("BSSID roaming DISABLED (decided by backend toggle)"));
        }
    }

    /**
     * The runGet helpers run their runnable synchronously on the caller's thread with fresh
     * request and response objects and this service as context.
     */
    private void runGetAlarmTemplate() {
        (new AlarmTemplateRefreshRunnable(getMobileAgent(), new AlarmTemplateRefreshRunnable.Request(), new AlarmTemplateRefreshRunnable.Response(), this)).run();
    }

    private void runGetPresenceMode() {
        (new PresenceModeDataRunnable(getMobileAgent(), new PresenceModeDataRunnable.Request(), new PresenceModeDataRunnable.Response(), this)).run();
    }

    private void runGetPrivacyMode() {
        (new PrivacyModeDataRunnable(getMobileAgent(), new PrivacyModeDataRunnable.Request(), new PrivacyModeDataRunnable.Response(), this)).run();
    }

    private void runGetChannels() {
        (new ChannelsRefreshRunnable(getMobileAgent(), new ChannelsRefreshRunnable.Request(), new ChannelsRefreshRunnable.Response(), this)).run();
    }

    private void runGetDomainId() {
        if(getMobileAgent()==null) {
            return;
        }
        // Copies the agent's domain into the user_domain_id preference, which logout removes.
        String _mobileAgentDomain = getMobileAgent().getDomain();

        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = appPreferences.edit();
        edit.putString("user_domain_id", _mobileAgentDomain);
        edit.commit();
    }

    private void runGetAllMembers() {
        (new AllMembersGetRunnable(getMobileAgent(), new AllMembersGetRunnable.Request(), new AllMembersGetRunnable.Response(), this)).run();
    }

    /**
     * Asks the server to test the given local version on a worker thread, retrying once after a
     * reconnect when the first attempt fails with 403, and posts TestVersion.Response only when a
     * call succeeds.
     */
    @Subscribe
    public void onTestVersionRequest(TestVersion.Request request) {
        final TestVersion.Request finalRequest = request;
        new Thread() {
            @Override
            public void run() {
                try {
                    boolean result = true;
                    // Trace: attempts starts at 2; a success sets 0 and --attempts gives -1, so
                    // the loop ends. A 403 with attempts 2 reconnects, --attempts gives 1 and the
                    // loop repeats; a second failure sees attempts 1, not above 1, and rethrows,
                    // so no response is posted. Any other error rethrows at once.
                    int attempts = 2;

                    do {
                        try {
                            result = RestApi.getInstance().getStandByApi().testVersion(
                                finalRequest.getLocal(),
                                    false
                            );
                            attempts = 0;

                        } catch(RetrofitError error) {
                            if(attempts > 1 && error.getResponse() != null && error.getResponse().getStatus() == 403) {
                                RestApi.getInstance().reconnect();
                            } else {
                                throw error;
                            }
                        }
                    } while(--attempts > 0);

                    BusProvider.getBus().post(new TestVersion.Response(result));
                } catch(Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Each connectivity change clears the network session location, then runs the WiFi check
     * unless one was accepted less than networkEventInterval ago.
     */
    @Subscribe
    public void onNetworkConnectionUpdate(NetworkConnectionUpdateReceiver.NetworkConnectionUpdateEvent networkConnectionEvent) {
        Log.w(TAG, "Current network connection status: "+networkConnectionEvent.getConnectionStatus());

        // A null event stores null, which removes the stored location.
        setNetworkSessionLocation(null);

        // Leave executing the WiFi network based
        if(lastNetworkEvent+networkEventInterval < System.currentTimeMillis()) {
            // Only accepted events move the mark, so a burst is filtered against the first
            // accepted event in it.
            lastNetworkEvent = System.currentTimeMillis();
            runWifiSSIDCheck(true);
        } else {
            Log.w(TAG, "WifiBase - Skipped WiFi base SSID check since the update is to soon after the previous one (within "+networkEventInterval+"ms)");
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE to each widget provider with all its placed widget ids, so
     * both widgets redraw after login or logout; with no widgets placed the id array is empty.
     */
    private void updateAppWidgets() {
        Intent updateIntent = new Intent(this, PresenceWidget.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), PresenceWidget.class));
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);
        sendBroadcast(updateIntent);

        updateIntent = new Intent(this, AlarmWidget.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), AlarmWidget.class));
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);
        sendBroadcast(updateIntent);
    }

    /**
     * Builds the session notification for the given presence and enters or stays in the foreground
     * under foregroundNotificationId.
     */
    private void startForeground(boolean isPresent) {
        Log.d(TAG, "startForeground");

        Notification foregroundNotification= getLongRunningSessionNotification(isPresent);
        Log.i(TAG, "Going to foreground");
        startForeground(foregroundNotificationId, foregroundNotification);
    }

    /**
     * Always passes false, so the notification priority falls back to the settings-based choice;
     * the presence repeater posts this event after each repeat.
     */
    @Subscribe
    public void updateForegroundNotification(UpdateSessionNotificationEvent event) {
        startForeground(false);
    }

    /**
     * PRESENT gives the high-priority session notification, any other state the normal one; a null
     * event is ignored.
     */
    @Subscribe
    public void onPresenceRefreshRunnableResponse(PresenceUpdateEvent presenceEvent) {

        if(presenceEvent!=null) {

            Enum currentPresenceState = presenceEvent.getPresenceState();
            Log.w(TAG, "Runnable: Incoming current presence data, presence: " + currentPresenceState.toString());

            // Handle notification updates
            if (currentPresenceState == Settings.PRESENCE_STATES.PRESENT) {
                startForeground(true);
            } else {
                startForeground(false);
            }
        }
    }

    /**
     * Builds the persistent session notification: tapping opens LoaderActivity, optional action
     * buttons send a quick alarm or open alarm composing, the priority depends on presence and two
     * local settings, and the text names the user when the agent has a username.
     */
    private Notification getLongRunningSessionNotification(boolean isPresent) {
        // Build the notification object
        Intent longRunningSessionNotificationIntent = new Intent(this, LoaderActivity.class);
        longRunningSessionNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent sessionPendingIntent = PendingIntent.getActivity(this, 0, longRunningSessionNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

        Intent createAlarmIntent = new Intent(this, AlarmComposeActivity.class);
        final PendingIntent createAlarmPendingIntent = PendingIntent.getActivity(this, 0, createAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

        Intent quickAlarmIntent = new Intent(this, AlarmNotificationReceiver.class);
        quickAlarmIntent.setAction(AlarmNotificationReceiver.SEND_QUICK_ALARM);
        PendingIntent quickAlarmPendingIntent = PendingIntent.getBroadcast(this, 123, quickAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Local preferences for high priority, hiding the persistent notification and showing the
        // buttons, each defaulting to false.
        boolean shouldPrioritizeNotificationsSetting = appPreferences.getBoolean(getResources().getString(R.string.setting_alarm_notification_high_key), false);
        boolean removePersistentNotificationSetting = appPreferences.getBoolean(getResources().getString(R.string.setting_presence_hide_persistent_notification_key), false);
        boolean shouldPrioritizeNotificationsSettingForQuickAlarmAndComposeButtons = appPreferences.getBoolean(getResources().getString(R.string.setting_alarm_notification_button_key), false);

        AppSettings appSettings = ((StandByApplication) getApplication()).getAppSettings();

        // Check if the "send quick alarm button" should be added / shown
        boolean setting_dashboard_button_quick_alarm = appSettings.getBoolSetting("page_dashboard_create_alarm");
        boolean setting_dashboard_button_compose_alarm = appSettings.getBoolSetting("page_alarms");

        // Default text without an agent username; with one, the text is the label, the user's
        // display name and the uid in parentheses, as in label: name (u1).
        String longRunningSessionContentText = "StandBy";
        if(getMobileAgent()!=null && getMobileAgent().getUsername()!=null && !getMobileAgent().getUsername().equals("")) {

            String userUid = getMobileAgent().getUsername();
            longRunningSessionContentText = getResources().getString(R.string.foreground_service_notification_text) + ": "+FindUserNameFromUserID.getUserNameFromUserID(userUid, this) + " ("+userUid+")";
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // After version 8 a notification must have a channel
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later the channel's importance governs how the notification shows,
            // so setPriority below only matters on older versions.
            NotificationChannel channel = NotificationChannels.createNotificationService();
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"standby_service")
                        .setContentTitle(getResources().getString(R.string.foreground_service_notification_title))
                        .setContentText(longRunningSessionContentText)
                        .setSmallIcon(R.drawable.ic_stat_icon)
                        .setContentIntent(sessionPendingIntent);

        // High priority when present or when configured so, unless the persistent notification should be hidden
        if((isPresent || shouldPrioritizeNotificationsSetting) && !removePersistentNotificationSetting) {
            // Hide-persistent on gives MIN regardless; otherwise presence or the high-priority
            // setting gives HIGH, and neither gives MIN.
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        } else {
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        }

        // Show button compose "new" alarm
        if(appSettings.getBoolSetting("app_dashboard__button_start_alarm") && shouldPrioritizeNotificationsSettingForQuickAlarmAndComposeButtons) {

            // Show the quick alarm button + enable in the back-end settings
            if(setting_dashboard_button_quick_alarm) {
                // Buttons need both the backend switch app_dashboard__button_start_alarm and the
                // local button setting; then each button also has its own backend setting.
                notificationBuilder.addAction(R.drawable.ic_notifications_black_18dp, getResources().getString(R.string.notification_quick_alarm), quickAlarmPendingIntent);
            }

            // Show the compose alarm button
            if(setting_dashboard_button_compose_alarm) {
                notificationBuilder.addAction(R.drawable.ic_notifications_black_18dp, getResources().getString(R.string.notification_compose_alarm), createAlarmPendingIntent);
            }
        }

        // Build a notification that prevents the user from shutting off the app
        return notificationBuilder.build();
    }

    /**
     * Bus entry point for logout.
     */
    @Subscribe
    public void logout(LogoutEvent le) {
        logout();
    }

    /**
     * Full logout: sends a not-present update with the logout flag, clears stored credentials,
     * presence and cached data, removes notifications, timers, alarms and the update job, logs the
     * agent out, opens the login screen and stops the service.
     */
    public void logout() {
        _present = false;
        // _ssid is cleared before setUserPresence, so it picks delay 0 instead of the 10-second
        // SSID delay and the logout update is posted at once.
        _ssid = null;
        updateAppWidgets();
        // The logout flag makes updatePresenceRunnable send not-present with an empty location
        // name, then reset the push token and log out the REST API.
        setUserPresence(SetUserPresenceEvent.TYPE.SSID, false, "", "",null, false, true);
        BusProvider.getBus().post(new StandByAppEvent("logout", "User clicked on logout button"));
        // The username is read for tracking and stays stored; only the password keys are blanked
        // below.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(self);
        String userName = preferences.getString(XMPP_USERNAME_KEY, "");
        EasyTracker.getTracker(getApplicationContext()).sendEvent("Sessions", "Logout", userName, null);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(XMPP_PASSWORD_KEY, "");
        editor.putString(XMPP_ORIGINAL_PASSWORD_KEY, "");
        editor.putString(LOGIN_LOCATION_LEVEL, "");
        editor.putString(LOGGED_IN_USER_ID, "");
        editor.remove("alarm_btn_label");
        editor.remove("presence_local_location");
        editor.remove("presence_local_location_id");
        editor.remove("presence_local_minor_location");
        editor.remove("presence_local_mode");
        editor.remove("presence_local_state");
        editor.remove("presence_attempted_state");
        editor.remove("presence_attempted_minor_value");
        editor.remove("settings_own_location_geofences");
        editor.remove(getResources().getString(R.string.setting_presence_detection_major_key));
        editor.remove(getResources().getString(R.string.setting_presence_detection_minor_key));
        editor.remove(getResources().getString(R.string.setting_presence_detection_major_original_value_key));
        editor.remove(getResources().getString(R.string.setting_presence_detection_minor_original_value_key));
        editor.remove(getResources().getString(R.string.setting_presence_detection_major_allowed_values));
        editor.remove(getResources().getString(R.string.setting_presence_detection_minor_allowed_values));
        editor.remove("geofence_entered_locations_list");
        editor.remove("SELECTED_LOCATION_ID");
        editor.remove("SELECTED_LOCATION_NAME");
        editor.remove("APITKN");
        editor.remove("LAST_KNOWN_LOCATION");
        editor.remove("LAST_KNOWN_X_COORDINATE");
        editor.remove("LAST_KNOWN_Y_COORDINATE");
        editor.remove("CHANNEL_PHONE");
        editor.remove("CHANNEL_PHONE_CONFERENCE");
        editor.remove("settings_location_identifiers");
        editor.remove("failed_geo_presence_update");
        editor.remove("user_data");
        editor.remove("user_domain_id");
        editor.remove("presence_event_logs");
        editor.remove("hourly_task__last_geofence_restart_time");
        editor.remove("all_users_names");
        editor.remove("all_location_groups_data");
        editor.remove("geofencing_status");
        editor.remove("presence_timestamp_send_to_backend");
        editor.remove("push_last_incoming_alarm_timestamp");

        // Remove local settings
        String localSettingKeysString = preferences.getString("SETTING_keys", "");
        // SETTING_keys holds a comma-separated list of local setting keys, each of which is
        // removed. Example: a,b removes a and b; an empty string splits into an empty array and
        // removes nothing.
        String[] localSettingKeys = TextUtils.split(localSettingKeysString, ",");
        Log.w(TAG, "Local setting items: "+localSettingKeysString);
        for(String localSettingKey : localSettingKeys ) {
            editor.remove(localSettingKey);
            Log.w(TAG, "Deleted local setting item: "+localSettingKey);
        }
        // The list is emptied so a later logout does not act on the old keys.
        editor.putString("SETTING_keys", "");

        // Remove wifi notification related preference values
        editor.remove(SETTING_KEY__LAST_NOTIFY_ENABLE_WIFI);
        editor.remove(SETTING_KEY__LAST_NOTIFY_CONNECT_WIFI);

        // The removals above take effect only at this commit.
        editor.commit();

        // true also removes the session notification.
        stopForeground(true);
        // Reuses the editor; its own commit writes the zeroed refresh times.
        resetAllRefreshTimes(editor);

        // Make sure any visible notifications are removed on logout
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification of the app, including tips and failure warnings.
        notificationManager.cancelAll();

        // And we can also remove the WiFi scanner from running (currently running one)
        if(wifiBaseScanHandler!=null && wifiBaseScanRunnable!=null) {
            Log.w("WifiBase", "Cancelled any scheduled WiFI scan");
            wifiBaseScanHandler.removeCallbacks(wifiBaseScanRunnable);
        }
        stopIntervalBasedPresenceUpdateRepeater();

        // Remove any registered alarms that more or less acts like "cron-jobs":
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Only alarms scheduled by this service instance have non-null PendingIntents; canceling
        // with an equal PendingIntent removes the repeating alarm.
        if(recurringHourlyTasksPendingIntent != null) {
            alarmManager.cancel(recurringHourlyTasksPendingIntent);
        }
        if(recurringDailyTasksPendingIntent != null) {
            alarmManager.cancel(recurringDailyTasksPendingIntent);
        }
        if(recurringWeeklyTasksPendingIntent != null) {
            alarmManager.cancel(recurringWeeklyTasksPendingIntent);
        }
        if(recurringPermissionCheckTasksPendingIntent != null) {
            alarmManager.cancel(recurringPermissionCheckTasksPendingIntent);
        }
        if(recurringVersionUpdatePendingIntent != null) {
            alarmManager.cancel(recurringVersionUpdatePendingIntent);
        }

        // Remove the update check
        // this is now done via JobScheduler, and unregistering is done via its ID (also used to register it).
        JobScheduler jobScheduler = (JobScheduler) getSystemService( Context.JOB_SCHEDULER_SERVICE );
        // The update-check job is canceled by the id it was registered with.
        jobScheduler.cancel(914183); //unique registered ID

        // Logout from the MobileAgent and remove local reference
        if(_ma != null) {
            // The static name and agent reference are cleared whether or not an agent existed, so
            // the next getMobileAgent call creates a new agent.
            _ma.logout();
        }
        _agentName = null;
        _ma = null;

        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context; the extra
        // tells the login screen that this was a logout.
        Intent loginIntent = new Intent(self, LoginActivity.class);
        loginIntent.putExtra(LOGIN_STATE_FIELDNAME, LOGIN_STATE__LOGOUT);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(loginIntent);

        // onDestroy then stops the child services, cancels the remaining timers and unregisters
        // the receivers.
        stopSelf();
    }

    // Will suspend all "real work" within the app, preventing accidental operations from happening of the session is extended again (by logging in again) during a reboot action
    public void softLogout(boolean sendErrorToUser) {

        // Soft logout keeps credentials, preferences and recurring alarms; it only drops the
        // foreground state, the WiFi timer and the agent, optionally opens the login screen, and
        // stops the service.
        BusProvider.getBus().post(new StandByAppEvent("soft_logout", "System automatically 'soft logged out' because login failed after a reboot (user can restore it by re-opening app)"));

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(self);
        String userName = preferences.getString(XMPP_USERNAME_KEY, "");
        EasyTracker.getTracker(getApplicationContext()).sendEvent("Sessions", "SoftLogout", userName, null);

        stopForeground(true);

        if(wifiBaseScanHandler!=null && wifiBaseScanRunnable!=null) {
            Log.w("WifiBase", "Cancelled any scheduled WiFI scan");
            wifiBaseScanHandler.removeCallbacks(wifiBaseScanRunnable);
        }

        // Logout from the MobileAgent and remove local reference
        if(_ma != null) {
            _ma.logout();
        }
        _agentName = null;
        _ma = null;

        // notifyUserOfFailedReloginDuringReboot passes false, so only its own notification informs
        // the user.
        if(sendErrorToUser) {
            Intent loginIntent = new Intent(self, LoginActivity.class);
            loginIntent.putExtra(LOGIN_STATE_FIELDNAME, LOGIN_STATE__LOGOUT);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(loginIntent);
        }

        // onDestroy then cancels the presence repeater and update timers that this method leaves
        // in place.
        stopSelf();
    }

    /**
     * Public entry that commits zeroed refresh times through a fresh editor.
     */
    public void resetAllRefreshTimes() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
        SharedPreferences.Editor editor = prefs.edit();
        resetAllRefreshTimes(editor);
    }

    /**
     * Writes 0 under six keys, each the lastrefresh_ prefix plus a screen class's canonical name,
     * then commits.
     */
    private void resetAllRefreshTimes(SharedPreferences.Editor editor) {
        String LAST_REFRESH_PREFIX = "lastrefresh_";
        Log.w(TAG, "Reset refresh timmes: resetAllRefreshTimes");

        // AssemblyFragment
        editor.putLong(LAST_REFRESH_PREFIX + AssemblyFragment.class.getCanonicalName(), 0);
        // MyAgendaFragment
        editor.putLong(LAST_REFRESH_PREFIX + MyAgendaFragment.class.getCanonicalName(), 0);
        // RolesAgendaFragment
        editor.putLong(LAST_REFRESH_PREFIX + RolesAgendaFragment.class.getCanonicalName(), 0);
        // GroupsAgendaFragment (or GroupsDetailsFragment?)
        editor.putLong(LAST_REFRESH_PREFIX + GroupsDetailsFragment.class.getCanonicalName(), 0);
        // MyMessagesFragment (all)
        editor.putLong(LAST_REFRESH_PREFIX + MessagesFragment.class.getCanonicalName(), 0);
        // MyMessagesFragment (only alerts)
        editor.putLong(LAST_REFRESH_PREFIX + AlertsSubFragment.class.getCanonicalName(), 0);

        editor.commit();
    }

    /**
     * Public entry for the location-specific subset.
     */
    public void resetLocationSpecificDataRefreshTimes() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
        SharedPreferences.Editor editor = prefs.edit();
        resetLocationSpecificDataRefreshTimes(editor);
    }

    /**
     * Stores the location level used by later stored-credential logins.
     */
    public void setLocalSessionLocation(String locationName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LOGIN_LOCATION_LEVEL, locationName);
        editor.commit();
    }

    /**
     * Zeroes only the three location-bound screens: assembly, roles agenda and groups details.
     */
    private void resetLocationSpecificDataRefreshTimes(SharedPreferences.Editor editor) {
        String LAST_REFRESH_PREFIX = "lastrefresh_";
        Log.w(TAG, "Reset refresh timmes: resetAllRefreshTimes");

        // AssemblyFragment
        editor.putLong(LAST_REFRESH_PREFIX + AssemblyFragment.class.getCanonicalName(), 0);
        // RolesAgendaFragment
        editor.putLong(LAST_REFRESH_PREFIX + RolesAgendaFragment.class.getCanonicalName(), 0);
        // GroupsAgendaFragment (or GroupsDetailsFragment?)
        editor.putLong(LAST_REFRESH_PREFIX + GroupsDetailsFragment.class.getCanonicalName(), 0);

        editor.commit();
    }

    /********************************************
     /********* Alarm & Communications   *********
     /********************************************/

    @Subscribe
    public void headsetPlugChanged(HeadsetPlugChangeEvent hpce) {

        // Only an explicit false, the unplugged state, triggers the silent alarm; null and true
        // are ignored.
        if(hpce.getState() != null && !hpce.getState()) {
            sendSilentAlarm("headset_plug_changed");
        }
    }

    /**
     * The event's origin is passed on to the logs.
     */
    @Subscribe
    public void triggerSilentAlarm(TriggerSilentAlarmEvent tsae) {
        sendSilentAlarm(tsae.getOrigin());
    }

    /**
     * Sends the silent alarm preset from a worker thread, then vibrates a success or failure
     * pattern, shows the sent notification with the new incident id on success and tracks the
     * result.
     */
    private void sendSilentAlarm(String origin) {

        BusProvider.getBus().post(new AlarmingAppLogEvent().setText("Sending silent alarm with origin: "+origin));

        BusProvider.getBus().post(new StandByAppEvent("send_silent_alarm", "Last origin: "+origin));

        // The singleton vibrator receives this service as context before use.
        final AlarmVibrator av = AlarmVibrator.getInstance();
        av.setContext(this);

        if(getMobileAgent()!=null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AlarmWithPresetSendRunnable.Response response = new AlarmWithPresetSendRunnable.Response();
                    new AlarmWithPresetSendRunnable(
                            getMobileAgent(),
                            new AlarmWithPresetSendRunnable.Request(),
                            response,
                            self
                    ).run();

                    try {
                        // getResult decides the outcome; an exception while reacting to it is only
                        // recorded.
                        if(response.getResult()) {
                            av.vibrate(AlarmVibrator.VibratePatterns.ALARM_SUCCES_MANUAL_OUTGOING);
                            Notifications.alarmSuccessfullySentNotification(getBaseContext(), response.getNewIncidentId());
                            EasyTracker.getTracker(getApplicationContext()).sendEvent("Alarm", "Send", "Success", null);
                        } else {
                            av.vibrate(AlarmVibrator.VibratePatterns.ALARM_FAILED_MANUAL_OUTGOING);
                            EasyTracker.getTracker(getApplicationContext()).sendEvent("Alarm", "Send", "Failed", null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        } else {
            try {
                av.vibrate(AlarmVibrator.VibratePatterns.ALARM_FAILED_MANUAL_OUTGOING);
                EasyTracker.getTracker(getApplicationContext()).sendEvent("Alarm", "Send", "Failed", null);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Subscribe
    public void triggerAlarmByPresetId(TriggerAlarmPresetByIdEvent event) {
        sendAlarmByPresetId(event.getPresetId());
    }

    /**
     * Sends the alarm preset with the given id on a worker thread and vibrates the result; unlike
     * sendSilentAlarm it shows no sent notification itself.
     */
    private void sendAlarmByPresetId(final String alarmPresetId) {

        final AlarmVibrator av = AlarmVibrator.getInstance();
        av.setContext(this);

        BusProvider.getBus().post(new StandByAppEvent("send_alarm_by_preset_id", ""));

        if(getMobileAgent()!=null) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    AlarmWithPresetByIdSendRunnable.Response response = new AlarmWithPresetByIdSendRunnable.Response();
                    new AlarmWithPresetByIdSendRunnable(
                            getMobileAgent(),
                            new AlarmWithPresetByIdSendRunnable.Request().setPresetId(alarmPresetId),
                            response,
                            self
                    ).run();

                    try {
                        if(response.getResult()) {
                            av.vibrate(AlarmVibrator.VibratePatterns.ALARM_SUCCES_MANUAL_OUTGOING);
                            EasyTracker.getTracker(getApplicationContext()).sendEvent("AlarmByPresetId", "Send", "Success", null);
                        } else {
                            av.vibrate(AlarmVibrator.VibratePatterns.ALARM_FAILED_MANUAL_OUTGOING);
                            EasyTracker.getTracker(getApplicationContext()).sendEvent("AlarmByPresetId", "Send", "Failed", null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        } else {
            try {
                av.vibrate(AlarmVibrator.VibratePatterns.ALARM_FAILED_MANUAL_OUTGOING);
                EasyTracker.getTracker(getApplicationContext()).sendEvent("AlarmByPresetId", "Send", "Failed", null);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Unpacks the event into sendAlarm.
     */
    @Subscribe
    public void triggerSendAlarm(TriggerAlarmEvent event) {
        sendAlarm(event.getReceivers(), event.getText(), event.getPriority(), event.getLocation(), event.getLocationIdForFilters(), event.getGroupCall());
    }

    /**
     * Sends a custom alarm with receivers, text, priority, location and group-call flag on a
     * worker thread, then vibrates, notifies and tracks like the preset alarms; any Throwable is
     * printed.
     */
    private void sendAlarm(
            final List<String> receivers,
            final String text,
            final int priority,
            final String location,
            final String locationId,
            final Boolean groupCall
    ) {


        final AlarmVibrator av = AlarmVibrator.getInstance();
        av.setContext(this);

        BusProvider.getBus().post(new StandByAppEvent("send_alarm_custom", ""));

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    long start = System.currentTimeMillis();

                    AlarmSendRunnable.Request request = new AlarmSendRunnable.Request();
                    request.setReceivers(receivers)
                            .setText(text)
                            .setPriority(priority)
                            .setLocation(location)
                            .setGroupCall(groupCall);

                    // A location id sets both filters, limiting receivers to users present at that
                    // location and to users belonging to it.
                    if(locationId!=null) {
                        request.setOnlyPresentAtLocationId(locationId); // Filter to all present at a locationid
                        request.setOnlyUsersFromLocationId(locationId); // Filter to all users FROM a locationid
                    }

                    AlarmSendRunnable.Response response = new AlarmSendRunnable.Response();

                    new AlarmSendRunnable(self.getMobileAgent(), request, response, self).run();

                    long end = System.currentTimeMillis();
                    long millis = end - start;
                    // The duration of the send is only logged.
                    Log.w(TAG, "Loading send alarm data took; " + millis + " ms");

                    try {
                        if (response.getResult()) {
                            av.vibrate(AlarmVibrator.VibratePatterns.ALARM_SUCCES_MANUAL_OUTGOING);
                            Notifications.alarmSuccessfullySentNotification(getBaseContext(), response.getNewIncidentId());
                            EasyTracker.getTracker(getApplicationContext()).sendEvent("Alarm", "Send", "Success", null);
                        } else {
                            av.vibrate(AlarmVibrator.VibratePatterns.ALARM_FAILED_MANUAL_OUTGOING);
                            EasyTracker.getTracker(getApplicationContext()).sendEvent("Alarm", "Send", "Failed", null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                } catch(Throwable e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Starts a call to the user with this uuid on a worker thread.
     */
    @Subscribe
    public void startCallingUser(StartCallingEvent ce) {

        final String uuid = ce.getUuid();

        new Thread(new Runnable() {
            @Override
            public void run() {
                new StartCallingRunnable(
                        self.getMobileAgent(),
                        new StartCallingRunnable.Request()
                                .setUuid(uuid),
                        new StartCallingRunnable.Response(),
                        self
                ).run();
            }
        }).start();
    }

    /**
     * Sends the response for an incident on a worker thread; the event fields are read inside the
     * thread.
     */
    @Subscribe
    public void sendIncidentResponse(IncidentResponseEvent ire) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    long start = System.currentTimeMillis();

                    new IncidentResponseSetRunnable(
                            self.getMobileAgent(),
                            new IncidentResponseSetRunnable.Request()
                                    .setIncidentId(ire.getIncidentId())
                                    .setResponse(ire.getResponse()),
                            new IncidentResponseSetRunnable.Response(),
                            self
                    ).run();

                    long end = System.currentTimeMillis();
                    long millis = end - start;
                    Log.w(TAG, "Full loading took; " + millis + " ms");

                } catch(Throwable e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows the sent notification only when the response succeeded and carries a new incident id.
     */
    @Subscribe
    public void showNotificationOnSendAlarmPreset(AlarmWithPresetSendRunnable.Response response) {
        String newIncidentId = response.getNewIncidentId();
        if(response.getResult() && newIncidentId!=null) {
             Notifications.alarmSuccessfullySentNotification(getBaseContext(), newIncidentId);
        }
    }

    @Subscribe
    public void showNotificationOnSendAlarmPresetById(AlarmWithPresetByIdSendRunnable.Response response) {
        String newIncidentId = response.getNewIncidentId();
        if(response.getResult() && newIncidentId!=null) {
            Notifications.alarmSuccessfullySentNotification(getBaseContext(), newIncidentId);
        }
    }

    /**
     * Returns the shared agent, creating one when none exists. In that case a stored-credential
     * connect starts at once and the new, not yet connected agent is returned; connect later
     * replaces _ma on its worker thread, or, without stored credentials, leaves this empty agent
     * in place.
     */
    public MobileAgent getMobileAgent() {

        // Logged on every call.
        Log.w(TAG, "[getMobileAgent] Mobile Agent name: "+_agentName);

        if(_ma == null) {
            MobileAgent.setContext(_ctx);
            _ma = new MobileAgent();
            try {
                connect(new LoginEvent(null,null,null,null,null,"StandByService-getMobileAgent"));
            } catch(Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return _ma;
    }

    /**
     * Static accessor without the lazy creation and login; it returns null when no agent exists.
     */
    public static MobileAgent getMobileAgentFromStaticContext(Context context) {
        // This one does not do any essential checking
        // and/or auto reconnecting
        return _ma;
    }

    /********************************************
     /******** Groups & Agenda Activity   ********
     /********************************************/

    @Subscribe
    public void onGroupsDetailsGetRequest(final GroupsDetailsGetRunnable.Request request) {
        // The handlers below share one pattern: run the matching runnable on a new thread with a
        // fresh Response and this service as context.
        Log.d(TAG, "onGroupsDetailsGetRequest");
        final StandByService self = this;

        new Thread(new Runnable() {
            @Override
            public void run() {
                new GroupsDetailsGetRunnable(getMobileAgent(), request, new GroupsDetailsGetRunnable.Response(), self).run();
            }
        }).start();
    }

    @Subscribe
    public void onAlertRefreshRequest(final AlertRefreshRunnable.Request request) {
        L.d("onAlertRefreshRequest");

        // The agent is fetched on the calling thread and captured, so the refresh and get below
        // use the same instance.
        final MobileAgent ma = getMobileAgent();
        L.d("Mobile Agent: " + ma);
        final StandByService self = this;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Refresh first, then the alert list is fetched, in that order on one thread.
                new AlertRefreshRunnable(ma, request, new AlertRefreshRunnable.Response(), self).run();
                new AlertGetRunnable(ma, new AlertGetRunnable.Request(), new AlertGetRunnable.Response(), self).run();
            }
        }).start();
    }
    
    @Subscribe
    public void onAlertTriggerAlarmRequest(final AlertTriggerAlarmRunnable.Request request) {
        L.d("onAlertTriggerAlarmRequest");

        final MobileAgent ma = getMobileAgent();
        L.d("Mobile Agent: " + ma);
        final StandByService self = this;

        new Thread(new Runnable() {
            @Override
            public void run() {
                new AlertTriggerAlarmRunnable(ma, request, new AlertTriggerAlarmRunnable.Response(), self).run();
            }
        }).start();
    }

    @Subscribe
    public void onMessagesRefreshRequest(final MessageRefreshRunnable.Request request) {
        Log.d(TAG, "onMessagesRefreshRequest");

        final StandByService self = this;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Messages refresh, then the inbox is fetched.
                new MessageRefreshRunnable(getMobileAgent(), request, new MessageRefreshRunnable.Response(), self).run();
                new MessagesGetRunnable(getMobileAgent(), new MessagesGetRunnable.Request("inbox"), new MessagesGetRunnable.Response(), self).run();
            }
        }).start();
    }

    @Subscribe
    public void onSlotSetRequest(final SlotSetRunnable.Request request) {
        Log.d(TAG, "onSlotSetRequest");

        final StandByService self = this;

        // getMobileAgent runs on the calling thread here, because the runnable is constructed
        // before the thread starts.
        new Thread(new SlotSetRunnable(getMobileAgent(), request, new SlotSetRunnable.Response(), self)).start();
    }

    @Subscribe
    public void onAlertUpdateQuestionRequest(final AlertUpdateQuestionRunnable.Request request) {
        L.d("onAlertUpdateQuestionRequest");

        final StandByService self = this;

        new Thread(new AlertUpdateQuestionRunnable(getMobileAgent(), request, new AlertUpdateQuestionRunnable.Response(), self)).start();
    }

    @Subscribe
    public void onMessageUpdateRequest(final MessageUpdateRunnable.Request request) {
        L.d("onMessageUpdateRequest");

        final StandByService self = this;

        new Thread(new MessageUpdateRunnable(getMobileAgent(), request, new MessageUpdateRunnable.Response(), self)).start();
    }

    /**
     * Sends the automatic presence state and location name from the event on a worker thread.
     */
    @Subscribe
    public void onAutoPresenceUpdateRequest(final AutoPresenceUpdateEvent apue) {
        L.d("onAutoPresenceUpdateRequest");
        final StandByService self = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                new PresenceAutoLocationSetRunnable(
                        getMobileAgent(),
                        new PresenceAutoLocationSetRunnable.Request()
                                .setState(apue.getState())
                                .setLocationName(apue.getLocation()),
                        new PresenceAutoLocationSetRunnable.Response(),
                        self
                ).run();
            }
        }).start();
    }

    /**
     * Builds one minor-location request from the event. Later identifiers replace the whole
     * request, so the precedence is uuid with minor and major, then mac, then bssid, then location
     * name. Example: an event with both bssid and uuid sends only uuid, minor and major.
     */
    @Subscribe
    public void onPresenceMinorLocationUpdateRequest(final PresenceMinorLocationUpdateEvent event) {

        L.d("onPresenceMinorLocationUpdateRequest");
        final StandByService self = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                PresenceMinorLocationSetRunnable.Request presenceMinorLocationSetRequest = new PresenceMinorLocationSetRunnable.Request().setLocationName(event.getLocation());
                if(event.getBssid()!=null) {
                    presenceMinorLocationSetRequest = new PresenceMinorLocationSetRunnable.Request()
                            .setBssid(event.getBssid());
                }
                if(event.getMac()!=null) {
                    presenceMinorLocationSetRequest = new PresenceMinorLocationSetRunnable.Request()
                        .setMac(event.getMac());
                }
                if(event.getUuid()!=null) {
                    presenceMinorLocationSetRequest = new PresenceMinorLocationSetRunnable.Request()
                        .setUuid(event.getUuid())
                        .setMinor(event.getMinor())
                        .setMajor(event.getMajor())
                    ;
                }
                new PresenceMinorLocationSetRunnable(
                        getMobileAgent(),
                        presenceMinorLocationSetRequest,
                        new PresenceMinorLocationSetRunnable.Response(),
                        self
                ).run();
            }
        }).start();
    }

    /**
     * Turns request timing info into a BackendAppLogEvent; events without request info are
     * dropped.
     */
    @Subscribe
    public void onInformationGetRequest(RequestInformationGetEvent event) {
        Profiler.RequestInformation request = event.getRequestInfo();
        if (request != null) {
            BusProvider.getBus().post(new BackendAppLogEvent()
                    .setRequestEndpoint(request.getBaseUrl())
                    .setRequestPath(request.getRelativePath())
                    .setRequestMethod(request.getMethod())
                    .setElapsedTime(event.getElapsedTime())
                    .setStatusCode(event.getStatusCode())
            );
        }
    }

    /**
     * Appends each AppLogEvent to the JSON list stored under PRESENCE_EVENTS_LOG, trims it to the
     * newest MAX_PRESENCE_EVENTS_LOGS entries and commits synchronously on the posting thread.
     */
    @Subscribe
    public void trackLogEvents(AppLogEvent appLogEvent) {
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(_ctx);
        String oldValuesAsJson = appPreferences.getString(PRESENCE_EVENTS_LOG, "");

        List<AppLogEvent> appLogEvents = new ArrayList<AppLogEvent>();
        Gson gson = new GsonBuilder().setLenient().create();
        try {
            if (!oldValuesAsJson.equals("")) {
                // Parsed as a generic Object, so stored entries come back as maps; Gson then
                // writes those maps and the new event object into the same JSON array. If parsing
                // fails, the list starts empty and the old log is overwritten.
                appLogEvents = (List) gson.fromJson(oldValuesAsJson, new TypeToken<Object>() {}.getType());
            }
        } catch(Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        Log.w(TAG, "Logging event to persistent storage: "+appLogEvent);

        try {
            appLogEvents.add(appLogEvent);
        } catch(Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            // Remove old storage logs to keep the total storage size at/under MAX_PRESENCE_EVENTS_LOGS
            int amountOfStoredPresenceEventLogs = appLogEvents.size();
            // Example: 400 stored plus 1 new gives 401; subList(1, 401) drops the oldest and keeps
            // 400. At exactly 400 the sublist covers every entry.
            if(amountOfStoredPresenceEventLogs>=MAX_PRESENCE_EVENTS_LOGS) {
                appLogEvents = new ArrayList<>( appLogEvents.subList((amountOfStoredPresenceEventLogs - MAX_PRESENCE_EVENTS_LOGS), amountOfStoredPresenceEventLogs));
            }
        } catch(Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            String appLogEventsJsonStr = gson.toJson(appLogEvents);
            SharedPreferences.Editor edit = appPreferences.edit();
            edit.putString(PRESENCE_EVENTS_LOG, appLogEventsJsonStr);
            edit.commit();
        } catch(Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Stores each StandByAppEvent in the map from getAppEvents under its event type, so a later
     * event of the same type replaces the earlier one; this map is the app_events data sent with
     * the device info.
     */
    @Subscribe
    public void trackStandByAppEvents(StandByAppEvent standByAppEvent) {

        HashMap<String, HashMap<String, Object>> appEvents = getAppEvents();

        try {
            HashMap<String, Object> appEventItem = new HashMap<String, Object>();
            appEventItem.put("timestamp", standByAppEvent.getTimestamp());
            appEventItem.put("extra", standByAppEvent.getExtraData());

            appEvents.put(standByAppEvent.getEventType(), appEventItem);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String appEventsAsJson = "";
        try {
            // If serialization fails, the empty string is stored and the next getAppEvents falls
            // back to an empty map.
            appEventsAsJson = JOM.getInstance().writeValueAsString(appEvents);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(_ctx);
        SharedPreferences.Editor edit = appPreferences.edit();
        edit.putString(STANDBY_APP_EVENTS, appEventsAsJson);
        edit.commit();
    }

    /**
     * Reads the app events map from preferences; a missing or unparsable value yields the empty
     * map created first.
     */
    public HashMap<String, HashMap<String, Object>> getAppEvents() {
        if(_ctx==null) {
            _ctx = this.getApplication();
        }
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(_ctx);
        String oldValuesAsJson = appPreferences.getString(STANDBY_APP_EVENTS, "");

        HashMap<String, HashMap<String, Object>> appEvents = new HashMap<String, HashMap<String, Object>>();
        try {
            appEvents = JOM.getInstance().readValue(oldValuesAsJson,
                    new TypeReference<HashMap<String, HashMap<String, Object>>>(){}
            );
        } catch(Exception e) {
            e.printStackTrace();
        }
        return appEvents;
    }

    /* Wifi-based presence */

    public final String SETTING_KEY__LAST_NOTIFY_ENABLE_WIFI   = "last_wifi_enable_notify";
    /**
     * Preference keys for throttling WiFi tips: the last enable-WiFi tip, the last connect tip and
     * the last start of the tip checks; logout removes the first two.
     */
    public final String SETTING_KEY__LAST_NOTIFY_CONNECT_WIFI  = "last_wifi_connect_notify";
    public final String SETTING_KEY__LAST_START_RUN_WIFI_CHECKS = "last_start_run_wifi_checks";

    // 40 minutes
    private long minimumScanInterval = 2400000;

    /**
     * Main-thread Handler for the periodic WiFi check; runWifiSSIDCheck removes and re-posts
     * wifiBaseScanRunnable, so at most one is pending.
     */
    private Handler wifiBaseScanHandler = new Handler();
    /**
     * Periodic run with warnings off. The next run is scheduled inside runWifiSSIDCheck, which
     * returns before scheduling when presence is disabled or no user is logged in, ending the
     * chain until another trigger.
     */
    private Runnable wifiBaseScanRunnable = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "WifiBase - Running the Wifi base scan from the wifi base scan handler runnable");

            runWifiSSIDCheck(false);
        }
    };

    /**
     * Posts the next presence repeat. Developer devices read the interval in seconds from a
     * preference, default 3300, giving 3300000 ms; others keep the field value of 2700000 ms (45
     * minutes). A developer value stays in the field for later runs.
     */
    private void requestNextIntervalBasedPresenceUpdateRepeater() {

        if(getIfDeviceIsDeveloper()) {
            minimumPresenceRepeatInterval = Long.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.setting_presence_presence_repeat_time_interval_key),"3300")) * 1000;
        }
        Log.w(TAG, "Presence update repeater - Requesting a new update in "+minimumPresenceRepeatInterval+" ms");
        intervalBasedPresenceRepeatHandler.postDelayed(intervalBasedPresenceRepeatRunnable, minimumPresenceRepeatInterval);
    }

    /**
     * Posts the next WiFi check minimumScanInterval ms (2400000, 40 minutes) later.
     */
    private void requestNextWifiBaseCheck() {
        Log.w(TAG, "WifiBase - Requesting a new Wifi base scan update in "+minimumScanInterval+" ms");
        wifiBaseScanHandler.postDelayed(wifiBaseScanRunnable, minimumScanInterval);
    }

    /**
     * Adds a run 2 seconds from now without removing the pending one; that run removes every
     * pending post and schedules the next full interval from then.
     */
    @Subscribe
    public void requestImmediatePresenceUpdateRepeater(RequestInstantPresenceRepeatEvent requestInstantPresenceRepeatEvent) {
        BusProvider.getBus().post(new PresenceAppLogEvent().setText("RequestInstantPresenceRepeatEvent"));
        long tempMinimumPresenceRepeatInterval = 2000; // 2 seconds
        Log.w(TAG, "Presence update repeater - Requesting a new update in 2 seconds");
        intervalBasedPresenceRepeatHandler.postDelayed(intervalBasedPresenceRepeatRunnable, tempMinimumPresenceRepeatInterval);
    }

    /**
     * Logs and posts the first delayed repeat, so the first repeat comes one interval after login,
     * not immediately.
     */
    private void startIntervalBasedPresenceUpdateRepeater() {
        Log.w(TAG, "startIntervalBasedPresenceUpdateRepeater");

        BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceLocationType("major").setPresenceType("repeat").setText("Starting IntervalBasedPresenceUpdateRepeater"));

        requestNextIntervalBasedPresenceUpdateRepeater();
    }

    /**
     * Removes every pending repeat post; a repeat already running on its own thread still
     * finishes.
     */
    private void stopIntervalBasedPresenceUpdateRepeater() {
        if(intervalBasedPresenceRepeatHandler!=null && intervalBasedPresenceRepeatRunnable!=null) {
            intervalBasedPresenceRepeatHandler.removeCallbacks(intervalBasedPresenceRepeatRunnable);
            BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceLocationType("major").setPresenceType("repeat").setText("Stopping IntervalBasedPresenceUpdateRepeater"));
        }
    }

    /**
     * Default repeat interval: 2700000 ms, 45 minutes.
     */
    private long minimumPresenceRepeatInterval = 2700000;
    private Handler intervalBasedPresenceRepeatHandler = new Handler();
    /**
     * Repeats the last known presence to the server. It reschedules itself first, so early returns
     * below do not end the cycle, then works on a new thread: skip if a geofence transition came
     * in the last 10 s, retry a stored failed geo update, then resend the stored presence in AUTO
     * or MANUAL mode.
     */
    private Runnable intervalBasedPresenceRepeatRunnable = new Runnable() {
        @Override
        public void run() {

            Log.w(TAG, "intervalBasedPresenceRepeatRunnable - Request a next run already");
            // Removes duplicates, such as an extra post from
            // requestImmediatePresenceUpdateRepeater, before posting the next one.
            intervalBasedPresenceRepeatHandler.removeCallbacks(intervalBasedPresenceRepeatRunnable);
            requestNextIntervalBasedPresenceUpdateRepeater();

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);

            // Run the check inside another thread, to make sure a new one can be made while the old one is still being replaced (e.g. in a 15 second following interval).
            new Thread() {
                @Override
                public void run() {

                Log.w(TAG, "intervalBasedPresenceRepeatHandler - Repeating the last known presence");

                // First check if there was a recent incoming geofence transition; skip this repeat to prevent sync issues
                long millisecondsSinceEpoch = System.currentTimeMillis();

                long timestampOfLastGeofencePresenceSend = prefs.getLong("last_incoming_geofence_transition_time", 0);
                // Example: transition at t; a repeat at t+8 s sees t > t-2 s and skips; at t+12 s
                // it proceeds.
                if(timestampOfLastGeofencePresenceSend>0 && timestampOfLastGeofencePresenceSend > (millisecondsSinceEpoch-10000)) {
                    BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceType("repeat").setPresenceLocation(null).setText("Presence repeat cancelled [in Android Runnable] this time due to recent incoming geofence transition (prevent sync issues)"));
                    return;
                }

                // Second check if there was something odd with geofence, possibly making interval based presence die, so the user still believes he is there, but he actually left the area according to the geofence/backend...
                // [THE CHECK THAT FAILED GEOFENCE UPDATE IS STORED IN SHARED PREFERENCES AND CHECKED.
                PresenceAppLogEvent failedGeofenceUpdateEvent = null;
                try {

                    // Written by updatePresenceRunnable when a geo update fails, and removed there
                    // when a later update goes through.
                    String failedGeofenceUpdateEventStr = prefs.getString("failed_geo_presence_update", "");
                    if (failedGeofenceUpdateEventStr!=null && !failedGeofenceUpdateEventStr.equals("")) {
                        Log.w(TAG, "failedGeofenceUpdateEventStr: "+failedGeofenceUpdateEventStr);
                        try {
                            failedGeofenceUpdateEvent = JOM.getInstance().readValue(failedGeofenceUpdateEventStr,
                                    new TypeReference<PresenceAppLogEvent>() {
                                    }
                            );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (failedGeofenceUpdateEvent != null) {
                        if(failedGeofenceUpdateEvent.getPresenceType().equals("geo")) {
                            Log.w(TAG, "Retrying failed geofence event: "+failedGeofenceUpdateEvent.getPresencePresence()+" / "+failedGeofenceUpdateEvent.getPresenceLocation());

                            // First remove the failed geofence update, prevent from updating twice
                            SharedPreferences.Editor editor = prefs.edit();
                            // Removed before the retry is posted, so this stored failure is not
                            // retried twice; if the retry fails again, updatePresenceRunnable
                            // stores it anew.
                            editor.remove("failed_geo_presence_update");
                            editor.commit();

                            BusProvider.getBus().post(new AppLogEvent()
                                    .setCategory("Presence")
                                    .setText("Retry presence update - The presence repeat mechanism was triggered but we still have a failed automatic geo presence update stored: Retry to send earlier failed update to backend right now.")
                            );

                            // Then execute the update again
                            BusProvider.getBus().post(new SetUserPresenceEvent()
                                    .setTransitionType(SetUserPresenceEvent.TYPE.GEO)
                                    .setPresence(failedGeofenceUpdateEvent.getPresencePresence())
                                    .setLocationName(failedGeofenceUpdateEvent.getPresenceLocation())
                                    .setLocationId(failedGeofenceUpdateEvent.getPresenceLocationId())
                                    .setDoWarnAboutFailedUpdate(true)
                            );

                            BusProvider.getBus().post(new AppLogEvent()
                                    .setCategory("Presence")
                                    .setText("Retry presence update - Waiting for 5 seconds before we repeat the 'last known presence'; First let the app work on repeating the last failed geo update (give it time to finish)")
                            );

                            // Wait 5 seconds to make sure we appear as the most recent update in the backend. User interface will reflect the most recent update, for example: "You are present at Achterhoek"
                            Thread.sleep(5000);
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();

                    BusProvider.getBus().post(new AppLogEvent()
                            .setCategory("Presence")
                            .setText("Retry presence update failed - The presence repeat mechanism was triggered but we still have a failed automatic geo presence update stored: But the process of retry-ing failed. (user presence state might go out of sync!)")
                    );
                }

                // Interact with the state to get the last persisted (so last known / last set) presence mode (AUTO/MANUAL), presence state (TRUE/FALSE) and presence location (e.g. "Achterhoek")
                // Local presence mode
                Settings.PRESENCE_STATES defaultPresentState = Settings.PRESENCE_STATES.PRESENT;
                // Missing preferences default to AUTO mode and PRESENT state.
                Settings.PRESENCE_STATES defaultNotPresentState = Settings.PRESENCE_STATES.NOT_PRESENT;
                Settings.PRESENCE_MODES defaultPresenceMode = Settings.PRESENCE_MODES.AUTO;

                String localPresenceMode = prefs.getString("presence_local_mode", defaultPresenceMode.toString());
                // Local presence state
                String localPresenceState = prefs.getString("presence_local_state", defaultPresentState.toString());

                // Nothing is resent until some location has been stored; without the key the check
                // ends with a log.
                if(prefs.contains("presence_local_location")) {
                    // Local presence location
                    String localPresenceLocation = prefs.getString("presence_local_location", "#ERROR:NO-LOCATION-KNOWN#");
                    String localPresenceLocationId = prefs.getString("presence_local_location_id", "");

                    if (localPresenceMode.equals(defaultPresenceMode.toString())) {
                        // Auto [presense mode]
                        Boolean state = null;

                        PresenceAutoLocationSetRunnable.Request request = null;
                        // AUTO and PRESENT needs a location name; an empty one means no update at
                        // all.
                        if (localPresenceState.equalsIgnoreCase(defaultPresentState.toString())) {
                            state = true;

                            if (localPresenceLocation == null || localPresenceLocation.equals("")) {
                                // Problem; Tried to send last known location (name) over the to backend, but because its unknown or empty do not do anything at all
                                BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceType("repeat").setPresenceLocation(null).setText("Not repeating the presence since the local state doesn't know the (last) location name (any more). Not going to set someone present without knowing the major locationname"));
                                return;
                            } else {
                                BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceLocation(localPresenceLocation).setPresenceLocationId(localPresenceLocationId).setText("Set present at " + localPresenceLocation+" because it is the last known location [ID="+localPresenceLocationId+"]"));
                            }
                            // The present request carries the stored location name and id.
                            request = new PresenceAutoLocationSetRunnable.Request()
                                    .setState(state)
                                    .setLocationName(localPresenceLocation)
                                    .setLocationId(localPresenceLocationId);
                        } else if (localPresenceState.equalsIgnoreCase(defaultNotPresentState.toString())) {
                            state = false;
                            if (localPresenceLocation != null && localPresenceLocation.equals("")) {
                                // An empty location name would make the backend switch the user to manual mode; send null instead so the user stays in AUTO mode
                                BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceType("UNKNOWN").setPresenceLocation(null).setText("[FIX] Last known user location [loc=" + localPresenceLocation + "] is empty/not set, making sure the users stays in AUTO mode (instead of an empty location name causing it to go into manual)!"));
                                localPresenceLocation = null;
                            }
                            // The not-present request has the location name, or null, but no id.
                            request = new PresenceAutoLocationSetRunnable.Request()
                                    .setState(state)
                                    .setLocationName(localPresenceLocation);
                        } else {
                            BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceType("UNKNOWN").setPresenceLocation(null).setText("The presence state is unknown, stopped this interval based check (app crashed? Not present, but also not absent? What did you do..?)"));
                            // Problem; Tried to send last known state (name) over the to backend, but because its unknown or empty do not do anything at all
                            return;
                        }

                        if (request != null) {
                            PresenceAutoLocationSetRunnable.Response response = new PresenceAutoLocationSetRunnable.Response();
                            // Marks the request as a repeat for the runnable.
                            request.setRepeating(true);
                            new PresenceAutoLocationSetRunnable(getMobileAgent(), request, response, self).run();
                            boolean result = response.getResult();
                            // Leads to updateForegroundNotification, which rebuilds the session
                            // notification.
                            BusProvider.getBus().post(new UpdateSessionNotificationEvent());
                            if (!result) {
                                BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceType("repeat").setPresencePresence(state).setPresenceLocation(null).setText("Failed to send last known auto presence state to backend again (interval based)"));
                            }
                        }
                    } else if (localPresenceMode.equals(Settings.PRESENCE_MODES.MANUAL.toString())) {
                        // Manual [presense mode]
                        Boolean state = null;
                        PresenceManualLocationSetRunnable.Request request = null;
                        if (localPresenceState.equalsIgnoreCase(defaultPresentState.toString())) {
                            if(1==1) return;
                            state = true;
                            request = new PresenceManualLocationSetRunnable.Request()
                                    .setState(state)
                                    .setLocation(localPresenceLocation);
                        } else if (localPresenceState.equalsIgnoreCase(defaultNotPresentState.toString())) {
                            // MANUAL not-present resends the stored location with state false
                            // through the manual runnable.
                            state = false;
                            request = new PresenceManualLocationSetRunnable.Request()
                                    .setState(state)
                                    .setLocation(localPresenceLocation);
                        } else {
                            BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceType("UNKNOWN").setPresenceLocation(null).setText("The presence state is unknown, stopped this interval based check (app crashed? Not present, but also not absent? What did you do..?)"));
                            return;
                        }

                        if (request != null) {
                            PresenceManualLocationSetRunnable.Response response = new PresenceManualLocationSetRunnable.Response();
                            new PresenceManualLocationSetRunnable(getMobileAgent(), request, response, self).run();
                            boolean result = response.getResult();
                            BusProvider.getBus().post(new UpdateSessionNotificationEvent());
                            if (!result) {
                                BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("manual").setPresenceType("repeat").setPresencePresence(state).setPresenceLocation(null).setText("Failed to send last known manual presence state to backend again (interval based)"));
                            }
                        }
                    }
                } else {
                    BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceType("repeat").setPresenceLocation(null).setText("The app doesn't know any 'last known location name' (yet), so currently stopped this interval based check. Will try again later."));
                }
            }
        }.start();
        }
    };

    /**
     * Static gate: true from the moment a fix is requested until the first location callback, so
     * requests in between are dropped. Example: request A with a 5000 ms delay; request B 2 s
     * later is ignored.
     */
    private static boolean newGpsRequestIsPending = false;

    @Subscribe
    public void getNewGpsLocation(RequestGPSLocationUpdateEvent rglue) {

        final int delay = rglue.getDelay();

        Log.w(TAG, "New GPS location fix requested with reason ["+rglue.getOrigin()+"] in "+delay+"ms from now.");

        BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceType("geo").setText("Requested a new GPS location fix with reason ["+rglue.getOrigin()+"] in "+delay+"ms from now."));

        if(newGpsRequestIsPending) {
            Log.w(TAG, "New GPS location fix request attempt aborted: New GPS location fix already pending. Ignoring this request ["+rglue.getOrigin()+"]");
            BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceType("geo").setText("New GPS location fix request attempt aborted: New GPS location fix already pending. Ignoring this request ["+rglue.getOrigin()+"]"));
            return;
        }
        newGpsRequestIsPending = true;

        // Main-looper Handler, so the event can arrive on any thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Up to two updates, 40 s apart or as soon as 5 s apart, batched for at most 30 s,
                // at high accuracy; the client stops by itself after the second update.
                LocationRequest mLocationRequest = LocationRequest.create();
                mLocationRequest.setInterval(40000); // 40 seconds in between
                mLocationRequest.setFastestInterval(5000); // Updates can be accepted within 5 seconds
                mLocationRequest.setMaxWaitTime(30000); // 30 seconds
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setNumUpdates(2); // Try 2 times in total

                FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
                // The callback runs on the main looper.
                fusedLocationClient.requestLocationUpdates(mLocationRequest, new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        super.onLocationResult(locationResult);

                        // Cleared on any callback, so a null result also reopens the gate while
                        // the client may still deliver the second update.
                        newGpsRequestIsPending = false;

                        // Get the location
                        if (locationResult != null && locationResult.getLastLocation() != null) {
                            // A usable fix removes the callback, so no second update follows; in
                            // this method the fix is only logged.
                            fusedLocationClient.removeLocationUpdates(this);

                            Location location = locationResult.getLastLocation();
                            Log.w(TAG, "["+rglue.getOrigin()+"]: Received a new location fix in getNewGpsLocation: "+location.getProvider().toString()+" geolocation: " + location.getLatitude() + "," + location.getLongitude()+"; accuracy="+location.getAccuracy()+"; speed="+location.getSpeed()+"; bearing="+location.getBearing());

                            BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceType("geo").setText("["+rglue.getOrigin()+"]: Received a new location fix in getNewGpsLocation: "+location.getProvider().toString()+" geolocation: " + location.getLatitude() + "," + location.getLongitude()+"; accuracy="+location.getAccuracy()+"; speed="+location.getSpeed()+"; bearing="+location.getBearing()));
                        } else {
                            // Failed

                            Log.w(TAG, "Failed ["+rglue.getOrigin()+"]: Received a new location fix in getNewGpsLocation, but its NULL (will try 2 times in total)");

                            BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceType("geo").setText("Failed ["+rglue.getOrigin()+"]: Received a new location fix in getNewGpsLocation, but its NULL (will try 2 times in total)"));
                        }
                    }

                }, Looper.getMainLooper());
            }
        }, delay);

    }

    @Subscribe
    public void runWifiSSIDCheckOnRequest(RequestSSIDPresenceCheckEvent requestSSIDPresenceCheckEvent) {
        Log.w(TAG, "Incoming RequestSSIDPresenceCheckEvent, running Wifi SSID presence check");
        runWifiSSIDCheck(true);
    }

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Delay in ms that setUserPresence applies to an SSID update following an earlier one.
     */
    private static final int UPDATE_PRESENCE_INTERVAL = 10000; // 10 seconds

    /**
     * BSSID seen by the last WiFi check; runWifiSSIDCheck sends a minor-location update when it
     * changes and resets it to null when presence turns false.
     */
    private String currentBssid = null;

    public void setCurrentBssid(String bssid) {
        currentBssid = bssid;
    }

    /**
     * WiFi presence check. It re-arms the 40-minute timer, reads the connected SSID and BSSID,
     * counts matches against the agent's monitored SSIDs and handles BSSID minor mode. For WiFi or
     * unset major mode outside MANUAL it sets the user present for one match, resolves several
     * matches through BSSIDs or a location picker, and otherwise sets not present; then it may
     * start the tip thread.
     */
    private void runWifiSSIDCheck(boolean warnAboutFailedUpdate) {

        boolean feature_enable_presence = ((StandByApplication) this.getApplication()).getAppSettings().getBoolSetting(
                "feature_presence"
        );

        // Presence disabled in app settings: returns before re-arming the timer.
        if(!feature_enable_presence) {
            Log.w(TAG, "Not running the WiFi SSID check due to the app settings");
            return;
        }

        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Get the mode and check if Wifi-based only presence is enabled
        Settings.PRESENCE_MODES defaultPresenceMode = Settings.PRESENCE_MODES.AUTO;
        // Mode values come from preferences and are normalized below: a missing mode becomes AUTO,
        // a missing major or minor mode an empty string.
        String currentMode = appPreferences.getString("presence_local_mode",defaultPresenceMode.toString());
        String majorMode = appPreferences.getString(getResources().getString(R.string.setting_presence_detection_major_key),"");
        String minorMode = appPreferences.getString(getResources().getString(R.string.setting_presence_detection_minor_key),"");

        if (currentMode==null || currentMode=="") {
            Log.w(TAG, "WifiBase - Fixed currentMode: Set from null to default value ("+defaultPresenceMode.toString()+")");
            currentMode = defaultPresenceMode.toString();
        }
        if (majorMode==null) {
            Log.w(TAG, "WifiBase - Fixed majorMode: Set from null to default value (empty string)");
            majorMode="";
        }
        if (minorMode==null) {
            Log.w(TAG, "WifiBase - Fixed minorMode: Set from null to default value (empty string)");
            minorMode="";
        }
        Log.w(TAG, "[runWifiSSIDCheck] Presence mode: "+currentMode);
        Log.w(TAG, "[runWifiSSIDCheck] Major mode: "+majorMode);
        Log.w(TAG, "[runWifiSSIDCheck] Minor mode: "+minorMode);

        // No logged-in user: returns before re-arming, so the periodic chain pauses until login, a
        // network change or a check request calls this again.
        if(getMobileAgent()==null || getMobileAgent().getUsername()==null || getMobileAgent().getUsername().equals("")) {
            Log.w(TAG, "WifiBase - Not running the check since no user is currently logged in");
            return;
        }

        Log.w(TAG, "WifiBase - "+getMobileAgent());
        Log.w(TAG, "WifiBase - "+getMobileAgent().getUsername());
        Log.w(TAG, "WifiBase - "+_agentName);
        Log.w(TAG, "WifiBase - runWifiSSIDCheck");
        // Each call, periodic or triggered, pushes the next periodic check to 40 minutes later.
        // Example: a periodic run at 10:00 schedules 10:40; a network change at 10:15 moves it to
        // 10:55.
        wifiBaseScanHandler.removeCallbacks(wifiBaseScanRunnable);
        Log.w(TAG, "WifiBase - Cancelled the wifiBaseScanHandler runnable");
        requestNextWifiBaseCheck();
        Log.w(TAG, "WifiBase - Started a new wifiBaseScanHandler runnable");

        ConnectivityManager connManager = null;
        try {
            connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch(Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        NetworkInfo mWifi = null;
        if(connManager!=null) {
            try {
                // NetworkInfo for the WiFi transport, used for its connected state and type.
                mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            } catch(Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // The tips channel exists before any tip below is posted or canceled.
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // After version 8 a notification must have a channel (so warn about app tips)
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
        }

        if(mWifi!=null) {

            Log.w(TAG, "WifiBase - Found NetworkInfo");
            if (mWifi.getType() == ConnectivityManager.TYPE_WIFI) {

                Log.w(TAG, "WifiBase - Found NetworkInfo of type WiFi");
                if (mWifi.isConnected()) {
                    Log.w(TAG, "WifiBase - WiFi is connected");

                    // Meta information
                    WifiManager wManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    Log.w(GeofenceData.TAG, "WifiBase - Hide WiFi tip 1 [WiFi enabled] IF it was shown (otherwise this won't do anything and can be ignored)");
                    if (notificationManager != null) {
                        // Cancels the enable-WiFi tip, which the tip thread posts under this id
                        // when WiFi is off, since WiFi is now connected.
                        notificationManager.cancel(311171601);
                    }

                    WifiInfo wInfo = wManager.getConnectionInfo();
                    if (wInfo != null && !TextUtils.isEmpty(wInfo.getSSID())) {

                        // getSSID returns the name in double quotes; the quotes are stripped
                        // further down.
                        String ssid = wInfo.getSSID();
                        String bssid = wInfo.getBSSID();

                        // On some Android 8 / 8.1 versions the SSID is always "unknown ssid".
                        if (
                                ssid == null
                                || ssid.equals("<unknown ssid>")
                        ) {
                            // On Android 8.0 and 8.1 the active network's extra info is taken as
                            // the SSID instead, or an empty string when it has none.
                            Log.d(TAG, "ssid: "+ssid);
                            FirebaseCrashlytics.getInstance().log("ssid: "+ssid);
                            // Let's just grab the SSID directly via connectivityManager anyway as an extra/last resort
                            if(android.os.Build.VERSION.SDK_INT==android.os.Build.VERSION_CODES.O ||android.os.Build.VERSION.SDK_INT==android.os.Build.VERSION_CODES.O_MR1) {
                                Log.d(TAG, "runWifiSSIDCheck: Is Android 8 or 8.1");
                                FirebaseCrashlytics.getInstance().log("runWifiSSIDCheck: Is Android 8 or 8.1");
                                NetworkInfo activeNetwork = null;
                                if(connManager!= null) {
                                    activeNetwork = connManager.getActiveNetworkInfo();
                                }
                                if (activeNetwork != null && activeNetwork.isConnected()) {
                                    String returnValue = activeNetwork.getExtraInfo();
                                    if(returnValue==null) {
                                        returnValue = "";
                                    }
                                    ssid = returnValue;
                                }
                            }
                        }

                        // The BSSID becomes empty instead of null, so the comparisons below need
                        // no null checks.
                        if(bssid==null) {
                            bssid = "";
                        }

                        Log.w(TAG, "WifiBase - Found connection info and the SSID: " + ssid + " (BSSID: "+bssid+"). Let's check if it's a monitored one.");

                        ArrayList<String> ssids = new ArrayList<>(); // Generic type(s)?
                        try {
                            // Monitored SSIDs from agent state; null becomes an empty list, while
                            // a read error stops the check without changing presence.
                            ssids = getMobileAgent().getState().get("ssids", new TypeUtil<ArrayList<String>>() {
                            });
                            if (ssids == null) ssids = new ArrayList<>();
                            Log.w(GeofenceData.TAG, "WifiBase - Check for SSIDs: " + ssids.toString());
                        } catch (Exception e) {
                            Log.w(TAG, "WifiBase - No Wifi base SSIDs to check for; stopping Wifi scan for now. (dont even change user presence)");
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);

                            return;
                        }

                        // Scan for saved location SSIDS
                        String rawSsid = ssid;
                        // Normalized for matching: quotes removed, lower case; rawSsid keeps the
                        // original for logs. Example: a quoted Office becomes office.
                        ssid = ssid.replace("\"", "");
                        ssid = ssid.toLowerCase();

                        // Counts entries equal to the SSID ignoring case; several locations
                        // listing the same SSID give a count above one.
                        int matchesFound = 0;

                        // Beware: Different backend settings get merged together. "ssids" and "location_ssids" -> "ssids".
                        for(String wifiNetwork: ssids) {
                            if(ssid.equalsIgnoreCase(wifiNetwork)) {
                                Log.w(TAG, "WifiBase - SSID match with a location");
                                matchesFound++;
                            }
                        }
                        Log.w(GeofenceData.TAG, "WifiBase - SSID matches location count: " + matchesFound);

                        // Connected to a known network, so the connect tip is canceled.
                        if(matchesFound>0) {
                            Log.w(GeofenceData.TAG, "WifiBase - Hide WiFi tip 2 [already connected to a known SSID network] IF it was shown (otherwise this won't do anything and can be ignored)");
                            notificationManager.cancel(311171602);
                        }

                        // To keep code duplication to an all time low, execute the BSSID logic here, too. IF ANY WIFI WAS FOUND
                        if (minorMode.equalsIgnoreCase("bssid")) {

                            // BSSID minor mode replaces beacons, so the beacon service is stopped.
                            Intent oldService = new Intent(this, beaconService);
                            stopService(oldService);
                            Log.d(TAG, "stop service: DoBeaconService");

                            if(matchesFound>0) {
                                Log.w(TAG, "WifiBase - BSSID detection has at least 1 SSID match ");

                                // Both branches send the current BSSID only when it differs from
                                // currentBssid and differ only in their log text. Example:
                                // previous aa:01, now aa:02 sends aa:02; a repeat with aa:02 sends
                                // nothing.
                                if(currentBssid==null || !bssid.equals(currentBssid)) {

                                    Log.w(TAG, "WifiBase - BSSID is null OR changed while there is a match, send BSSID update event with current BSSID");
                                    BusProvider.getBus().post(new PresenceMinorLocationUpdateEvent().setBssid(bssid));

                                    BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("minor").setPresenceMode("auto").setPresenceType("bssid").setPresencePresence(null).setPresenceLocation(null).setText("BSSID is null OR a change has been detected: "+bssid+" [Previous: "+currentBssid+"]"));
                                }

                            }
                            else {
                                // if BSSID is null or if BSSID has changed, send an update
                                Log.w(TAG, "WifiBase - BSSID no matches");

                                if(currentBssid==null || !bssid.equals(currentBssid)) {
                                    Log.w(TAG, "WifiBase - BSSID was null OR changed, send BSSID update event with BSSID=null");
                                    BusProvider.getBus().post(new PresenceMinorLocationUpdateEvent().setBssid(bssid));

                                    BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("minor").setPresenceMode("auto").setPresenceType("bssid").setPresencePresence(null).setPresenceLocation(null).setText("BSSID was null OR a change was detected from null (no BSSID) to: "+bssid+" [Previous: "+currentBssid+"]"));

                                }
                            }
                        }
                        // Remembered in every minor mode.
                        currentBssid = bssid;

                        // MANUAL mode or a major mode other than wifi leaves presence to the other
                        // mechanism; the BSSID minor update above still happened.
                        if(currentMode.equals(Settings.PRESENCE_MODES.MANUAL.toString()) || (!majorMode.equalsIgnoreCase("") && !majorMode.equalsIgnoreCase("wifi"))) {
                            Log.w(TAG, "[1] Not further processing the WiFi SSID check due to active geofence based presence service");
                            return;
                        }

                        // One match: present through the SSID path with the normalized name.
                        if (matchesFound == 1) {

                            // User is present @ specific location
                            Log.w(TAG, "WifiBase - Only 1 SSID match. Going to set user presence to true");

                            setUserPresence(true, ssid, warnAboutFailedUpdate);
                            BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceType("ssid").setPresencePresence(true).setPresenceLocation(null).setText("SSID gedetecteerd (" + ssid + ")."));
                            EasyTracker.getTracker(getApplicationContext()).sendEvent("WiFiPresence", "IN", null, null);
                            return;
                        } else
                        if (matchesFound > 1) {

                            // Manoeuvre around by checking if we know this BSSID from an earlier session.
                            String newMajorLocationName = getNetworkSessionLocation(); // the supposed location. WARNING: USED BY ALL AND NOT THREAD SAFE!

                            // A location chosen for this network session teaches the map that this
                            // BSSID, and visible BSSIDs of the same SSID, belong to it (only with
                            // roaming on), so the lookup just below then finds it.
                            if (newMajorLocationName != null) {

                                Log.w(TAG, "WifiBase - Adding BSSID " + bssid + " to location: " + newMajorLocationName);
                                addBssidtoLocationName(bssid, newMajorLocationName, true);
                            }

                            // Known BSSID: present at its location, and the session location is
                            // set to it.
                            String locationName = getLocationNameForBssid(bssid);
                            if (locationName != null) {

                                // Fine, you are still present
                                Log.w(TAG, "WifiBase - User present at already known BSSID " + bssid + " location: " + locationName);

                                // SSID type with a location name and no SSID, so
                                // updatePresenceRunnable takes its location-name path.
                                setUserPresence(SetUserPresenceEvent.TYPE.SSID, true, null, locationName, null, true, false);
                                BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceType("ssid").setPresencePresence(true).setPresenceLocation(locationName).setText("Multiple locations with same SSID [" + rawSsid + "], but BSSID [" + bssid + "] is known, so location is: " + locationName + "."));

                                // The event has no BSSID, so only the preference is written.
                                setNetworkSessionLocation(new NetworkSessionLocationSetEvent().setLocationName(locationName));
                                return;
                            }

                            // Send update to user interface, except if the option to prompt for a location is disabled

                            ArrayList<LocationIdentifier> locationIdentifiersWithActiveSsid = new ArrayList<>();
                            // Unknown BSSID: the location identifiers that list this exact
                            // normalized SSID become the choices offered to the user. contains is
                            // case-sensitive, so the lists must hold the lowercase, unquoted name
                            // to match.
                            ArrayList<LocationIdentifier> locationIdentifiers = new ArrayList<>();
                            try {
                                locationIdentifiers = getMobileAgent().getState().get("location_identifiers", new TypeUtil<ArrayList<LocationIdentifier>>() {
                                });

                                Log.w(TAG, "WifiBase - All location identifiers: " + locationIdentifiers.toString());

                            } catch (Exception e) {
                                Log.w(TAG, "WifiBase - No location identifiers found (almost impossible, because then we also cant have ssids...)");
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                                return;
                            }

                            /// Filter out all location identifiers that actually use the CURRENT (matched) SSID/WiFi name
                            for (LocationIdentifier locationIdentifier : locationIdentifiers) {

                                List<String> ssidsList = locationIdentifier.getSsids();

                                if (ssidsList.contains(ssid)) {
                                    locationIdentifiersWithActiveSsid.add(locationIdentifier);
                                }
                            }

                            // Check local state for mode. Only ask the user to pick a location when in "auto" mode.
                            // ["Wifi mode active: User selected WiFi mode. Please select your location: (Achterhoek, Amsterdam)"]
                            Settings.PRESENCE_MODES defaultAutoMode = Settings.PRESENCE_MODES.AUTO;
                            // The mode is read again before deciding whether to ask the user.
                            currentMode = appPreferences.getString("presence_local_mode", defaultAutoMode.toString());

                            if (currentMode.equals(defaultAutoMode.toString())) {
                                // Shows a notification to select the location; the selection then sets the presence with the selected location name
                                Intent intent = new Intent(this, PresenceLocationActivity.class);
                                String locationIdentifiersString = "";
                                try {
                                    locationIdentifiersString = JOM.getInstance().writeValueAsString(locationIdentifiersWithActiveSsid);
                                    intent.putExtra("locationIdentifiers", locationIdentifiersString);
                                    intent.putExtra("bssid", bssid);
                                } catch(Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // Request code 1 with FLAG_UPDATE_CURRENT, so each new picker
                                // notification updates the extras of the same PendingIntent.
                                final PendingIntent selectLocationPendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
                                String notificationText = getResources().getString(R.string.notification_location_detected_multiple_ssids_found_select_correct_location);
                                Notification myNotification = new NotificationCompat.Builder(this, "standby_tips")
                                        .setContentTitle(getResources().getString(R.string.app_name))
                                        .setContentText(notificationText)
                                        .setStyle(new NotificationCompat.BigTextStyle()
                                                .bigText(notificationText))
                                        .setSmallIcon(R.drawable.ic_wifi)
                                        .setContentIntent(selectLocationPendingIntent)
                                        .setOnlyAlertOnce(true)
                                        .build();

                                myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                                // Default notification settings
                                myNotification.defaults |= Notification.DEFAULT_ALL;
                                // Fixed id, so a new picker notification replaces the previous
                                // one.
                                notificationManager.notify(723531, myNotification);
                                EasyTracker.getTracker(getApplicationContext()).sendEvent("Presence", "SelectorNotification", "Shown", null);

                                Log.w(TAG, "BSSID: " + bssid);
                                // Inform / log to the user
                                BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceType("ssid").setPresenceLocation("Multi").setText("Multiple locations known with same current SSID [" + rawSsid + "], asking the user which one is the correct one [for current bssid: " + bssid + "]: " + locationIdentifiersString));
                                // Returns without a not-present update; the user's choice decides.
                                return;
                            } else {
                                // Outside AUTO the check falls through to the end, where MANUAL
                                // mode returns without changes.
                                Log.w(TAG, "WifiBase - Do not request the user to select the exact location because the user is not in AUTO mode.");
                            }

                        } // !checking for matches and trying to manoeuvre around by storing && comparing BSSIDs

                        // Reached with no match, or with several matches that were not resolved.
                        Log.w(TAG, "WifiBase - The WiFi SSID does not match any of the monitored SSIDs.");
                    } else {
                        Log.w(TAG, "WifiBase - Not found any connection info or  SSID");
                    }
                } else {
                    Log.w(TAG, "WifiBase - Not connected (yet) to the WiFi network");
                }
            } else {
                Log.w(TAG, "WifiBase - NetworkType is not WiFi although we specifically requested WiFi only");
            }
        } else {
            Log.w(TAG, "WifiBase - NetworkInfo is null");
        }

        // If manual mode is enabled or another major mode is active, the presence remains unchanged.
        if(currentMode.equals(Settings.PRESENCE_MODES.MANUAL.toString()) || (!majorMode.equalsIgnoreCase("") && !majorMode.equalsIgnoreCase("wifi"))) {
            Log.w(TAG, "[2] Not further processing the WiFi SSID check due to active geofence based presence service");
            return;
        } else {
            // Reached outside MANUAL with WiFi or unset major mode whenever no present update was
            // made: no WiFi info, WiFi not connected, no SSID, or no usable match.
            Log.w(TAG, "WifiBase - Wifi criteria did not match, set users presence to false");
            // Reset so the next connection always sends a BSSID update.
            currentBssid = null;
            // Sets _ssid to an empty, non-null string, so the next SSID update waits
            // UPDATE_PRESENCE_INTERVAL.
            setUserPresence(false, "", warnAboutFailedUpdate);
            EasyTracker.getTracker(getApplicationContext()).sendEvent("WiFiPresence", "OUT", null, null);
        }

        // CHECK IF WE NEED TO INFORM THE USER OF FUTURERE WiFi (detection) RELATED STUFF
        final long currentTimestamp = System.currentTimeMillis();
        // Tips run only when the tip setting is on, default true, at most once per minute, and
        // only in WiFi or unset major mode, since other modes returned above.
        boolean warnUserAfterOperation = appPreferences.getBoolean(getResources().getString(R.string.setting_presence_show_tip_notifications_key),true);

        if(warnUserAfterOperation) {

            long last_start_run_wifi_checks = appPreferences.getLong(SETTING_KEY__LAST_START_RUN_WIFI_CHECKS, 0);
            // Example: last start at t; at t+50 s the check is skipped; at t+61 s it passes and
            // the mark moves to now, even if no thread is started below.
            boolean allowedToRunNow = currentTimestamp>(last_start_run_wifi_checks+60000); // 1 minute
            if(allowedToRunNow) {
                SharedPreferences.Editor edit = appPreferences.edit();
                edit.putLong(SETTING_KEY__LAST_START_RUN_WIFI_CHECKS, System.currentTimeMillis());
                edit.commit();

                boolean majorModeIsWifi = false;
                if(majorMode.equalsIgnoreCase("wifi") || majorMode.equals("")) {
                    majorModeIsWifi = true;
                }

                long last_wifi_connect_notify = appPreferences.getLong(SETTING_KEY__LAST_NOTIFY_CONNECT_WIFI, 0);
                // 432000000 ms; the product fits in an int, so the constant arithmetic does not
                // overflow.
                final long connectWifiNotifyThreshold = (5*24*60*60*1000); // 5 days

                // It is allowed to do a new WiFi connect notification when 5*24*60*60*1000 milliseconds (5 days) have passed
                boolean wifiConnectCheckShouldRun = currentTimestamp>(last_wifi_connect_notify+connectWifiNotifyThreshold);

                // 86400000 ms between enable-WiFi tips.
                long last_wifi_enable_notify = appPreferences.getLong(SETTING_KEY__LAST_NOTIFY_ENABLE_WIFI, 0);
                final long enableWifiNotifyThreshold = (24*60*60*1000); // 1 day

                // It is allowed to do a new WiFi enable notification when 1*24*60*60*1000 milliseconds (1 day) have passed
                boolean wifiEnabledCheckShouldRun = currentTimestamp >(last_wifi_enable_notify+enableWifiNotifyThreshold);

                // Connect to wifi or enable wifi
                Log.w(TAG, "WifiBaseChecker: MajorMode="+majorModeIsWifi+", WifiConnectCheckShouldRun="+wifiConnectCheckShouldRun+", WifiEnabledCheckShouldRun="+wifiEnabledCheckShouldRun);

                // Extra lookups might block (e.g. waiting until a scan is complete), so they are done in a separate thread
                Thread wifiPresenceBaseChecker = new Thread(new Runnable() {

                    // Waits 20 s, then if WiFi is on and the connect tip is due, scans and waits
                    // for the results; if WiFi is off and the enable tip is due, posts the enable
                    // tip at once.
                    public void run() {
                        Log.w(TAG, "WifiBaseChecker - Started thread [and wait for 20000ms]");

                        try {
                            // Wait x milliseconds so the wifi is turned on, the wifi has scanned and things like those.
                            Thread.sleep(20000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        Log.w(TAG, "WifiBaseChecker - Running thread");

                        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                        boolean wifiEnabled = wifi.isWifiEnabled();
                        if(wifiEnabled) {
                            // Due-ness is read again after the sleep, so a tip posted in the
                            // meantime is respected.
                            if(currentTimestamp > (appPreferences.getLong(SETTING_KEY__LAST_NOTIFY_CONNECT_WIFI, 0)+connectWifiNotifyThreshold)) {
                                Log.w(TAG, "WifiBaseChecker - Start scanning for WiFi");

                                // Scan results arrive as a broadcast; the receiver below handles
                                // one result and unregisters itself.
                                wifi.startScan();

                                IntentFilter i = new IntentFilter();
                                i.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

                                // Register the Receiver that will get the scanned results received from Android
                                BroadcastReceiver myWifiReceiver = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        Log.w(TAG, "WifiBaseChecker - Got a WiFi scan result");

                                        // Looks for a monitored SSID in range with a strong signal
                                        // that is not the connected network; the first such match
                                        // ends both loops.
                                        boolean wifiNetworkInRangeKnown = false;

                                        // Find if at least 1 known and configured WiFi network is within range
                                        ArrayList<String> ssids = new ArrayList<>(); // Generic type(s)?
                                        try {
                                            ssids = getMobileAgent().getState().get("ssids", new TypeUtil<ArrayList<String>>() {
                                            });
                                            Log.w(GeofenceData.TAG, "WifiBaseChecker - Check for SSIDs: " + ssids.toString());
                                        } catch(Exception e) {
                                            Log.w(TAG, "WifiBaseChecker - No Wifi base SSIDs to check for; stopping now.");
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            unregisterReceiver(this);
                                            return;
                                        }

                                        // Get the WIFI connection name
                                        String connectedSsid = "";

                                        // The connected SSID is normalized as in runWifiSSIDCheck;
                                        // scan SSIDs carry no quotes.
                                        WifiInfo wifiInfo = wifi.getConnectionInfo();
                                        if (wifiInfo != null) {
                                            String ssid  = wifiInfo.getSSID();
                                            if(ssid!=null) {
                                                ssid = ssid.replace("\"", "");
                                                ssid = ssid.toLowerCase();
                                            }
                                            connectedSsid = ssid;

                                            Log.w(TAG, "WifiBaseChecker - Found current connected WiFi network: "+connectedSsid);
                                        }

                                        String lastDetectedKnownWifiNetwork = null;

                                        List<ScanResult> mScanResults = wifi.getScanResults();

                                        for (ScanResult mScanResult : mScanResults) {
                                            for(String ssid:ssids) {

                                                int level = mScanResult.level;
                                                int levels = 10;
                                                // calculateSignalLevel maps the RSSI onto 10
                                                // buckets, 0 to 9; results below bucket 6 are
                                                // skipped.
                                                int levelsScore = WifiManager.calculateSignalLevel(level, levels);
                                                if(levelsScore<6) continue; // Hardcoded at 60% or better rssi

                                                if(mScanResult.SSID.equalsIgnoreCase(ssid)) {
                                                    // Only check if the SSID is seen but currently doesn't have a connection yet
                                                    if(!mScanResult.SSID.equalsIgnoreCase(connectedSsid)) {
                                                        Log.w(TAG, "WifiBaseChecker - SSID Match (with no connection to it): " + ssid);
                                                        wifiNetworkInRangeKnown = true;
                                                        lastDetectedKnownWifiNetwork = ssid;
                                                        break;
                                                    }
                                                }
                                            }

                                            if(wifiNetworkInRangeKnown) {
                                                break;
                                            }
                                        }

                                        if(wifiNetworkInRangeKnown) {

                                            // After version 8 a notification must have a channel
                                            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                                notificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
                                            }

                                            // The notification body opens MainActivity and the
                                            // button opens the system WiFi settings; request codes
                                            // 5 and 6 keep the two PendingIntents apart.
                                            Intent goToWifiSettings =  new  Intent (android.provider.Settings.ACTION_WIFI_SETTINGS);
                                            Intent mainActivityIntent = new  Intent (self, MainActivity.class);

                                            PendingIntent returnIntent = PendingIntent.getActivity(self, 5, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
                                            PendingIntent wifiSettingsIntent =PendingIntent.getActivity(self, 6, goToWifiSettings, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

                                            Notification myNotification = new NotificationCompat.Builder(self, "standby_tips")
                                                    .setContentTitle(getResources().getString(R.string.standby_tip))
                                                    .setContentText(getResources().getString(R.string.standby_tip_connect_with_wifi_network, lastDetectedKnownWifiNetwork))
                                                    .setStyle(new NotificationCompat.BigTextStyle()
                                                            .bigText(getResources().getString(R.string.standby_tip_connect_with_wifi_network, lastDetectedKnownWifiNetwork)))
                                                    .setSmallIcon(R.drawable.ic_wifi)
                                                    .setContentIntent(returnIntent)
                                                    .setAutoCancel(true)
                                                    .addAction(R.drawable.ic_wifi, getResources().getString(R.string.wifi_settings), wifiSettingsIntent)
                                                    .build();

                                            myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                                            // Default notification settings
                                            myNotification.defaults |= Notification.DEFAULT_ALL;
                                            if (notificationManager != null) {
                                                // Same id that runWifiSSIDCheck cancels once the
                                                // device is on a known network.
                                                notificationManager.notify(311171602, myNotification);
                                            }

                                            // Records the tip time, which holds back the next
                                            // connect tip for 5 days.
                                            SharedPreferences.Editor edit2 = appPreferences.edit();
                                            edit2.putLong(SETTING_KEY__LAST_NOTIFY_CONNECT_WIFI, System.currentTimeMillis());
                                            edit2.commit();

                                        } else {
                                            Log.w(TAG, "WifiBaseChecker - No known SSID can been seen -OR- device is already connected to a known SSID.");
                                        }

                                        // Unregisters after one result; onReceive runs on the main
                                        // thread because the receiver was registered without a
                                        // handler.
                                        unregisterReceiver(this);
                                    }

                                };

                                // Registered from this worker thread; delivery still goes to the
                                // main thread.
                                registerReceiver(myWifiReceiver, i);
                            } else {
                                Log.w(TAG, "WifiBaseChecker - No need to run the 'connected  check");
                            }
                        } else {
                            // WiFi off and no enable tip in the last day: post it, with request
                            // codes 3 and 4 for its two PendingIntents.
                            if(currentTimestamp > (appPreferences.getLong(SETTING_KEY__LAST_NOTIFY_ENABLE_WIFI, 0)+enableWifiNotifyThreshold)) {
                                Log.w(TAG, "WifiBasechecker - WiFi is disabled, Warn user about it and advise to turn it on");

                                NotificationManager notificationManager = (NotificationManager) self.getSystemService(NOTIFICATION_SERVICE);

                                // After version 8 a notification must have a channel
                                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    notificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
                                }

                                Intent goToWifiSettings =  new  Intent (android.provider.Settings.ACTION_WIFI_SETTINGS);
                                Intent mainActivityIntent = new  Intent (self, MainActivity.class);

                                PendingIntent returnIntent = PendingIntent.getActivity(self, 3, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
                                PendingIntent wifiSettingsIntent =PendingIntent.getActivity(self, 4, goToWifiSettings, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

                                Notification myNotification = new NotificationCompat.Builder(self, "standby_tips")
                                        .setContentTitle(getResources().getString(R.string.standby_tip))
                                        .setContentText(getResources().getString(R.string.standby_tip_enable_wifi))
                                        .setStyle(new NotificationCompat.BigTextStyle()
                                                .bigText(getResources().getString(R.string.standby_tip_enable_wifi)))
                                        .setSmallIcon(R.drawable.ic_wifi)
                                        .setContentIntent(returnIntent)
                                        .setAutoCancel(true)
                                        .addAction(R.drawable.ic_wifi, getResources().getString(R.string.wifi_settings), wifiSettingsIntent)
                                        .build();

                                myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                                // Default notification settings
                                myNotification.defaults |= Notification.DEFAULT_ALL;
                                if (notificationManager != null) {
                                    // Same id that runWifiSSIDCheck cancels when WiFi is
                                    // connected.
                                    notificationManager.notify(311171601, myNotification);
                                }

                                SharedPreferences.Editor edit = appPreferences.edit();
                                edit.putLong(SETTING_KEY__LAST_NOTIFY_ENABLE_WIFI, System.currentTimeMillis());
                                edit.commit();
                            } else {
                                Log.w(TAG, "WifiBasechecker - WiFi is disabled, but NOT warning user because we already did it recently");
                            }
                        }
                    }
                });

                // The thread starts only in WiFi or unset major mode and when at least one tip is
                // due.
                if(majorModeIsWifi) {
                    // Only if the user is in WiFi major presence mode (or no major and/or detection mode is used)
                    // Only if not already notified recently for either of the 2 checks
                    if(wifiConnectCheckShouldRun || wifiEnabledCheckShouldRun) {

                        Log.w(TAG, "WifiBaseChecker - Conditions to run the WiFi presence checker are met");
                        if(!wifiPresenceBaseChecker.isAlive())
                        {
                            Log.w(TAG, "WifiBaseChecker - Starting thread");
                            wifiPresenceBaseChecker.start();
                        }
                        else {
                            Log.w(TAG, "WifiBaseChecker - Not (re) spawning a thread and starting it. The previous one is still active.");
                        }
                    }
                }

            } else {
                Log.w(TAG, "WifiBaseChecker - Not running the WiFi check thread again since it's already started within the last 60000ms");
            }
        }
    }

    /**
     * Stops the Meridian scan service, then in meridian_beacons minor mode either clears a mode no
     * longer allowed, logs missing Bluetooth permissions from Android 12, or runs
     * MeridianLocationsRunnable on a worker thread. The scan service itself is not started here.
     */
    public void startMeridianBluetoothRunnable() {

        Intent oldService = new Intent(this, meridianBeaconScanService);
        stopService(oldService);

        // Interact with state & retrieve eddystone Beacon and meridian project, that linked in cms.
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String minorMode = appPreferences.getString(getResources().getString(R.string.setting_presence_detection_minor_key),"");
        String minorAllowedValues = appPreferences.getString(getResources().getString(R.string.setting_presence_detection_minor_allowed_values),"");
        if(minorMode.equalsIgnoreCase("meridian_beacons")) {
            if(!minorAllowedValues.contains("meridian_beacons")) {
                BusProvider.getBus().post(new AppLogEvent().setCategory("Presence").setText("Cancelled starting meridian beacons service since its not/no longer allowed in the minor modes list"));
                BusProvider.getBus().post(new StandByAppEvent("bluetooth_meridian_service_init_failed", "No longer in minor allowed list"));

                // Stop service
                Intent meridianService = new Intent(this, meridianBeaconScanService);
                stopService(meridianService);

                // Set to no minor mode at all, since the user hasn't configured any minor mode yet (or permanently stop retrying since the minor modes is updated [and permanently reset] since)
                SharedPreferences.Editor edit = appPreferences.edit();
                edit.putString(getResources().getString(R.string.setting_presence_detection_minor_key), "");
                edit.commit();
            } else {
                //check Bluetooth/nearby permissions
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !CheckPermissions.checkBluetoothPermissions(getApplicationContext())) {
                    BusProvider.getBus().post(new AppLogEvent().setCategory("Presence").setText("Failed to start/init the meridian bluetooth service since the BLE permission(s) is/are missing."));
                    BusProvider.getBus().post(new StandByAppEvent("bluetooth_meridian_service_init_failed", "Missing permission(s)"));
                } else {
                    // Any Throwable from the runnable is printed, so the thread ends quietly.
                    Thread meridianLocation = new Thread(() -> {
                        try {
                            new MeridianLocationsRunnable(getMobileAgent(), new MeridianLocationsRunnable.Request(), new MeridianLocationsRunnable.Response(), this).run();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
                    meridianLocation.start();
                }
            }
        }
    }

    /**
     * SSID-type shortcut used by runWifiSSIDCheck.
     */
    private void setUserPresence(boolean present, String ssid, boolean warnAboutFailedUpdate) {
        setUserPresence(SetUserPresenceEvent.TYPE.SSID, present, ssid, null, null, warnAboutFailedUpdate, false);
    }

    /**
     * Bus entry, used for instance by the geo retry in the presence repeater; it never requests a
     * logout.
     */
    @Subscribe
    public void onSetUserPresenceEvent(SetUserPresenceEvent sue) {
        setUserPresence(sue.getTransitionType(), sue.getPresence(), sue.getSsid(), sue.getLocationName(), sue.getLocationId(), sue.getDoWarnAboutFailedUpdate(), false);
    }

    /**
     * Stores the update in the shared fields and reschedules updatePresenceRunnable. Only the
     * latest values are sent, because the runnable reads the fields when it runs.
     */
    private void setUserPresence(SetUserPresenceEvent.TYPE transitionType, boolean present, String ssid, String locationName, String locationId, boolean warnAboutFailedUpdate, boolean logout) {

        // A null transition type falls back to SSID.
        if(transitionType == null) {
            transitionType = SetUserPresenceEvent.TYPE.SSID;
        }

        // SSID based updates that follow an earlier SSID update are delayed, to filter out network up- and downswings (e.g. during roaming).
        // A logout is always executed immediately.
        int delay = 0;
        if(logout) {
            _doLogout = true;
        } else {
            // Example: the first SSID update after start finds _ssid null and goes out at once;
            // the next SSID update is delayed 10 s, and one arriving 3 s later replaces it and
            // goes out 10 s after its own call.
            if(transitionType == SetUserPresenceEvent.TYPE.SSID && _ssid!=null) {
                delay = UPDATE_PRESENCE_INTERVAL;
            }
        }

        // The fields are overwritten immediately, so a run already pending also sends these
        // values.
        _transitionType = transitionType;
        Log.w(TAG, "Presence update transition type is now: "+_transitionType);
        _present = present;
        _ssid = ssid;
        _locationName = locationName;
        _locationId = locationId;

        // Quotes are stripped for the SSID request.
        if(_ssid!=null) {
            // Strip the quotes from the SSID
            _ssid = _ssid.replace("\"", "");
        }

        // The warning flag is only switched on here; the runnable clears it after one run, so it
        // covers the next run even if later calls pass false.
        if(warnAboutFailedUpdate) {
            _doWarnAboutFailedUpdate = true;
        }

        Log.w(TAG, "[Wifibase] Going to run presence update runnable with interval: " + delay);

        // At most one pending run.
        updatePresenceHandler.removeCallbacks(updatePresenceRunnable);
        updatePresenceHandler.postDelayed(updatePresenceRunnable, delay);
    }

    /**
     * Pending presence values shared between setUserPresence and the worker thread started by
     * updatePresenceRunnable; they are read when that thread runs.
     */
    private boolean _present = false;
    private String _ssid = null;
    private SetUserPresenceEvent.TYPE _transitionType = SetUserPresenceEvent.TYPE.SSID;
    
    // GEO transition type locationName
    private String _locationName = "";
    private String _locationId = "";
    /**
     * Set by a logout update; the runnable resets the push token, logs out the REST API and clears
     * it.
     */
    private boolean _doLogout = false;
    private boolean _doWarnAboutFailedUpdate = false;


    /**
     * Main-thread Handler for the debounced presence update.
     */
    private Handler updatePresenceHandler = new Handler();
    /**
     * Sends the pending presence on a new thread, then handles the result: stores or clears a
     * failed geo update, may warn the user in AUTO mode when the failed update was a state change,
     * cancels the warning on success and completes a requested logout.
     */
    private Runnable updatePresenceRunnable = new Runnable() {
        @Override
        public void run() {

            Log.w(TAG, "PresenceHandler - Updating the users presence to "+_present);

            Thread setUserPresenceThread = new Thread() {
                public void run() {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(self);

                    // Local presence state
                    Settings.PRESENCE_STATES defaultPresentState = Settings.PRESENCE_STATES.PRESENT;
                    String presenceAttemptedState = settings.getString("presence_attempted_state", defaultPresentState.toString());
                    // State from the last successful update, read before sending, to tell whether
                    // a failed update was a change.
                    String localPresenceState = settings.getString("presence_local_state", defaultPresentState.toString());

                    PresenceAutoLocationSetRunnable.Request request = null;
                    boolean doWarnAboutFailedUpdate = false;

                    // Path priority: GEO sends name, id and state and arms failure storage;
                    // otherwise a location name sends name and state; otherwise an SSID sends SSID
                    // and state.
                    if(_transitionType == SetUserPresenceEvent.TYPE.GEO) {
                        Log.w(TAG, "PresenceHandler - Update path: Transition type = GEO [present:"+_present+"]");

                        request = new PresenceAutoLocationSetRunnable.Request()
                                .setState(_present)
                                .setLocationName(_locationName)
                                .setLocationId(_locationId);

                        // The transition type is cleared so this GEO request counts once.
                        _transitionType = null;
                        doWarnAboutFailedUpdate = true;
                    } else if(_locationName != null) {
                        Log.w(TAG, "PresenceHandler - Update path: Location name != null [present:"+_present+"]");
                        request = new PresenceAutoLocationSetRunnable.Request()
                                .setState(_present)
                                .setLocationName(_locationName);
                        // The location name is consumed by this run.
                        _locationName = null;
                    } else if(_ssid != null) {
                        Log.w(TAG, "PresenceHandler - Update path: Else... (e.g. Transition type = SSID) [present:"+_present+"]");
                        request = new PresenceAutoLocationSetRunnable.Request()
                                .setState(_present)
                                .setSsid(_ssid);
                    } else {
                        // No request: the result stays false.
                        Log.w(TAG, "PresenceHandler - This is not a geo update, a manual (location name) update or SSID update. Wtf is this. I cant do anything now! [present:"+_present+"]");
                    }

                    boolean result = false;
                    if(request != null) {
                        PresenceAutoLocationSetRunnable.Response response = new PresenceAutoLocationSetRunnable.Response();
                        new PresenceAutoLocationSetRunnable(getMobileAgent(), request, response, self).run();
                        result = response.getResult();
                    }

                    SharedPreferences.Editor edit = settings.edit();

                    // Only a failed GEO update is stored for retry.
                    if(doWarnAboutFailedUpdate && !result) {
                        // Store the failed geofence presence update, so it can be retried later
                        final PresenceAppLogEvent logEvent = new PresenceAppLogEvent();
                        logEvent.setPresencePresence(_present);
                        logEvent.setPresenceLocation(_locationName);
                        logEvent.setPresenceLocationId(_locationId);
                        logEvent.setPresenceLocationType("major");
                        logEvent.setPresenceType("geo");
                        logEvent.setPresenceMode("auto");
                        logEvent.setPresenceResultStatus(false);

                        Log.w(TAG, "Storing failed geofence presence update event: "+logEvent);
                        try {
                            // The retry in the presence repeater reads this JSON back.
                            edit.putString("failed_geo_presence_update", JOM.getInstance().writeValueAsString(logEvent));

                            BusProvider.getBus().post(new AppLogEvent()
                                    .setCategory("Presence")
                                    .setText("Add retry presence update - Detected a failed automatic geofence presence update. Storing it locally for retry (later) when the user clicks the notification/opens the dashboard of the app.")
                            );

                        } catch(Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {

                        // Remove any related failed event presence status, not needed any longer.
                        // It's either you succesfully updated the presence state to the backend; something more recent was happening in the mean time; or you don't interact with this notification/alert.
                        Log.w(TAG, "Remove (if any) stored failed geofence presence update event");
                        try {

                            String failedGeofenceUpdateEventStr = settings.getString("failed_geo_presence_update", "");
                            if(failedGeofenceUpdateEventStr!=null && !failedGeofenceUpdateEventStr.equals("")) {
                                BusProvider.getBus().post(new AppLogEvent()
                                        .setCategory("Presence")
                                        .setText("Remove retry presence update - Detected a more recent presence update, removing any earlier stored 'failed automatic geo update', since its now overwritten by something more recent. No need to retry this older failed update later.")
                                );
                            }

                            // Any other outcome, a successful GEO update or any non-GEO update,
                            // drops the stored failure, as it is now out of date.
                            edit.remove("failed_geo_presence_update");
                        } catch(Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    edit.commit();

                    Log.w(TAG, "PresenceHandler - Updated the users presence to "+_present+" result: "+result);
                    Log.w(TAG, "PresenceHandler - _doWarnAboutFailedUpdate: "+_doWarnAboutFailedUpdate);
                    // A warning needs the flag, a failed update, AUTO mode and a state change.
                    // Example: stored PRESENT, an update to not present fails in AUTO mode, so the
                    // notification is shown.
                    if(_doWarnAboutFailedUpdate) {
                        _doWarnAboutFailedUpdate = false;
                        if(!result) {
                            Log.w(TAG, "PresenceHandler - Updating the user presence failed. If needed (criteria: auto + state change), we should warn about a failed update");



                            // Smart check if we actually need to warn the user
                            Settings.PRESENCE_MODES defaultMode = Settings.PRESENCE_MODES.AUTO;
                            String currentMode = settings.getString("presence_local_mode", defaultMode.toString());
                            Log.w(TAG, "PresenceHandler - Last known presence data mode: "+currentMode);

                            // Based on last known SUCCESSFUL SEND data. If the last data SEND attempt fails we still know we last successfully set it to a certain state, so we can compare.
                            Log.w(TAG, "PresenceHandler - Last known (ACTUAL succesfull) presence data state before (new [attempt]) update: "+localPresenceState);
                            boolean differenceBetweenActualAndCurrent = false;

                            if(localPresenceState.equals(Settings.PRESENCE_STATES.PRESENT.toString()) && !_present) {
                                differenceBetweenActualAndCurrent = true;
                                Log.w(TAG, "PresenceHandler - Last known presence data state change detected (present -> not present): "+differenceBetweenActualAndCurrent);
                            }
                            if(localPresenceState.equals(Settings.PRESENCE_STATES.NOT_PRESENT.toString()) && _present) {
                                differenceBetweenActualAndCurrent = true;
                                Log.w(TAG, "PresenceHandler - Last known presence data state change detected (not present -> present): "+differenceBetweenActualAndCurrent);
                            }


                            if(!differenceBetweenActualAndCurrent) {
                                Log.w(TAG, "PresenceHandler - Based on last known ACTUAL successful send presence data, no state change was detected");
                            }

                            if(result) {
                                Log.w(TAG, "WifiBase PresenceHandler - The update succeeded, no need to notify the user of any failure");
                            }

                            Log.w(TAG, "differenceBetweenActualAndCurrent: "+differenceBetweenActualAndCurrent);

                            if(currentMode.equals(defaultMode.toString())) {
                                if(differenceBetweenActualAndCurrent) {

                                    String title = getResources().getString(R.string.presence_update_failed_title);
                                    String text = getResources().getString(R.string.presence_update_auto_failed);

                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                                    // After version 8 a notification must have a channel
                                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                        notificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
                                    }

                                    NotificationCompat.Builder notificationBuilder =
                                            new NotificationCompat.Builder(self, "standby_tips")
                                                    .setSmallIcon(R.drawable.ic_warning_white_24dp)
                                                    .setAutoCancel(true)
                                                    .setDefaults(Notification.DEFAULT_ALL)
                                                    .setOnlyAlertOnce(true)
                                                    .setContentTitle(title)
                                                    .setContentText(text)
                                                    .setStyle(new NotificationCompat.BigTextStyle()
                                                            .bigText(text));

                                    // Notification always takes the user to MAIN ACTIVITY; where the user can then open the menu and open the repair dialog
                                    Intent intent = new Intent(self, MainActivity.class);
                                    // The notification opens MainActivity, where the user can
                                    // retry.
                                    final PendingIntent pendingIntent = PendingIntent.getActivity(self, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
                                    notificationBuilder.setContentIntent(pendingIntent);

                                    if (notificationManager != null) {
                                        notificationManager.notify(FAILED_PRESENCE_NOTIFICATION_ID, notificationBuilder.build());

                                        BusProvider.getBus().post(new AppLogEvent()
                                                .setCategory("Notification")
                                                .setText("Shown warning notification to user: Automatic presence update failed. Users informed to click om the notification for retrying/fix it. ")
                                        );
                                        // Last failed automatic presence update
                                        BusProvider.getBus().post(new StandByAppEvent("last_failed_automatic_presence_update_notification", ""));
                                    }
                                    EasyTracker.getTracker(getApplicationContext()).sendEvent("Presence", "AutoUpdate", "Failed", null);
                                }
                            }
                        }
                    }

                    // Success cancels an earlier failure warning.
                    if(result) {
                        // Remove notification
                        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(FAILED_PRESENCE_NOTIFICATION_ID);
                    }

                    // Logout completion after sending not-present: the push token is blanked on
                    // the server, then the REST API logs out even if that failed.
                    if(_doLogout) {
                        try {
                            // FCM needs extra action to unsubscribe
                            HashMap<String, Object> resources = new HashMap<>();
                            resources.put("GCMKey", "");
                            Log.w(TAG, "[FCM] Reset GCM key");
                            RestApi.getInstance().getStandByApi().setResources(resources);
                            Log.w(TAG, "[FCM] Done resetting GCM key");
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        // Failover: if something failed, force logout if still requested
                        RestApi.getInstance().logout();
                        _doLogout = false;
                    }

                }
            };
            setUserPresenceThread.start();
        }
    };




    /**
     * Stores the session location, where null removes it, and when the event has both a location
     * name and a BSSID teaches the BSSID map.
     */
    @Subscribe
    public void setNetworkSessionLocation(NetworkSessionLocationSetEvent nsuEvent) {

        String locationName = null;
        if(nsuEvent!=null && nsuEvent.getLocationName()!=null) {
            locationName = nsuEvent.getLocationName();
        }

        Log.w(TAG, "Update networksession location name to: "+locationName);

        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = appPreferences.edit();
        edit.putString(NETWORK_SESSION_LOCATION_FIELD, locationName);
        edit.commit();

        if(locationName!=null && nsuEvent!=null && nsuEvent.getBssid()!=null) {
            addBssidtoLocationName(nsuEvent.getBssid(), nsuEvent.getLocationName(), true);
        }
    }

    /**
     * Null when no session location is stored.
     */
    public String getNetworkSessionLocation() {
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String locationName = appPreferences.getString(NETWORK_SESSION_LOCATION_FIELD, null);
        Log.w(TAG, "Get networksession location name: "+locationName);
        return locationName;
    }

    /**
     * Adds the BSSID, and with adjacentBssids every visible BSSID of the same SSID, to the
     * location; does nothing while BSSID roaming is disabled.
     */
    public void addBssidtoLocationName(String bssid, String locationName, boolean adjacentBssids) {
        if(!appSetting_shouldRoamBssids) {
            return; // Exception; the backend feature toggle is disabled, no further actions to execute, so do not exeucte anymore of this code
        }

        // Add the main given roamed BSSID
        addBssidtoLocationName(bssid, locationName);

        // Add all nearby bssids
        if(adjacentBssids) {
            ArrayList<String> adjacentNetworkBssidsExtra = getAllVisibleNetworkBssids();
            Log.w(TAG, "Also adding all the nearby same network BSSIDs: "+adjacentNetworkBssidsExtra);
            for(String adjacentNetworkBssid : adjacentNetworkBssidsExtra) {
                addBssidtoLocationName(adjacentNetworkBssid, locationName);
            }
        }
    }

    /**
     * Map from location name to BSSID set in the agent state; addBssidtoLocationName treats null
     * or empty as no map yet.
     */
    public HashMap<String, HashSet<String>> getRoamedBssids() {

        MobileAgent ma = getMobileAgent();
        com.velrovia.standby_vanilla.storage.State state = ma.getState();
        return state.get(STATE_BSSID_LOCATION_MAP_HISTORY,  new TypeUtil<HashMap<String, HashSet<String>>>() {});
    }

    /**
     * Adds one BSSID to a location without checking the roaming flag, writing the whole map back
     * to the agent state when it changes. A BSSID may end up under several locations, and
     * getLocationNameForBssid then returns one of them depending on HashMap order. Example: an
     * empty map plus (aa:01, HallA) gives {HallA: [aa:01]}.
     */
    public void addBssidtoLocationName(String bssid, String locationName) {

        HashMap<String, HashSet<String>> locationsWithBssids = getRoamedBssids();

        // Create local state if not exists
        if(locationsWithBssids==null || locationsWithBssids.size()==0) {
            Log.w(TAG, "No BSSID location map yet, lets start by creating a HashMap");
            BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceType("BSSID-Roaming").setPresenceLocation(null).setText("No local BSSID location map yet, lets start by creating one"));
            locationsWithBssids = new HashMap<String, HashSet<String>>();
        }

        Log.w(TAG, "[Adding] locationsWithBssids = " + locationsWithBssids.toString());

        MobileAgent ma = getMobileAgent();
        com.velrovia.standby_vanilla.storage.State state = ma.getState();

        if(locationsWithBssids.containsKey(locationName)) {
            // Assume here that the bssid is already successfully known to belong to the location name and update the state
            Log.w(TAG, "Add given BSSID ("+bssid+") to existing location ("+locationName+")");
            HashSet<String> locationNameBssids = locationsWithBssids.get(locationName);
            // Duplicates are skipped, so the state is only written on a change.
            if(!locationNameBssids.contains(bssid)) {
                locationNameBssids.add(bssid);
                state.put(STATE_BSSID_LOCATION_MAP_HISTORY, locationsWithBssids);
            } else {
                Log.w(TAG, "BSSID " + bssid + " already configured for existing location: " + locationName + " (not adding it again)");
            }
        } else {
            Log.w(TAG, "Add given BSSID ("+bssid+") to a new location ("+locationName+")");
            BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceResultStatus(null).setPresenceLocationType("major").setPresenceMode("auto").setPresenceType("BSSID-Roaming").setPresenceLocation(null).setText("Add BSSID " + bssid + " to new location: "+ locationName));

            // Set the given BSSID as the first one for the given location name
            HashSet<String> newLocationNameBssids = new HashSet<String>();
            newLocationNameBssids.add(bssid);
            locationsWithBssids.put(locationName, newLocationNameBssids);
            state.put(STATE_BSSID_LOCATION_MAP_HISTORY, locationsWithBssids);
        }
    }

    /**
     * BSSIDs from the last scan whose SSID matches the connected one, both lowercased; it reads
     * cached results without starting a scan. An exception returns what was collected so far.
     */
    private ArrayList<String> getAllVisibleNetworkBssids() {

        ArrayList<String> allVisibleNetworks = new ArrayList<String>();

        String currentSsid = ""; // no "-" value possible.

        try {
            ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> mScanResults = wifiManager.getScanResults();

            // Determine the currently connected SSID, only BSSIDs of that network are collected.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null) {
                String ssid = wifiInfo.getSSID();
                // Let's just grab the SSID directly via connectivityManager anyway as an extra/last resort
                if(ssid==null || ssid.equals("<unknown ssid>")) {
                    String tag = TAG;
                    Log.d(tag, "ssid: " + ssid);
                    FirebaseCrashlytics.getInstance().log("ssid: " + ssid);
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                        Log.d(tag, "runWifiSSIDCheck: Is Android 8 or 8.1");
                        FirebaseCrashlytics.getInstance().log("runWifiSSIDCheck: Is Android 8 or 8.1");
                        NetworkInfo activeNetwork = null;
                        if (connManager != null) {
                            activeNetwork = connManager.getActiveNetworkInfo();
                        }
                        if (activeNetwork != null && activeNetwork.isConnected()) {
                            String returnValue = activeNetwork.getExtraInfo();
                            if (returnValue == null) {
                                returnValue = "";
                            }
                            ssid = returnValue;
                        }
                    }
                }
                // The quoted connected name is normalized to compare with scan SSIDs, which carry
                // no quotes.
                currentSsid = ssid.replace("\"", "");
                currentSsid = currentSsid.toLowerCase();
            }

            if(mScanResults!=null) {
                for (ScanResult mScanResult : mScanResults) {

                    // Null results are skipped.
                    if(mScanResult==null || mScanResult.SSID == null) {
                        // Just continue and skip to the next WiFi network until we found a match, but warn the user in the log anyway too
                        Log.w(TAG, "Got a null value from the WiFi scan for BSSIDs [getAllVisibleNetworkBssids]");
                        continue;
                    }

                    String currentScanResultSsid = mScanResult.SSID.toLowerCase();
                    if(currentScanResultSsid.equals(currentSsid)) {
                        allVisibleNetworks.add(mScanResult.BSSID);
                    }
                }
            }
            return allVisibleNetworks;
        } catch(Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return allVisibleNetworks;
    }

    /**
     * Looks up the location whose BSSID set holds the BSSID as given, in lower case or in upper
     * case; null when there is none or the state read fails. Example: AA:bb matches a stored aa:bb
     * through toLowerCase.
     */
    public String getLocationNameForBssid(String bssid) {

        MobileAgent ma = getMobileAgent();
        com.velrovia.standby_vanilla.storage.State state = ma.getState();
        HashMap<String, HashSet<String>> locationsWithBssids = null;
        try {
            locationsWithBssids = state.get(STATE_BSSID_LOCATION_MAP_HISTORY, new TypeUtil<HashMap<String, HashSet<String>>>() {
            });
        } catch(Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        if(locationsWithBssids!=null) {
            Log.w(TAG, "locationsWithBssids = " + locationsWithBssids.toString());

            // Find the location that has the given BSSID
            for (Map.Entry<String, HashSet<String>> locationWithBssidsItem : locationsWithBssids.entrySet()) {
                HashSet<String> locationNameBssids = locationWithBssidsItem.getValue();

                try {
                    if (locationNameBssids.contains(bssid) || locationNameBssids.contains(bssid.toLowerCase()) || locationNameBssids.contains(bssid.toUpperCase())) {
                        return locationWithBssidsItem.getKey().toString();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        return null;
    }

    /**
     * Local binder; clients in the same process cast it and call getService.
     */
    public class StandByServiceBinder extends Binder {
        public StandByService getService() {
            // Return this instance of the service so clients can call public methods
            return StandByService.this;
        }
    }
}
