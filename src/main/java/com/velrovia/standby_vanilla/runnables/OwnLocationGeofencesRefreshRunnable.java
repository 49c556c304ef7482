/*
 * Fetches the geofence list, serializes it to JSON and compares that text with the copy kept in
 * the preferences. Only when the text differs is the new JSON committed and a
 * RestartGeofenceServiceEvent posted on the main thread. Repeated refreshes with the same
 * geofences therefore cause no restart. The fetch is tried at most twice, reconnecting once after
 * a first 403 with a response; other errors throw before the preferences are read.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.events.RestartGeofenceServiceEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.Settings;

import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Fetches the geofences of the user's own location and keeps them as JSON in the preferences.
 * When they changed, the geofence service is asked to restart with them.
 */
public class OwnLocationGeofencesRefreshRunnable extends AgentRunnable<OwnLocationGeofencesRefreshRunnable.Request, OwnLocationGeofencesRefreshRunnable.Response> {

    public OwnLocationGeofencesRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        List<HashMap<String, Object>> geofences = null;
        // After a first-try 403 and reconnect, the decrement leaves 1 for a single retry; success
        // sets 0 and ends the loop.
        int n = 2;
        do {
            try {
                geofences = RestApi.getInstance().getStandByApi().getOwnLocationGeofences();
                n = 0;
            } catch (RetrofitError err) {
                if (n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403)
                    RestApi.getInstance().reconnect();
                else
                    throw err;
            }
        } while (--n > 0);

        // The comparison below is on this text, so the same geofences in a different list order
        // count as a change.
        String json = JOM.getInstance().writeValueAsString(geofences);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext());
        // The null default means that on a first run, with nothing stored, the text always differs
        // and the restart is posted.
        if (!json.equals(prefs.getString(Settings.SETTING_OWN_LOCATION_GEOFENCES, null))) {
            // commit is synchronous, so the stored value is already new when the event is queued.
            prefs.edit().putString(Settings.SETTING_OWN_LOCATION_GEOFENCES, json).commit();
            // The restart handler needs a Looper, so it is posted from the main thread.
            new Handler(Looper.getMainLooper()).post(() ->
                    BusProvider.getBus().post(new RestartGeofenceServiceEvent("ownlocationgeofences")));
        }
    }

    public static class Request extends AgentRequest {
    }

    public static class Response extends AgentResponse {
    }
}
