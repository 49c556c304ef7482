/*
 * An empty marker event whose type alone carries the message.
 */
package com.velrovia.standby_vanilla.events;

public class LogoutEvent {

    public LogoutEvent(){}


}
