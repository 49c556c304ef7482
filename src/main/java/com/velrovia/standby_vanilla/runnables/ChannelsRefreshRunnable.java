/*
 * Reads the channel map from the backend and mirrors two of its entries into two preference keys,
 * writing both in one editor commit. The request is tried at most twice, reconnecting once after a
 * first 403 with a response. Any other failure throws before the editor is opened, so the stored
 * numbers stay as they were. Each value is stored with toString, so a number in the reply is saved
 * as its text.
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

import java.util.Map;

import retrofit.RetrofitError;

/**
 * Fetches the user's channels and keeps the phone ("phone") and conference call ("conference")
 * numbers in the preferences; a missing channel removes its key.
 */
public class ChannelsRefreshRunnable extends AgentRunnable<ChannelsRefreshRunnable.Request, ChannelsRefreshRunnable.Response> {

    public ChannelsRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        Map<String, Object> channels = null;
        // One retry at most: after a first-try 403 and reconnect, the decrement leaves 1; success
        // sets 0 and ends the loop.
        int n = 2;
        do {
            try {
                channels = RestApi.getInstance().getStandByApi().getChannels();
                n = 0;
            } catch (RetrofitError err) {
                // An error without an HTTP response, such as a network failure, is thrown at once;
                // only a first-attempt 403 earns the reconnect.
                if (n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403)
                    RestApi.getInstance().reconnect();
                else
                    throw err;
            }
        } while (--n > 0);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext()).edit();
        // A null channel map is handled like a map without either key, so both numbers are
        // removed.
        Object phone = channels == null ? null : channels.get("phone");
        Object conference = channels == null ? null : channels.get("conference");
        // The two keys are set independently: a reply with only "phone" stores it and removes the
        // conference number.
        if (phone != null) editor.putString(Settings.SETTING_PHONENUMBER, phone.toString());
        else editor.remove(Settings.SETTING_PHONENUMBER);
        if (conference != null) editor.putString(Settings.SETTING_PHONENUMBER_CONFERENCE, conference.toString());
        else editor.remove(Settings.SETTING_PHONENUMBER_CONFERENCE);
        // One commit applies both changes together.
        editor.commit();
    }

    public static class Request extends AgentRequest {
    }

    public static class Response extends AgentResponse {
    }
}
