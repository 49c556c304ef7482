package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velrovia.standby_vanilla.events.TriggerSilentAlarmEvent;
import com.velrovia.standby_vanilla.util.BusProvider;

/**
 * Handles the action buttons of the session notification. The button only exists while
 * StandByService runs in the foreground, so the service is not started first.
 */
public class AlarmNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmNotificationReceiver.class.getCanonicalName();

    public static final String SEND_QUICK_ALARM = "send_quick_alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SEND_QUICK_ALARM.equals(intent.getAction())) {
            Log.d(TAG, "Quick alarm from the notification");
            // Sent the same way as the widget's silent alarm
            BusProvider.getBus().post(new TriggerSilentAlarmEvent("notification_quick_alarm"));
        }
    }
}
