package com.velrovia.standby_vanilla.events;

/**
 * Has no payload. Requests a reload of all users.
 */
public class RequestUsersReloadEvent {

    public RequestUsersReloadEvent(){}
}
