/*
 * Filters the messages held in the agent state down to one box and drops those in the trash state,
 * with no network call. Both comparisons ignore case, so a message in box "Inbox" matches a
 * request for "inbox". The result keeps the iteration order of the stored SortedSet.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.model.Message;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

/**
 * Lists the stored messages of one box that are not in the trash, newest first.
 * MessageRefreshRunnable fetches them from the backend just before.
 */
public class MessagesGetRunnable extends AgentRunnable<MessagesGetRunnable.Request, MessagesGetRunnable.Response> {

    public MessagesGetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        // Null when nothing is stored yet, which gives an empty result.
        SortedSet<Message> messages = mAgent.getMessagesFromState();
        List<Message> result = new ArrayList<>();
        if (messages != null) {
            for (Message message : messages) {
                // mRequest.mBox is the receiver, so the box must be non-null; a message with a
                // null box is left out, while one with a null state is kept because it does not
                // equal the trash state.
                if (mRequest.mBox.equalsIgnoreCase(message.getBox())
                        && !MessageRefreshRunnable.STATE_TRASH.equalsIgnoreCase(message.getState())) {
                    result.add(message);
                }
            }
        }
        mResponse.setResult(result);
    }

    public static class Request extends AgentRequest {
        /**
         * The box name to match, fixed at construction.
         */
        final String mBox;

        public Request(String box) {
            mBox = box;
        }
    }

    public static class Response extends AgentResponse {
        /**
         * Starts empty so an unfilled Response never returns null.
         */
        List<Message> mResult = new ArrayList<>();

        public void setResult(List<Message> result) {
            mResult = result;
        }

        public List<Message> getResult() {
            return mResult;
        }
    }
}
