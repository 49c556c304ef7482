package com.velrovia.standby_vanilla.agent;

/**
 * Base of the requests that runnables take; also posted on the bus as commands.
 */
public abstract class AgentRequest {
}
