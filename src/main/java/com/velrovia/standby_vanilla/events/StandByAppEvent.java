package com.velrovia.standby_vanilla.events;

/**
 * Values are fixed at construction; the timestamp is taken then, in epoch milliseconds. Only the
 * latest event of each type is kept.
 */
public class StandByAppEvent {
    private String _eventType;
    private String _extraData;
    private long _timestamp;

    public StandByAppEvent(String eventType, String extraData){
        this._eventType = eventType;
        this._extraData = extraData;
        this._timestamp = System.currentTimeMillis();
    }

    public String getEventType() {
        return _eventType;
    }

    public String getExtraData() {
        return _extraData;
    }

    public long getTimestamp() {
        return _timestamp;
    }
}
