/*
 * Saves which minor location identifier is being sent, sends every identifier to the StandBy API,
 * and stores that identifier as the last known minor location only when the backend confirms it.
 * The saved identifier follows a fixed precedence: beacon uuid with major and minor first, then
 * MAC, then BSSID, then location name. A 403 answer causes one reconnect and one retry. Any other
 * error, or a second failure, is thrown to the caller.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.Settings;

import java.util.List;

import retrofit.RetrofitError;

/**
 * Sends the minor (room level) location, identified by one of: location name, WiFi BSSID, MAC,
 * or beacon uuid with major and minor. Unset identifiers are left out of the request.
 */
public class PresenceMinorLocationSetRunnable extends AgentRunnable<PresenceMinorLocationSetRunnable.Request, PresenceMinorLocationSetRunnable.Response> {

    public PresenceMinorLocationSetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        Request r = mRequest;
        // Example: uuid "u", major "1" and minor "2" give "u:1:2", even when a MAC is also set;
        // with only a BSSID and a name set, the BSSID wins.
        String value = r.mUuid != null ? r.mUuid + ":" + r.mMajor + ":" + r.mMinor
                : r.mMac != null ? r.mMac : r.mBssid != null ? r.mBssid : r.mLocationName;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext());
        // This is written before the call, so the attempt is recorded even when the request
        // throws.
        prefs.edit().putString(Settings.PRESENCE_LOCAL_LAST_ATTEMPTED_MINOR_VALUE_FIELD, value).commit();

        List<Boolean> result = null;
        // n counts the attempts left. Success sets it to 0, so the decrement ends the loop. A 403
        // while n is 2 reconnects and loops once more. A second failure sees n at 1 and is
        // rethrown.
        int n = 2;
        do {
            try {
                result = RestApi.getInstance().getStandByApi().setMinorLocationPresence(
                        r.mLocationName, r.mBssid, r.mMac, r.mUuid, r.mMajor, r.mMinor);
                n = 0;
            } catch (RetrofitError err) {
                if (n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403)
                    RestApi.getInstance().reconnect();
                else
                    throw err;
            }
        } while (--n > 0);

        // Only an answer whose first element is true counts as confirmed; a null or empty list
        // leaves the last known location unchanged.
        if (result != null && !result.isEmpty() && result.get(0)) {
            prefs.edit().putString(Settings.PRESENCE_LOCAL_LAST_KNOWN_MINOR_LOCATION_FIELD, value).commit();
        }
    }

    public static class Request extends AgentRequest {
        String mLocationName;
        String mBssid;
        String mMac;
        String mUuid;
        String mMajor;
        String mMinor;

        public Request setLocationName(String locationName) {
            mLocationName = locationName;
            return this;
        }

        public Request setBssid(String bssid) {
            mBssid = bssid;
            return this;
        }

        public Request setMac(String mac) {
            mMac = mac;
            return this;
        }

        public Request setUuid(String uuid) {
            mUuid = uuid;
            return this;
        }

        public Request setMajor(String major) {
            mMajor = major;
            return this;
        }

        public Request setMinor(String minor) {
            mMinor = minor;
            return this;
        }
    }

    public static class Response extends AgentResponse {
    }
}
