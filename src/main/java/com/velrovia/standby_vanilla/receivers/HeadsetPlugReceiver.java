package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrovia.standby_vanilla.events.HeadsetPlugChangeEvent;
import com.velrovia.standby_vanilla.util.BusProvider;

/**
 * Registered by StandByService for ACTION_HEADSET_PLUG (Android delivers it only to receivers
 * registered at run time); posts the plug state (0 unplugged, 1 plugged in). The sticky broadcast
 * that registering delivers is left out, so that a start without a headset sends nothing.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isInitialStickyBroadcast()) {
            BusProvider.getBus().post(new HeadsetPlugChangeEvent().setState(intent.getIntExtra("state", 0) == 1));
        }
    }
}
