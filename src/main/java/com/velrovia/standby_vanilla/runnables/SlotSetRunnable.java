/*
 * Sends one agenda slot to the backend's setSlot call as a map with "start", "end" and
 * "available". If the first attempt gets a 403, it reconnects and retries once. The Request
 * builder fills the three fields, and nothing is read back into the Response.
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

/**
 * Sets an agenda slot (start and end in epoch milliseconds) available or not available.
 */
public class SlotSetRunnable extends AgentRunnable<SlotSetRunnable.Request, SlotSetRunnable.Response> {

    public SlotSetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        // The long and boolean fields are boxed into the map under the keys that setSlot receives.
        Map<String, Object> slot = new HashMap<>();
        slot.put("start", mRequest.mStart);
        slot.put("end", mRequest.mEnd);
        slot.put("available", mRequest.mAvailable);
        // There are at most two attempts. A 403 on the first attempt reconnects and retries; any
        // other error, or a second failure, is rethrown.
        int n = 2;
        do {
            try {
                RestApi.getInstance().getStandByApi().setSlot(slot);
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
         * Start and end are in epoch milliseconds. Fields that were never set are sent as 0 and
         * false.
         */
        long mStart;
        long mEnd;
        boolean mAvailable;

        public Request setStart(long start) {
            mStart = start;
            return this;
        }

        public Request setEnd(long end) {
            mEnd = end;
            return this;
        }

        public Request setAvailable(boolean available) {
            mAvailable = available;
            return this;
        }
    }

    public static class Response extends AgentResponse {
    }
}
