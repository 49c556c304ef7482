package com.velrovia.standby_vanilla.runnables;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.events.PresenceUpdateEvent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.Settings;

import java.util.List;

import retrofit.RetrofitError;

/**
 * Sets the user present or not present by hand. On success the local presence is MANUAL with the
 * new state (and location, when given), and a PresenceUpdateEvent is posted.
 */
public class PresenceManualLocationSetRunnable extends AgentRunnable<PresenceManualLocationSetRunnable.Request, PresenceManualLocationSetRunnable.Response> {

    /**
     * Takes the agent, the request and response it fills, and the service whose context gives the
     * preferences.
     */
    public PresenceManualLocationSetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        List<Boolean> result = null;
        // One retry at most: a first-try 403 reconnects and the decrement leaves 1; a second 403
        // is thrown.
        int n = 2;
        do {
            try {
                result = RestApi.getInstance().getStandByApi().setManualPresence(mRequest.mState, mRequest.mLocation);
                n = 0;
            } catch (RetrofitError err) {
                if (n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403)
                    RestApi.getInstance().reconnect();
                else
                    throw err;
            }
        } while (--n > 0);

        // The first element is unboxed and decides alone: [true, false] is a success, and [false]
        // or an empty list changes nothing.
        if (result != null && !result.isEmpty() && result.get(0)) {
            // true maps to PRESENT and false to NOT_PRESENT.
            Settings.PRESENCE_STATES state = mRequest.mState ? Settings.PRESENCE_STATES.PRESENT : Settings.PRESENCE_STATES.NOT_PRESENT;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext()).edit();
            editor.putString(Settings.PRESENCE_LOCAL_LAST_KNOWN_MODE_FIELD, Settings.PRESENCE_MODES.MANUAL.toString());
            editor.putString(Settings.PRESENCE_LOCAL_LAST_KNOWN_STATE_FIELD, state.toString());
            // Without a location the last known location stays as it was; it is not cleared.
            if (mRequest.mLocation != null) {
                editor.putString(Settings.PRESENCE_LOCAL_LAST_KNOWN_LOCATION_FIELD, mRequest.mLocation);
            }
            // The commit comes before the event, so listeners that read these preferences see the
            // new values.
            editor.commit();
            mResponse.setResult(true);
            // Posted directly from the running thread, unlike the geofence refresh, which posts
            // through the main looper.
            BusProvider.getBus().post(new PresenceUpdateEvent().setPresenceState(state));
        }
    }

    public static class Request extends AgentRequest {
        /**
         * true asks for present and false for not present; the default is false.
         */
        boolean mState;
        /**
         * Optional; it is sent to the backend as is, and when null the stored location is left
         * alone.
         */
        String mLocation;

        public Request setState(boolean state) {
            mState = state;
            return this;
        }

        public Request setLocation(String location) {
            mLocation = location;
            return this;
        }
    }

    public static class Response extends AgentResponse {
        /**
         * Stays false unless the backend confirmed the change with a leading true.
         */
        boolean mResult = false;

        public void setResult(boolean result) {
            mResult = result;
        }

        public boolean getResult() {
            return mResult;
        }
    }
}
