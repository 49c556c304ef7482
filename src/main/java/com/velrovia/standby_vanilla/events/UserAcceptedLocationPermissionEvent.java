package com.velrovia.standby_vanilla.events;

/**
 * Has no payload. Signals that the user granted location permission.
 */
public class UserAcceptedLocationPermissionEvent {

    public UserAcceptedLocationPermissionEvent(){}
}
