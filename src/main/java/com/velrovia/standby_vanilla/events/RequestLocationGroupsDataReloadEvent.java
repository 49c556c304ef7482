package com.velrovia.standby_vanilla.events;

/**
 * Has no payload. Subscribers react to the event type alone.
 */
public class RequestLocationGroupsDataReloadEvent {
    /**
     * Event requesting a reload of the location groups data
     *
     * */

    public RequestLocationGroupsDataReloadEvent(){}
}
