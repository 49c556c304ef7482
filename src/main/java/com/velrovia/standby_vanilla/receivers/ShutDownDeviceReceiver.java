package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;
import com.velrovia.standby_vanilla.util.BusProvider;

/**
 * Registered by StandByService for ACTION_SHUTDOWN; records the shutdown in the app log and app
 * events (the counterpart of the "Reboot" log written at boot).
 */
public class ShutDownDeviceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BusProvider.getBus().post(new AppLogEvent().setCategory("Reboot").setText("Device is shutting down"));
        BusProvider.getBus().post(new StandByAppEvent("device_shutdown", ""));
    }
}
