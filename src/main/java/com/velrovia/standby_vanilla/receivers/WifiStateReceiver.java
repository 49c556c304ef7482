package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.velrovia.standby_vanilla.util.BusProvider;

/**
 * Registered by StandByService for WiFi network state changes. Every broadcast, the sticky one at
 * registration included, becomes a NetworkConnectionUpdateEvent, which runs the WiFi presence
 * check.
 */
public class WifiStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        BusProvider.getBus().post(new NetworkConnectionUpdateReceiver.NetworkConnectionUpdateEvent(ni != null ? ni.getState().name() : "UNKNOWN"));
    }
}
