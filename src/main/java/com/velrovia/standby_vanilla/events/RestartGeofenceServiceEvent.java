package com.velrovia.standby_vanilla.events;

/**
 * Helper Bus Event class used to request a restart of the geofence service
 */
public class RestartGeofenceServiceEvent {

    private String _origin = null;

    /**
     * This form leaves origin null, so subscribers must handle a missing origin.
     */
    public RestartGeofenceServiceEvent(){}

    public RestartGeofenceServiceEvent(String origin){
        this._origin = origin;
    }

    public String getOrigin(){
        return _origin;
    }
}
