package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velrovia.standby_vanilla.events.RequestGroupsReloadEvent;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.logevents.AlarmingAppLogEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.ServiceStatusCheck;
import com.velrovia.standby_vanilla.util.StartServiceUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Runs the daily recurring tasks. As with the hourly receiver, it first makes sure StandByService
 * runs in the foreground, and otherwise defers the work by RESTART_WAIT_TIME_MS.
 */
public class DailyTasksReceiver extends BroadcastReceiver {
    private static final String TAG = DailyTasksReceiver.class.getCanonicalName();

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Start the StandByService again if it is not running in the foreground
        if (!ServiceStatusCheck.isServiceRunningInForeground(context, StandByService.class)) {

            Intent startIntent = new Intent(context, StandByService.class);
            startIntent.putExtra(StandByService.START_REASON, "StandByService was not running. Starting from " + getClass().getSimpleName());
            StartServiceUtil.startStandByService(context, startIntent, TAG);

            // Delay the tasks so that the service (and its bus subscribers) is active first
            try {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "Delayed StandByService from " + DailyTasksReceiver.this.getClass().getSimpleName());
                        BusProvider.getBus().post(new AlarmingAppLogEvent().setText(DailyTasksReceiver.this.getClass().getSimpleName() + ": " + "Finished restarting the StandByService"));
                        handleReceivedEvent(context);
                    }
                }, StandByService.RESTART_WAIT_TIME_MS);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            handleReceivedEvent(context);
        }
    }

    private void handleReceivedEvent(Context context) {
        Log.d(TAG, "Recurring daily tasks; start doing whatever is needed.");

        EasyTracker.getTracker(context).sendEvent("Tasks", "Daily", null, null);

        BusProvider.getBus().post(new StandByAppEvent("task_receiver_daily", ""));

        // Request the groups to reload
        BusProvider.getBus().post(new RequestGroupsReloadEvent());
    }
}
