package com.velrovia.standby_vanilla.events;

/**
 * Has no payload. Requests a WiFi SSID presence check.
 */
public class RequestSSIDPresenceCheckEvent {

    public RequestSSIDPresenceCheckEvent(){}
}
