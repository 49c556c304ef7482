/*
 * Reads the alert list that the agent state keeps under "questions", drops alerts in the TRASH
 * state and hands the rest to the Response in Question's natural ordering. Nothing goes to the
 * network, so the result is only as fresh as the last write to that state key. When the key is
 * absent the Response gets an empty list rather than null.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the stored alerts that are not in the trash, newest first. AlertRefreshRunnable fetches
 * them from the backend just before.
 */
public class AlertGetRunnable extends AgentRunnable<AlertGetRunnable.Request, AlertGetRunnable.Response> {

    public AlertGetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        // The anonymous TypeUtil subclass captures the full generic type List<Question> for the
        // state lookup.
        List<Question> questions = mAgent.getState().get("questions", new TypeUtil<List<Question>>(){});
        // A fresh list, so the sort below reorders only this copy and not the stored list.
        List<Question> result = new ArrayList<>();
        if (questions != null) {
            for (Question question : questions) {
                if (question.getState() != Question.STATE.TRASH) {
                    result.add(question);
                }
            }
        }
        // Order comes from Question's compareTo, so Question must be Comparable.
        Collections.sort(result);
        mResponse.setResult(result);
    }

    public static class Request extends AgentRequest {
    }

    public static class Response extends AgentResponse {
        /**
         * Starts empty, so a Response that runAgent never fills still returns a list.
         */
        List<Question> mResult = new ArrayList<>();

        public void setResult(List<Question> result) {
            mResult = result;
        }

        public List<Question> getResult() {
            return mResult;
        }
    }
}
