package com.velrovia.standby_vanilla.events;

/**
 * Has no payload. Requests a reload of the backend settings and location data.
 */
public class RequestSettingsReloadEvent {

    public RequestSettingsReloadEvent(){}
}
