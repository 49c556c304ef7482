/*
 * Downloads every member as a map from uuid to User, stores that map whole under the "users" state
 * key, then derives a name map for the preferences. The fetch is tried at most twice, with one
 * reconnect only after a first 403 that carries a response. Any other failure is thrown before
 * state or preferences change. The state is written before the names are built, so both are
 * updated by the time commit returns.
 */
package com.velrovia.standby_vanilla.runnables;

import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.model.User;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.Settings;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Fetches all members of the domain into the agent state ("users", keyed by uuid) and keeps
 * their display names in the preferences as a JSON object {uuid: "First Last"}.
 */
public class AllMembersGetRunnable extends AgentRunnable<AllMembersGetRunnable.Request, AllMembersGetRunnable.Response> {

    public AllMembersGetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        Map<String, User> users = null;
        // After a first-try 403 and reconnect, the decrement leaves 1 for a single retry; success
        // sets 0 and ends the loop.
        int n = 2;
        do {
            try {
                users = RestApi.getInstance().getStandByApi().getAllMembers();
                n = 0;
            } catch (RetrofitError err) {
                // An error without an HTTP response is thrown at once; only a first-attempt 403
                // leads to a reconnect.
                if (n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403)
                    RestApi.getInstance().reconnect();
                else
                    throw err;
            }
        } while (--n > 0);

        // The User objects are kept whole here; the preference map below keeps only names.
        mAgent.getState().put("users", users);

        Map<String, String> names = new HashMap<>();
        for (Map.Entry<String, User> entry : users.entrySet()) {
            User user = entry.getValue();
            // Missing parts become empty before joining and trim removes the leftover space: first
            // "Jo" with last null gives "Jo " and then "Jo"; both null give an empty name.
            String name = (user.getFirstName() == null ? "" : user.getFirstName()) + " "
                    + (user.getLastName() == null ? "" : user.getLastName());
            // Keys are the same uuids as in the state map, so a name is found by a user's key.
            names.put(entry.getKey(), name.trim());
        }
        // The whole name map is replaced on each run, so members no longer returned vanish from it
        // too.
        PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext()).edit()
                .putString(Settings.ALL_USERS_NAMES, JOM.getInstance().writeValueAsString(names))
                .commit();
    }

    public static class Request extends AgentRequest {
    }

    public static class Response extends AgentResponse {
    }
}
