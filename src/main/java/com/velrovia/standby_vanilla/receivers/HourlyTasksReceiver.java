package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrovia.standby_vanilla.events.RequestGPSLocationUpdateEvent;
import com.velrovia.standby_vanilla.events.RequestInstantPresenceRepeatEvent;
import com.velrovia.standby_vanilla.events.RequestOwnLocationGeofencesReloadEvent;
import com.velrovia.standby_vanilla.events.RequestSettingsReloadEvent;
import com.velrovia.standby_vanilla.events.RestartGeofenceServiceEvent;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.TriggerKeepAliveSignalToRemoteServerEvent;
import com.velrovia.standby_vanilla.events.logevents.AlarmingAppLogEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.ServiceStatusCheck;
import com.velrovia.standby_vanilla.util.StartServiceUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Runs the hourly recurring tasks. As with the other receivers, it first makes sure StandByService
 * runs in the foreground, and otherwise defers the work by RESTART_WAIT_TIME_MS.
 */
public class HourlyTasksReceiver extends BroadcastReceiver {
    private static final String TAG = HourlyTasksReceiver.class.getCanonicalName();
    /**
     * Preferences key holding the System.currentTimeMillis() value of the last geofence restart
     * requested from here.
     */
    public static final String HOURLY_TASK_TRACKER__GEOFENCE_RESTART = "hourly_task__last_geofence_restart_time";


    @Override
    public void onReceive(final Context context, Intent intent) {

        // Start the StandByService again if it is not running in the foreground
        if(!ServiceStatusCheck.isServiceRunningInForeground(context, StandByService.class )){

            Intent startIntent = new Intent(context, StandByService.class );
            startIntent.putExtra( "standbyservice_start_reason" , "StandByService was not running. Starting from " + getClass().getSimpleName() );
            try {
                StartServiceUtil.startStandByService( context,  startIntent , TAG);
            } catch (IllegalStateException e) {
                Log.e(TAG, "onReceive: IllegalStateException: " + e.getMessage());
                StartServiceUtil.startStandByService( context,  startIntent , TAG);
            }

            // If the service is not/already active, then delay the handling of the current event to ensure the service (and its dependencies) are properly active.
            try {
                new Handler( Looper.getMainLooper() ).postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Log.w(TAG, "Delayed StandByService from " + HourlyTasksReceiver.this.getClass().getSimpleName());
                        BusProvider.getBus().post( new AlarmingAppLogEvent().setText( HourlyTasksReceiver.this.getClass().getSimpleName() + ": " + "Finished restarting the StandByService" ) );

                        // Now process the event itself again (hopefully the service is fully started and active then)
                        handleReceivedEvent( context );
                    }
                }, StandByService.RESTART_WAIT_TIME_MS );
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }
        else{

            // Normal processing when the service seems to be present and running in the foreground
            handleReceivedEvent( context );

        }

    }

    /**
     * Posts the hourly bus events. Which of them are sent depends on the local hour of day (0-23).
     */
    private void handleReceivedEvent(final Context context) {
        Log.d(TAG, "Recurring hourly tasks; start doing whatever is needed.");

        // Also register on the event bus, just in case
        BusProvider.getBus().register( this );


        // Sent on every hourly run, whatever the hour.
        BusProvider.getBus().post(new RequestInstantPresenceRepeatEvent());


        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_WEEK);
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        // Also make sure that the preferences are accessible from within the delayedHandler below
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Also try to send a keep-alive signal to the server (not on every hourly run)
        if( hour == 8 ||hour == 9 || hour == 12 || hour == 13 || hour == 16 || hour == 17 || hour == 19 || hour == 20 ){
            // The keep-alive is sent only in 8 of the 24 hours.
            try {
                BusProvider.getBus().post( new TriggerKeepAliveSignalToRemoteServerEvent() );
            }
            catch( Exception ex ){
                ex.printStackTrace();
            }
        }

        // At specific times of the day, restart the GeofenceService
        // (but only if the previous restart is more than 5 hours + 30 minutes ago)
        if( hour == 20 || hour == 21 || hour == 22 || hour == 23 ){

            // The 20-23 window can fire up to four times per evening. The 5.5 h minimum gap
            // (19,800,000 ms) allows one restart per evening. Example: a restart at 20:00 skips
            // 21, 22 and 23 (at most 3 h later), and the next restart happens at 20:00 the next
            // day.
            long timestampNow = System.currentTimeMillis();
            // Check when the last restart of the geofencing was completed (so that we do not restart too often)
            long timestampLastGeofenceServiceRestart = prefs.getLong( HOURLY_TASK_TRACKER__GEOFENCE_RESTART , 0 );
            // 0 is the default for a missing key, so the first run in the window always restarts.
            if( timestampLastGeofenceServiceRestart == 0 || timestampLastGeofenceServiceRestart < ( timestampNow - ( 1000 * 60 * 60 * 5) - ( 1000 * 60 * 30) ) ) { // Or restart it if we never did that before OR if the last restart was more than 5 hours (+30min) ago

                // First make sure the settings and the location/geofences are reloaded
                BusProvider.getBus().post( new RequestSettingsReloadEvent() );
                // Reloads are requested first; the restart follows 8000 ms later so the settings
                // can be loaded before it.
                BusProvider.getBus().post( new RequestOwnLocationGeofencesReloadEvent() );

                // Restart the geofences in about 8 seconds from now, so the settings can be loaded first
                try {
                    final Handler delayedHandler = new Handler();
                    // The timestamp is stored only inside this runnable, after the restart is
                    // posted. If the runnable never runs, the next hour in the window tries again.
                    delayedHandler.postDelayed(new Runnable() {
                        public void run() {
                            Log.w(TAG, "Delayed geofence restart handler" );

                            // Also register on the event bus, just in case
                            BusProvider.getBus().register( this );

                            BusProvider.getBus().post(new StandByAppEvent("geofence_service_restart_triggered_by_taskreceiver" , ""));

                            // Now request the restart of the GeofenceService
                            BusProvider.getBus().post(new RestartGeofenceServiceEvent("hourlytaskreceiver"));

                            // Remember when the geofence service was last restarted
                            prefs.edit().putLong(HOURLY_TASK_TRACKER__GEOFENCE_RESTART, System.currentTimeMillis()).commit();

                            // Stop listening on the EventBus
                            BusProvider.getBus().unregister( this );

                        }
                    }, 8000);
                }
                catch( Exception ex ){
                    ex.printStackTrace();
                }

            }
        }


        // Expected to be a comma-separated list of hours, e.g. "8,14,20"; at 14:xx that posts a
        // GPS request. Entries are compared as exact strings, so "08" or " 14" never match. A null
        // or empty value posts nothing.
        String ownLocationActivityTimes = prefs.getString( AppSettings.getAppSettingSharedPrefname("app_android_request_high_accuracy_location_hours"), null );
        if (    ownLocationActivityTimes != null  // setting is available
                && !ownLocationActivityTimes.equals("") // some value is set
                && Arrays.asList(ownLocationActivityTimes.split(",")).contains( "" + hour ) // current hour is in list
            ){
            BusProvider.getBus().post(new RequestGPSLocationUpdateEvent(1000,"hourly-task"));
        }



        // Stop listening on the EventBus
        BusProvider.getBus().unregister( this );

    }




}
