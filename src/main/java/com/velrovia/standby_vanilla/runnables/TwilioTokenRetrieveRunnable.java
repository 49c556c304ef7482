/*
 * Requests a voice access token from the backend and, when one arrives, stores the first returned
 * string in the runnable's response for callers to read through getToken(). Success and failure
 * each post a VoipAppLogEvent for the "Push to talk" screen on the bus, and failure also adds a
 * Crashlytics log line. There is no retry loop here.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.events.logevents.VoipAppLogEvent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

public class TwilioTokenRetrieveRunnable extends
        AgentRunnable<TwilioTokenRetrieveRunnable.Request, TwilioTokenRetrieveRunnable.Response> {

    private String accessToken;

    public TwilioTokenRetrieveRunnable(MobileAgent agent, Request request,
                                       Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {

        // Nothing is caught here, so any exception from the REST call propagates out of runAgent.
        List<String> response = RestApi.getInstance().getStandByApi().twilioToken();


        // Only the first list element is used as the token; a null or empty list is treated as
        // failure.
        if (response != null && response.size() > 0){
            accessToken = response.get(0);

            mResponse.setToken(response.get(0));


            BusProvider.getBus().post(
                    new VoipAppLogEvent()
                            .setScreen("Push to talk")
                            .setText("VoiP: AccessToken received"));
        } else {
            BusProvider.getBus().post(
                    new VoipAppLogEvent()
                            .setScreen("Push to talk")
                            .setText("VoiP: AccessToken get failed"));

            // Crashlytics log() only records a breadcrumb line that is attached to later crash
            // reports; it does not send a report by itself.
            FirebaseCrashlytics.getInstance().log("voip_token_failed");
        }
    }

    public static class Request extends AgentRequest {}

    public static class Response extends AgentResponse {
        String accessToken;

        public void setToken(String token){
            accessToken = token;
        };

        public String getToken(){
            return accessToken;
        }
    }

}
