/*
 * Marks one alert read in two places, in order: first on the backend via updateAlert, then in the
 * copy kept under "questions" in the agent state, which is written back through
 * persistQuestionsToState. The backend call is tried at most twice, with one reconnect after a
 * first 403 that has a response. If the call throws, the stored list is left as it was, although
 * the Request's Question object is already set to READ. Stored alerts are matched with
 * Question.equals.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.List;

import retrofit.RetrofitError;

/**
 * Marks an alert read on the backend and in the stored alerts.
 */
public class AlertUpdateQuestionRunnable extends AgentRunnable<AlertUpdateQuestionRunnable.Request, AlertUpdateQuestionRunnable.Response> {

    public AlertUpdateQuestionRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        Question question = mRequest.mQuestion;
        // Set before sending because the whole Question object, with its new state, is passed to
        // updateAlert.
        question.setState(Question.STATE.READ);
        // Allows one retry: a first-try 403 reconnects and the decrement leaves 1 for one more
        // pass.
        int n = 2;
        do {
            try {
                RestApi.getInstance().getStandByApi().updateAlert(question.getQuestionID(), question);
                n = 0;
            } catch (RetrofitError err) {
                if (n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403)
                    RestApi.getInstance().reconnect();
                else
                    throw err;
            }
        } while (--n > 0);

        List<Question> questions = mAgent.getState().get("questions", new TypeUtil<List<Question>>(){});
        if (questions != null) {
            // Every stored alert equal to the sent one is set READ, so duplicates are all updated.
            for (Question stored : questions) {
                if (stored.equals(question)) {
                    stored.setState(Question.STATE.READ);
                }
            }
            // The list is persisted only when the key existed, so a missing list is not created
            // here.
            mAgent.persistQuestionsToState(questions);
        }
    }

    public static class Request extends AgentRequest {
        /**
         * Final and set only by the constructor, so the Request always names one alert; runAgent
         * mutates this object.
         */
        final Question mQuestion;

        /** @param question the alert to mark read */
        public Request(Question question) {
            mQuestion = question;
        }
    }

    public static class Response extends AgentResponse {
    }
}
