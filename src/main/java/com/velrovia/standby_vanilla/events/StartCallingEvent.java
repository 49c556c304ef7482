package com.velrovia.standby_vanilla.events;

/**
 * Requests a call to the user with the given uuid.
 */
public class StartCallingEvent {
    private String _uuid;

    public StartCallingEvent(){}

    public String getUuid() {
        return _uuid;
    }

    public StartCallingEvent setUuid(String uuid) {
        this._uuid = uuid;
        return this;
    }
}
