/*
 * Fetches a user's profile data as a map and stores it in the runnable's response. With no UUID in
 * the request the caller's own data is requested, otherwise the data of the user with that UUID. A
 * 403 on the first attempt triggers a reconnect and one retry, and any other RetrofitError, or a
 * failure on the retry, is rethrown so setData is never reached.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class UserDataRefreshRunnable extends
        AgentRunnable<UserDataRefreshRunnable.Request, UserDataRefreshRunnable.Response> {

    public UserDataRefreshRunnable(MobileAgent agent, Request request,
                                   Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Exception {
        int retryCount = 2;
        // This empty map is replaced by the call's result; it only reaches setData if a call
        // completes without throwing.
        Map<String, Object> userData = new HashMap<>();

        do {
            try {
                // A null UUID selects getOwnUserData(); any non-null UUID is passed to
                // getUserData.
                userData = mRequest.getUuid() == null ?
                        RestApi.getInstance().getStandByApi().getOwnUserData() :
                        RestApi.getInstance().getStandByApi().getUserData(mRequest.getUuid());
                // Setting retryCount to 0 makes the decrement yield -1, so the loop ends after a
                // success.
                retryCount = 0;
            } catch (RetrofitError t) {
                // retry once after reconnecting if the first attempt was rejected with a 403
                if (retryCount > 1 && t.getResponse() != null && t.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    // Errors without a 403 response, and any failure on the second attempt,
                    // propagate and leave the response data unset.
                    throw t;
                }
            }
        } while (--retryCount > 0);

        mResponse.setData(userData);
    }

    /**
     * Leaving the UUID unset makes runAgent fetch the caller's own data.
     */
    public static class Request extends AgentRequest {
        private String _uuid = null;

        public Request setUuid(final String uuid) {
            _uuid = uuid;
            return this;
        }

        public String getUuid() {
            return _uuid;
        }
    }

    public static class Response extends AgentResponse {
        Map<String, Object> mData = null;

        public void setData(Map<String, Object> data) {
            mData = data;
        }

        public Map<String, Object> getData() {
            return mData;
        }
    }

}
