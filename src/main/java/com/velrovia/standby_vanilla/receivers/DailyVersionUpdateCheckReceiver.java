package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.CheckForAppUpdates;

/**
 * Daily version check. The alarm may outlive the backend setting that scheduled it, so the setting
 * is read again, as the requirements screen does.
 */
public class DailyVersionUpdateCheckReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (new AppSettings(context).getBoolSetting("app_requirements__update_needed_check")) {
            // Stores is_up_to_date and shows the new-version notification when outdated
            new CheckForAppUpdates(context);
        }
    }
}
