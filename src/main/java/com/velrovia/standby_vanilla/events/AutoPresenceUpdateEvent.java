package com.velrovia.standby_vanilla.events;

/**
 * Requests an automatic presence update: present or not at the given location name.
 */
public class AutoPresenceUpdateEvent {
    private boolean _state;
    private String _location;

    public AutoPresenceUpdateEvent(){}

    public boolean getState() {
        return _state;
    }

    public AutoPresenceUpdateEvent setState(boolean state) {
        this._state = state;
        return this;
    }

    public String getLocation() {
        return _location;
    }

    public AutoPresenceUpdateEvent setLocation(String location) {
        this._location = location;
        return this;
    }
}
