package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velrovia.standby_vanilla.fragments.RequirementsFragment;
import com.velrovia.standby_vanilla.notifications.Notifications;

import java.util.ArrayList;

/**
 * Runs the requirement checks of the requirements screen (on every service start and then daily)
 * and tells the user when any of them fails.
 */
public class DailyPermissionCheck extends BroadcastReceiver {
    private static final String TAG = DailyPermissionCheck.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<Boolean> requirements = RequirementsFragment.checkAllRequirementsAndUpdateView(context, null);
        Log.d(TAG, "Requirements: " + requirements);

        if (requirements.contains(false)) {
            Notifications.missingRequirementsNotification(context);
        }
    }
}
