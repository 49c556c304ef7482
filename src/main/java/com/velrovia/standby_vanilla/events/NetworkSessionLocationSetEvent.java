package com.velrovia.standby_vanilla.events;

/**
 * The location name chosen for the current network session; bssid, when set, is learned for it.
 */
public class NetworkSessionLocationSetEvent {
    private String _locationName;
    private String _bssid;

    public NetworkSessionLocationSetEvent(){}

    public String getLocationName() {
        return _locationName;
    }

    public NetworkSessionLocationSetEvent setLocationName(String locationName) {
        this._locationName = locationName;
        return this;
    }

    public String getBssid() {
        return _bssid;
    }

    public NetworkSessionLocationSetEvent setBssid(String bssid) {
        this._bssid = bssid;
        return this;
    }
}
