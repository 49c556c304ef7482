package com.velrovia.standby_vanilla.events;

/**
 * Has no payload. Requests a keep-alive signal to the backend.
 */
public class TriggerKeepAliveSignalToRemoteServerEvent {

    public TriggerKeepAliveSignalToRemoteServerEvent(){}
}
