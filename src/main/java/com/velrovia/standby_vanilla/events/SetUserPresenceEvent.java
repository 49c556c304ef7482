/*
 * Mutable request to change the user's presence, built with chained setters; it names the
 * transition kind, the wanted presence, the location by name and id, and whether a failed update
 * should warn.
 */
package com.velrovia.standby_vanilla.events;

/**
 * Sets the user's presence. A null transition type is handled as SSID.
 */
public class SetUserPresenceEvent {

    /**
     * The two transition kinds a presence change is tagged with.
     */
    public enum TYPE {
        SSID,
        GEO
    }

    private TYPE _transitionType;
    /**
     * Primitive, so an event built without setPresence asks for absence (false).
     */
    private boolean _presence;
    private String _ssid;
    private String _locationName;
    private String _locationId;
    /**
     * Also false unless set, so the warning is opt-in per event.
     */
    private boolean _doWarnAboutFailedUpdate;

    public SetUserPresenceEvent(){}

    public TYPE getTransitionType() {
        return _transitionType;
    }

    public SetUserPresenceEvent setTransitionType(TYPE transitionType) {
        this._transitionType = transitionType;
        return this;
    }

    public boolean getPresence() {
        return _presence;
    }

    public SetUserPresenceEvent setPresence(boolean presence) {
        this._presence = presence;
        return this;
    }

    public String getSsid() {
        return _ssid;
    }

    public String getLocationName() {
        return _locationName;
    }

    public SetUserPresenceEvent setLocationName(String locationName) {
        this._locationName = locationName;
        return this;
    }

    public String getLocationId() {
        return _locationId;
    }

    public SetUserPresenceEvent setLocationId(String locationId) {
        this._locationId = locationId;
        return this;
    }

    public boolean getDoWarnAboutFailedUpdate() {
        return _doWarnAboutFailedUpdate;
    }

    public SetUserPresenceEvent setDoWarnAboutFailedUpdate(boolean doWarnAboutFailedUpdate) {
        this._doWarnAboutFailedUpdate = doWarnAboutFailedUpdate;
        return this;
    }
}
