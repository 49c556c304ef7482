package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velrovia.standby_vanilla.events.RequestLocationGroupsDataReloadEvent;
import com.velrovia.standby_vanilla.events.RequestUsersReloadEvent;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;

/**
 * Runs the weekly recurring tasks by posting reload events on the bus. Unlike the hourly receiver,
 * it does not check or start StandByService first.
 */
public class WeeklyTasksReceiver extends BroadcastReceiver {
    private static final String TAG = WeeklyTasksReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Recurring weekly tasks; start doing whatever is needed.");

        // Records one "Tasks"/"Weekly" tracker event per run, without label or value.
        EasyTracker.getTracker( context ).sendEvent( "Tasks" , "Weekly" , null, null );

        // Also register on the event bus, just in case
        BusProvider.getBus().register( this );

        // Post the weekly task event
        BusProvider.getBus().post(new StandByAppEvent("task_receiver_weekly" , ""));

        // Request the user cache to reload
        BusProvider.getBus().post(new RequestUsersReloadEvent());

        // Request/reload the location group caches
        BusProvider.getBus().post( new RequestLocationGroupsDataReloadEvent() );

        // Stop listening on the EventBus
        BusProvider.getBus().unregister( this );

    }

}
