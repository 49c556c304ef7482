/*
 * Sends a yes or no answer for one incident as the strings "accepted" or "rejected" through
 * updateAlarmResponseStatus. The incident id is copied into the Response before the network call.
 * The send is tried at most twice, reconnecting once after a first 403 that carries a response.
 * Other errors propagate out of runAgent.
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
 * Sends the user's answer to an incident ("accepted" or "rejected"). The response names the
 * incident even when sending fails.
 */
public class IncidentResponseSetRunnable extends AgentRunnable<IncidentResponseSetRunnable.Request, IncidentResponseSetRunnable.Response> {

    public IncidentResponseSetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        // Set first so a thrown error cannot skip it.
        mResponse.setIncidentId(mRequest.mIncidentId);
        // A first-try 403 reconnects and the decrement leaves 1 for one more attempt; success sets
        // 0 and ends the loop.
        int n = 2;
        do {
            try {
                RestApi.getInstance().getStandByApi().updateAlarmResponseStatus(
                        mRequest.mIncidentId, mRequest.mResponse ? "accepted" : "rejected");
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
         * Passed to the backend as is and echoed in the Response.
         */
        String mIncidentId;
        /**
         * Defaults to false, so a Request built without setResponse sends "rejected".
         */
        boolean mResponse;

        public Request setIncidentId(String incidentId) {
            mIncidentId = incidentId;
            return this;
        }

        public Request setResponse(boolean response) {
            mResponse = response;
            return this;
        }
    }

    public static class Response extends AgentResponse {
        String mIncidentId;

        public void setIncidentId(String incidentId) {
            mIncidentId = incidentId;
        }

        public String getIncidentId() {
            return mIncidentId;
        }
    }
}
