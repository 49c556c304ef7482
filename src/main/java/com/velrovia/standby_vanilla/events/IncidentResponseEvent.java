package com.velrovia.standby_vanilla.events;

/**
 * Values are fixed at construction. response true means accepted, false rejected.
 */
public class IncidentResponseEvent {
    private String _incidentId;
    private boolean _response;

    public IncidentResponseEvent(String incidentId, boolean response){
        this._incidentId = incidentId;
        this._response = response;
    }

    public String getIncidentId() {
        return _incidentId;
    }

    public boolean getResponse() {
        return _response;
    }
}
