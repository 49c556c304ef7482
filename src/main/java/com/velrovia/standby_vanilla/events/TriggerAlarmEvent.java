/*
 * Mutable alarm request built with chained setters: receivers, text, priority, location, an
 * optional filter location id and a group-call flag.
 */
package com.velrovia.standby_vanilla.events;

import java.util.List;

/**
 * Requests a custom alarm. locationIdForFilters may be null (no filter).
 */
public class TriggerAlarmEvent {
    /**
     * setReceivers stores the caller's list reference, so later changes to that list show through
     * this event.
     */
    private List<String> _receivers;
    private String _text;
    /**
     * An int, so an unset priority reads as 0.
     */
    private int _priority;
    /**
     * Free-text location, held apart from the id used for filters.
     */
    private String _location;
    private String _locationIdForFilters;
    /**
     * Boxed, so unlike priority it reads null when never set, which callers can tell apart from
     * false.
     */
    private Boolean _groupCall;

    public TriggerAlarmEvent(){}

    public List<String> getReceivers() {
        return _receivers;
    }

    public TriggerAlarmEvent setReceivers(List<String> receivers) {
        this._receivers = receivers;
        return this;
    }

    public String getText() {
        return _text;
    }

    public TriggerAlarmEvent setText(String text) {
        this._text = text;
        return this;
    }

    public int getPriority() {
        return _priority;
    }

    public TriggerAlarmEvent setPriority(int priority) {
        this._priority = priority;
        return this;
    }

    public String getLocation() {
        return _location;
    }

    public TriggerAlarmEvent setLocation(String location) {
        this._location = location;
        return this;
    }

    public String getLocationIdForFilters() {
        return _locationIdForFilters;
    }

    public TriggerAlarmEvent setLocationIdForFilters(String locationIdForFilters) {
        this._locationIdForFilters = locationIdForFilters;
        return this;
    }

    public Boolean getGroupCall() {
        return _groupCall;
    }

    public TriggerAlarmEvent setGroupCall(Boolean groupCall) {
        this._groupCall = groupCall;
        return this;
    }
}
