package com.velrovia.standby_vanilla.events;

/**
 * Has no payload. Requests a rebuild of the session notification.
 */
public class UpdateSessionNotificationEvent {

    public UpdateSessionNotificationEvent(){}
}
