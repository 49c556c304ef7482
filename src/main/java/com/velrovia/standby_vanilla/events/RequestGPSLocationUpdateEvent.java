/*
 * An immutable event holding a delay value and an origin string, both fixed in the constructor;
 * the origin may be null.
 */
package com.velrovia.standby_vanilla.events;

public class RequestGPSLocationUpdateEvent {
    private int _delay;
    private String _origin = null;

    public RequestGPSLocationUpdateEvent(int delay, String origin){
        this._delay = delay;
        this._origin = origin;
    }

    public int getDelay() {
        return _delay;
    }

    public String getOrigin(){
        return _origin;
    }

}
