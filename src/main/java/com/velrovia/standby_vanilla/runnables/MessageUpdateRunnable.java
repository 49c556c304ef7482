/*
 * Marks one message read: the backend is told first through updateMessage with the read state.
 * Only after that succeeds is the local copy changed and merged into the agent's stored messages.
 * The state strings come from MessageRefreshRunnable. The call is tried at most twice, with one
 * reconnect after a first 403 that carries a response; on any thrown error the Message object and
 * the stored messages are unchanged.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.model.Message;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.SortedSet;
import java.util.TreeSet;

import retrofit.RetrofitError;

/**
 * Marks a message read on the backend and in the stored messages.
 */
public class MessageUpdateRunnable extends AgentRunnable<MessageUpdateRunnable.Request, MessageUpdateRunnable.Response> {

    public MessageUpdateRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        Message message = mRequest.mMessage;
        // One retry at most: a first-try 403 reconnects and the decrement leaves 1; a second 403
        // is thrown.
        int n = 2;
        do {
            try {
                RestApi.getInstance().getStandByApi().updateMessage(message.getId(), MessageRefreshRunnable.STATE_READ);
                n = 0;
            } catch (RetrofitError err) {
                if (n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403)
                    RestApi.getInstance().reconnect();
                else
                    throw err;
            }
        } while (--n > 0);

        // Set after the backend call, so a failed send never marks the message read locally.
        message.setState(MessageRefreshRunnable.STATE_READ);
        // The merge keeps the given copy over the stored one.
        SortedSet<Message> updated = new TreeSet<>();
        // A one-element TreeSet feeds mergeMessagesToState, which takes a SortedSet; TreeSet needs
        // Message to be Comparable.
        updated.add(message);
        mAgent.mergeMessagesToState(updated);
    }

    public static class Request extends AgentRequest {
        /**
         * Final; runAgent changes this object's state, so the caller's Message reads as read
         * afterwards.
         */
        final Message mMessage;

        /** @param message the message to mark read */
        public Request(Message message) {
            mMessage = message;
        }
    }

    public static class Response extends AgentResponse {
    }
}
