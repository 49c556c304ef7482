package com.velrovia.standby_vanilla.events;

/**
 * Has no payload. Requests a reload of the group members.
 */
public class RequestGroupsReloadEvent {

    public RequestGroupsReloadEvent(){}
}
