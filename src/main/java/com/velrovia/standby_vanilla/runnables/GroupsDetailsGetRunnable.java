/*
 * Hands the group list returned by getGroups straight to the Response without touching state or
 * preferences. Each group is a map of field names to values as decoded from the reply. The call is
 * tried at most twice, with one reconnect when the first try fails with a 403 that has a response.
 * Other errors are thrown, leaving mResult null.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Fetches the user's groups with their members.
 */
public class GroupsDetailsGetRunnable extends AgentRunnable<GroupsDetailsGetRunnable.Request, GroupsDetailsGetRunnable.Response> {

    public GroupsDetailsGetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        // After a first-try 403 and reconnect, the decrement leaves 1 for one more pass; a second
        // 403 is thrown.
        int n = 2;
        do {
            try {
                // Set inside the try, so the result is only written once the call returns.
                mResponse.setResult(RestApi.getInstance().getStandByApi().getGroups());
                n = 0;
            } catch (RetrofitError err) {
                if (n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403)
                    RestApi.getInstance().reconnect();
                else
                    throw err;
            }
        } while (--n > 0);
    }

    public static class Request extends AgentRequest {
    }

    public static class Response extends AgentResponse {
        /**
         * Null until a call succeeds; unlike the list results of some other Responses, it has no
         * empty default.
         */
        List<HashMap<String, Object>> mResult;

        public void setResult(List<HashMap<String, Object>> result) {
            mResult = result;
        }

        public List<HashMap<String, Object>> getResult() {
            return mResult;
        }
    }
}
