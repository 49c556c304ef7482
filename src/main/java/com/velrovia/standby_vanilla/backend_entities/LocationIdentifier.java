package com.velrovia.standby_vanilla.backend_entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A location and the WiFi SSIDs that identify it.
 */
public class LocationIdentifier {

    private String uuid;
    private String locationName;
    private List<String> ssids;

    public String getUuid() {
        return uuid;
    }

    public String getLocationName() {
        return locationName;
    }

    /** Never null. */
    public List<String> getSsids() {
        return ssids == null ? new ArrayList<String>() : ssids;
    }
}
