package com.velrovia.standby_vanilla.agent;

/**
 * Base of the responses that runnables fill; carries the failure of a run, if any.
 */
public class AgentResponse {
    private Throwable mException;

    public AgentResponse() {
    }

    public AgentResponse(Throwable exception) {
        mException = exception;
    }

    public Throwable getException() {
        return mException;
    }

    public void setException(Throwable exception) {
        mException = exception;
    }
}
