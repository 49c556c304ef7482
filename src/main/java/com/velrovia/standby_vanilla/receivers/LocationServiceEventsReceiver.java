/*
 * Handles broadcasts about location-provider changes. It logs which providers are enabled and the
 * current location mode, and records the same in the app log on the event bus. It asks for a
 * geofence service restart only when the stored presence major mode is geo and the static geofence
 * service reference in StandByService is set. Every such broadcast also requests a remote server
 * update. Any other action is only written to the log.
 */
package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.events.RestartGeofenceServiceEvent;
import com.velrovia.standby_vanilla.events.TriggerUserResourceRemoteServerUpdateEvent;
import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.GetLocationMode;

import java.util.List;

public class LocationServiceEventsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // matches takes a regular expression, so the dots match any character. For this fixed
        // action string it works as an equality test.
        if(  intent.getAction().matches( "android.location.PROVIDERS_CHANGED" ) ) {

            Log.w("GPSEVENT", "GPS EVENT RECEIVED");

            LocationManager locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
            // Passing true returns only enabled providers, e.g. [passive, network] when GPS has
            // just been switched off.
            List<String> providers = locationManager.getProviders( true );
            Log.w("GPSEVENT", "" + providers.toString() );

            Log.w("GPSEVENT", "Location mode: " + GetLocationMode.getLocationMode( context ));

            // Also log it among the internal app logs
            BusProvider.getBus().post(new AppLogEvent()
                .setCategory("Presence")
                .setText("Location service - Location services availability changed. "
                    + "Providers: " + providers.toString()
                    + ". Mode: " + GetLocationMode.getLocationMode(context) +
                    ". "
                )
            );

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( context );
            // The empty default means a missing setting never equals geo, so no restart is
            // requested. The comparison below ignores case, so GEO also qualifies.
            String settingsPresenceMajorMode = sp.getString( context.getResources().getString( R.string.setting_presence_detection_major_key ), "" );

            // Only act when the major mode is geofencing and the geofence service exists
            if( 	settingsPresenceMajorMode.equalsIgnoreCase( "geo" )
                && StandByService.presenceGeofenceService != null
                ){

                Log.w("GPSEVENT", "The current major mode is using GEOFENCING. Since the location provider change: Restart the geofence service (so that it will check again whether or not the correct permissions are given)");

                // Request the restart of the geofence service via the event bus
                BusProvider.getBus().post( new RestartGeofenceServiceEvent( "locationserviceeventsreceiver" ) );

            }

            // Also send an immediate request to update the remote server
            BusProvider.getBus().post(new TriggerUserResourceRemoteServerUpdateEvent());

        }
        else{

            Log.w("GPSEVENT", intent.getAction().toString() );

        }

    }



}
