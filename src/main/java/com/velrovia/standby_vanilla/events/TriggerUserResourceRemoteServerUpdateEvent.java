package com.velrovia.standby_vanilla.events;

/**
 * Has no payload. Requests an upload of the device and permission info to the backend.
 */
public class TriggerUserResourceRemoteServerUpdateEvent {

    public TriggerUserResourceRemoteServerUpdateEvent(){}
}
