package com.velrovia.standby_vanilla.events;

/**
 * Has no payload. Requests one presence repeat right away.
 */
public class RequestInstantPresenceRepeatEvent {

    public RequestInstantPresenceRepeatEvent(){}
}
