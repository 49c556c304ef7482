/*
 * Fetches every member's presence and picks the entry whose "uuid" equals the agent's username. It
 * copies that entry's present flag, mode, location and location id into preferences, then posts a
 * PresenceUpdateEvent with the state. A static counter shared by all runs tags each refresh, so
 * that only the most recently started run writes its result. A first 403 causes a reconnect and a
 * retry; other failures propagate.
 */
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

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.RetrofitError;

/**
 * Reads the user's own presence from the backend (the own entry of the members' presences) into
 * the local presence preferences and posts a PresenceUpdateEvent. The last known location is kept
 * when the backend reports none, and the answer is dropped when a later refresh started meanwhile.
 */
public class PresenceRefreshRunnable extends AgentRunnable<PresenceRefreshRunnable.Request, PresenceRefreshRunnable.Response> {

    /**
     * This counter is shared by every instance, and each run increments it once before fetching.
     */
    private static final AtomicInteger sStarted = new AtomicInteger();

    public PresenceRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void runAgent() throws Throwable {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext());
        // Example: run A takes 1 and run B takes 2. When A's answer arrives the counter reads 2,
        // so A returns without writing, even if B has already finished.
        int started = sStarted.incrementAndGet();
        List<HashMap<String, Object>> members = null;
        int n = 2;
        do {
            try {
                members = RestApi.getInstance().getStandByApi().getAllMembersPresence();
                n = 0;
            } catch (RetrofitError err) {
                if (n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403)
                    RestApi.getInstance().reconnect();
                else
                    throw err;
            }
        } while (--n > 0);

        // A refresh started meanwhile has a newer answer
        if (started != sStarted.get()) {
            return;
        }
        for (HashMap<String, Object> member : members) {
            if (!member.get("uuid").equals(mAgent.getUsername())) {
                continue;
            }
            Map<String, Object> presence = (Map<String, Object>) member.get("presence");
            // Boolean.TRUE.equals maps a missing or non-Boolean "present" value to NOT_PRESENT
            // instead of throwing.
            Settings.PRESENCE_STATES state = Boolean.TRUE.equals(presence.get("present")) ?
                    Settings.PRESENCE_STATES.PRESENT : Settings.PRESENCE_STATES.NOT_PRESENT;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(Settings.PRESENCE_LOCAL_LAST_KNOWN_STATE_FIELD, state.toString());
            if (presence.get("mode") != null) {
                // Locale.ROOT keeps the upper-casing independent of the device language.
                editor.putString(Settings.PRESENCE_LOCAL_LAST_KNOWN_MODE_FIELD, presence.get("mode").toString().toUpperCase(Locale.ROOT));
            }
            Object location = presence.get("location");
            // A null or empty location keeps the stored location and its id. When a location is
            // written, its id is written with it, even when the id is null, so the two stay
            // paired.
            if (location != null && !location.toString().isEmpty()) {
                Object locationId = presence.get("locationId");
                editor.putString(Settings.PRESENCE_LOCAL_LAST_KNOWN_LOCATION_FIELD, location.toString());
                editor.putString(Settings.PRESENCE_LOCAL_LAST_KNOWN_LOCATION_ID_FIELD, locationId == null ? null : locationId.toString());
            }
            // The commit is synchronous and happens before the event is posted, so subscribers
            // that read preferences see the new values.
            editor.commit();
            BusProvider.getBus().post(new PresenceUpdateEvent().setPresenceState(state));
            // Only the first matching member is used. When no member matches, nothing is written
            // and no event is posted.
            return;
        }
    }

    public static class Request extends AgentRequest {
    }

    public static class Response extends AgentResponse {
    }
}
