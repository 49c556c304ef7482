/*
 * Passes the uuid from the Request to the backend's startCall. A first 403 causes one reconnect
 * and a retry, and every other failure is thrown to the caller. Nothing is returned in the
 * Response.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import retrofit.RetrofitError;

/**
 * Asks the backend to set up a call to the user with the given uuid.
 */
public class StartCallingRunnable extends AgentRunnable<StartCallingRunnable.Request, StartCallingRunnable.Response> {

    public StartCallingRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        // n counts the attempts left. Success sets it to 0, a first 403 reconnects and loops once
        // more, and a second failure is rethrown.
        int n = 2;
        do {
            try {
                RestApi.getInstance().getStandByApi().startCall(mRequest.mUuid);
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
        /**
         * This stays null when setUuid was never called, and it is passed to startCall unchanged.
         */
        String mUuid;

        public Request setUuid(String uuid) {
            mUuid = uuid;
            return this;
        }
    }

    public static class Response extends AgentResponse {
    }
}
