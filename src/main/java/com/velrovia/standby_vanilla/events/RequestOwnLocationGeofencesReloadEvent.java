package com.velrovia.standby_vanilla.events;

/**
 * Has no payload. Requests a reload of the user's own location geofences.
 */
public class RequestOwnLocationGeofencesReloadEvent {

    public RequestOwnLocationGeofencesReloadEvent(){}
}
