/*
 * An event holding only an origin string, set once in the constructor.
 */
package com.velrovia.standby_vanilla.events;

public class TriggerSilentAlarmEvent {
    private String _origin;

    public TriggerSilentAlarmEvent(String origin){
        this._origin = origin;
    }
    public String getOrigin(){
        return _origin;
    }
}
