/*
 * Reads the active network each time a connectivity broadcast arrives and posts its state name on
 * the bus as a NetworkConnectionUpdateEvent, the same event type the WiFi receiver posts.
 */
package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velrovia.standby_vanilla.util.BusProvider;

/**
 * Turns connectivity changes into a NetworkConnectionUpdateEvent; StandByService filters bursts.
 */
public class NetworkConnectionUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null manager and a missing active network both end as DISCONNECTED, so subscribers
        // always get a state name.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        BusProvider.getBus().post(new NetworkConnectionUpdateEvent(ni != null ? ni.getState().name() : NetworkInfo.State.DISCONNECTED.name()));
    }

    /**
     * Carries the network state name, e.g. "CONNECTED" or "DISCONNECTED".
     */
    public static class NetworkConnectionUpdateEvent {
        private final String _connectionStatus;

        /**
         * The name is stored as given; a WiFi broadcast without network info arrives here as
         * UNKNOWN.
         */
        public NetworkConnectionUpdateEvent(String connectionStatus) {
            this._connectionStatus = connectionStatus;
        }

        public String getConnectionStatus() {
            return _connectionStatus;
        }
    }
}
