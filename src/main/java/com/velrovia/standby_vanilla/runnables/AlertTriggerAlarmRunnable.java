/*
 * Finds the stored alert whose question id matches the Request and starts IncomingAlarmActivity
 * with extras built from that alert's metadata. Only the first match whose metadata has a
 * "priority" entry starts the screen; if none qualifies, nothing happens. The private putExtra
 * helper turns every other value into a string and leaves out nulls, so the activity sees a
 * missing extra rather than the text "null". The feed list is scanned for an audio value and a
 * conference VoIP room id.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.Intent;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.app.IncomingAlarmActivity;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.List;
import java.util.Map;

/**
 * Opens the incoming alarm screen again for a stored alert that carries a priority, with the same
 * extras AlertRefreshRunnable gives a new one.
 */
public class AlertTriggerAlarmRunnable extends AgentRunnable<AlertTriggerAlarmRunnable.Request, AlertTriggerAlarmRunnable.Response> {

    public AlertTriggerAlarmRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void runAgent() throws Throwable {
        List<Question> questions = mAgent.getState().get("questions", new TypeUtil<List<Question>>(){});
        if (questions == null) {
            return;
        }
        for (Question alert : questions) {
            Map<String, Object> metadata = alert.getMetadata();
            // mQuestionId is the receiver of equals, so the Request must carry a non-null id;
            // alerts with another id, no metadata or no priority are skipped.
            if (!mRequest.mQuestionId.equals(alert.getQuestionID()) || metadata == null || metadata.get("priority") == null) {
                continue;
            }
            Intent intent = new Intent(mService, IncomingAlarmActivity.class);
            // Priority is the only int extra; the stored value must be an Integer, which the cast
            // unboxes.
            intent.putExtra("priority", (int) (Integer) metadata.get("priority"));
            putExtra(intent, "incidentId", metadata.get("incidentId"));
            // The metadata key "source" becomes the extra "sender", and "phonenumber" below
            // becomes "call".
            putExtra(intent, "sender", metadata.get("source"));
            putExtra(intent, "message", alert.getQuestionText());
            putExtra(intent, "location", metadata.get("location"));
            putExtra(intent, "call", metadata.get("phonenumber"));
            if (metadata.get("feed") != null) {
                // Each feed item is read as a map with "type" and "value" strings; the unchecked
                // cast relies on that shape.
                for (Map<String, String> item : (List<Map<String, String>>) metadata.get("feed")) {
                    if ("audio".equals(item.get("type"))) {
                        // With several audio items each one overwrites the extra, so the last one
                        // wins.
                        putExtra(intent, "audio", item.get("value"));
                    } else if ("metadata".equals(item.get("type")) && item.get("value").startsWith("conference_call_voip: ")) {
                        // The prefix is cut off: "conference_call_voip: room7" yields the
                        // voipRoomId "room7".
                        putExtra(intent, "voipRoomId", item.get("value").substring("conference_call_voip: ".length()));
                    }
                }
            }
            // NEW_TASK is required because the activity is started from a service context;
            // CLEAR_TASK empties the task so the alarm screen stands alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mService.startActivity(intent);
            // Returning after the first match means one run opens at most one screen.
            return;
        }
    }

    /**
     * Converts with toString, so a numeric incidentId or a location object is passed as its text.
     */
    private static void putExtra(Intent intent, String name, Object value) {
        if (value != null) {
            intent.putExtra(name, value.toString());
        }
    }

    public static class Request extends AgentRequest {
        /**
         * Must be set before the run; it is compared with equals against each stored alert's
         * question id.
         */
        String mQuestionId;

        public Request setQuestionId(String questionId) {
            mQuestionId = questionId;
            return this;
        }
    }

    public static class Response extends AgentResponse {
    }
}
