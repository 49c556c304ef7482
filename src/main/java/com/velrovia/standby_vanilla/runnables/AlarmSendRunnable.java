/*
 * Sends a composed alarm: runAgent copies the Request fields into a map, posts it with sendAlarm,
 * and on a non-empty answer stores the first element as the new incident id and marks the Response
 * successful. A 403 on the first try leads to one reconnect and a second try; any other failure is
 * thrown out of runAgent. A Response left at its defaults (false, null) means no id came back.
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
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Sends a composed alarm; the backend answers with the id of the new incident.
 */
public class AlarmSendRunnable extends AgentRunnable<AlarmSendRunnable.Request, AlarmSendRunnable.Response> {

    public AlarmSendRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        // Every key is put even when unset, so unset fields go as null and priority as 0.
        Map<String, Object> alarm = new HashMap<>();
        alarm.put("receivers", mRequest.receivers);
        alarm.put("text", mRequest.text);
        alarm.put("priority", mRequest.priority);
        alarm.put("location", mRequest.location);
        alarm.put("groupCall", mRequest.groupCall);
        alarm.put("onlyPresentAtLocationId", mRequest.onlyPresentAtLocationId);
        alarm.put("onlyUsersFromLocationId", mRequest.onlyUsersFromLocationId);

        List<String> result = null;
        // n counts the tries left. Success sets n to 0 and --n ends the loop. A 403 at n = 2
        // reconnects and --n leaves 1, so one more try runs; a second 403 sees n = 1, fails n > 1
        // and is thrown.
        int n = 2;
        do {
            try {
                result = RestApi.getInstance().getStandByApi().sendAlarm(alarm);
                n = 0;
            } catch (RetrofitError err) {
                // A RetrofitError without a response, e.g. when there is no network, has no
                // status, so it is thrown at once.
                if (n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403)
                    RestApi.getInstance().reconnect();
                else
                    throw err;
            }
        } while (--n > 0);

        // A null or empty answer leaves the Response unchanged.
        if (result != null && !result.isEmpty()) {
            mResponse.setNewIncidentId(result.get(0));
            mResponse.setResult(true);
        }
    }

    /**
     * Fields are package-private and read directly by runAgent; each setter returns this so a
     * request can be built in one chain.
     */
    public static class Request extends AgentRequest {
        List<String> receivers;
        String text;
        int priority;
        String location;
        Boolean groupCall;
        String onlyPresentAtLocationId;
        String onlyUsersFromLocationId;

        public Request setReceivers(List<String> receivers) {
            this.receivers = receivers;
            return this;
        }

        public Request setText(String text) {
            this.text = text;
            return this;
        }

        public Request setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Request setLocation(String location) {
            this.location = location;
            return this;
        }

        public Request setGroupCall(Boolean groupCall) {
            this.groupCall = groupCall;
            return this;
        }

        public Request setOnlyPresentAtLocationId(String locationId) {
            this.onlyPresentAtLocationId = locationId;
            return this;
        }

        public Request setOnlyUsersFromLocationId(String locationId) {
            this.onlyUsersFromLocationId = locationId;
            return this;
        }
    }

    public static class Response extends AgentResponse {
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
