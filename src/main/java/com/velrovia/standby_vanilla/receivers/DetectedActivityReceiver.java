package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.logevents.AlarmingAppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.ServiceStatusCheck;
import com.velrovia.standby_vanilla.util.StartServiceUtil;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Handles activity-transition results. Before processing, it makes sure StandByService is running
 * in the foreground.
 */
public class DetectedActivityReceiver extends BroadcastReceiver {
    private static final String TAG = DetectedActivityReceiver.class.getCanonicalName();

    @Override
    public void onReceive(final Context context, final Intent intent) {


        // Start the StandByService again if it is not running in the foreground
        boolean result = ServiceStatusCheck.isServiceRunningInForeground(context.getApplicationContext(), StandByService.class );

        // When the service is not in the foreground, it is started first and processing is
        // deferred. That way the service and its bus subscribers exist when the events are posted.
        if(!result){

            Intent startIntent = new Intent(context.getApplicationContext(), StandByService.class );
            startIntent.putExtra( "standbyservice_start_reason" , "StandByService was not running. Starting from " + getClass().getSimpleName() );
            try {
                StartServiceUtil.startStandByService( context.getApplicationContext(),  startIntent , TAG);
            } catch (IllegalStateException e) {
                Log.e(TAG, "onReceive: IllegalStateException: " + e.getMessage());
                StartServiceUtil.startStandByService( context.getApplicationContext(),  startIntent , TAG);
            }

            // If the service is not/already active and/or currently being started...
            // then delay the handling of the current event to ensure the service (and its dependencies) are properly active.
            try {
                // The runnable keeps the original intent, so its transition result can still be
                // read after RESTART_WAIT_TIME_MS on the main thread.
                new Handler( Looper.getMainLooper() ).postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Log.w(TAG, "Delayed StandByService from " + DetectedActivityReceiver.this.getClass().getSimpleName());

                        BusProvider.getBus().post( new AlarmingAppLogEvent().setText( DetectedActivityReceiver.this.getClass().getSimpleName() + ": " + "Finished restarting the StandByService" ) );

                        // Now process the event itself again (hopefully the service is fully started and active then)
                        processActivityEvents( intent );
                    }
                }, StandByService.RESTART_WAIT_TIME_MS );
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }
        else{

            // Normal processing when the service seems to be present and running in the foreground
            processActivityEvents( intent );

        }

    }

    void processActivityEvents( Intent intent ){

        // Intents without a transition result are ignored.
        if(ActivityTransitionResult.hasResult(intent)){

            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);

            // Also post a logEvent to preserve the activity events among the internal app logs

            for (ActivityTransitionEvent event : result.getTransitionEvents()){
                // Both events are posted once per transition. The last transition in the result is
                // therefore the last "activity_recognition_last_event" posted.
                BusProvider.getBus().post(new AppLogEvent()
                    .setCategory( "ActivityRecognition" )
                    .setText("Activity recognition event: " + event.getActivityType() + " - " + event.getTransitionType() + " (" + event.getElapsedRealTimeNanos() + ")" )
                );

                // Also post the last activity event as an app event
                BusProvider.getBus().post( new StandByAppEvent( "activity_recognition_last_event" , event.getActivityType() + " - " + event.getTransitionType() ) );
            }
        }

    }


}
