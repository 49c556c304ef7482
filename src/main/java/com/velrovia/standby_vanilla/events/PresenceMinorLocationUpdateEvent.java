/*
 * Mutable carrier of one in-building location sighting; callers fill the fields that apply through
 * chained setters, and the rest stay null.
 */
package com.velrovia.standby_vanilla.events;

/**
 * A minor (in-building) location seen by the device: a beacon (uuid, major, minor), a MAC or a
 * WiFi BSSID. All values are kept as strings.
 */
public class PresenceMinorLocationUpdateEvent {
    private String _location;
    private String _bssid;
    private String _mac;
    /**
     * _uuid, _major and _minor together describe a beacon; being strings, unset parts stay null
     * rather than defaulting to zero.
     */
    private String _uuid;
    private String _major;
    private String _minor;

    public PresenceMinorLocationUpdateEvent(){}

    public String getLocation() {
        return _location;
    }

    public String getBssid() {
        return _bssid;
    }

    /**
     * Each setter returns this, so a sighting can be built in one expression such as new
     * PresenceMinorLocationUpdateEvent().setBssid(b).
     */
    public PresenceMinorLocationUpdateEvent setBssid(String bssid) {
        this._bssid = bssid;
        return this;
    }

    public String getMac() {
        return _mac;
    }

    public PresenceMinorLocationUpdateEvent setMac(String mac) {
        this._mac = mac;
        return this;
    }

    public String getUuid() {
        return _uuid;
    }

    public PresenceMinorLocationUpdateEvent setUuid(String uuid) {
        this._uuid = uuid;
        return this;
    }

    public String getMajor() {
        return _major;
    }

    public PresenceMinorLocationUpdateEvent setMajor(String major) {
        this._major = major;
        return this;
    }

    public String getMinor() {
        return _minor;
    }

    public PresenceMinorLocationUpdateEvent setMinor(String minor) {
        this._minor = minor;
        return this;
    }
}
