/*
 * Posts the alarm for the preset id held in the Request and reports through the Response whether
 * the backend returned an incident id. The send is tried at most twice, with one reconnect in
 * between when the first failure is a 403 carrying a response. Any other error is thrown from
 * runAgent, leaving the Response at its defaults of false and null. getResult is true exactly when
 * a non-empty list came back.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.List;

import retrofit.RetrofitError;

/**
 * Sends an alarm with a preset chosen by id; the backend answers with the id of the new incident.
 */
public class AlarmWithPresetByIdSendRunnable extends AgentRunnable<AlarmWithPresetByIdSendRunnable.Request, AlarmWithPresetByIdSendRunnable.Response> {

    public AlarmWithPresetByIdSendRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        List<String> result = null;
        // Two attempts at most: after a first-try 403 and reconnect, the decrement leaves 1 for
        // one more pass; success sets 0 so the loop ends.
        int n = 2;
        do {
            try {
                result = RestApi.getInstance().getStandByApi().sendAlarmPreset(mRequest.getPresetId());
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

        // Only the first element is used: ["inc-1", "inc-2"] gives the id "inc-1", while an empty
        // or missing list leaves mResult false.
        if (result != null && !result.isEmpty()) {
            mResponse.setNewIncidentId(result.get(0));
            mResponse.setResult(true);
        }
    }

    public static class Request extends AgentRequest {
        /**
         * Package-private so runAgent reads it directly; it is passed to sendAlarmPreset as is,
         * null included.
         */
        String mPresetId;

        public Request setPresetId(String presetId) {
            mPresetId = presetId;
            return this;
        }

        public String getPresetId() {
            return mPresetId;
        }
    }

    public static class Response extends AgentResponse {
        /**
         * Defaults to false so a thrown error or an empty reply reads as failure.
         */
        boolean mResult = false;
        String mNewIncidentId = null;

        public void setResult(boolean result) {
            mResult = result;
        }

        public boolean getResult() {
            return mResult;
        }

        public void setNewIncidentId(String newIncidentId) {
            mNewIncidentId = newIncidentId;
        }

        public String getNewIncidentId() {
            return mNewIncidentId;
        }
    }
}
