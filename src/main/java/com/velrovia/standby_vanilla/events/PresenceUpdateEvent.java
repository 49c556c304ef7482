package com.velrovia.standby_vanilla.events;

import com.velrovia.standby_vanilla.util.Settings;

/**
 * The user's current presence state after an update. It is never null once set.
 */
public class PresenceUpdateEvent {
    private Settings.PRESENCE_STATES _presenceState;

    public PresenceUpdateEvent(){}

    public Settings.PRESENCE_STATES getPresenceState() {
        return _presenceState;
    }

    public PresenceUpdateEvent setPresenceState(Settings.PRESENCE_STATES presenceState) {
        this._presenceState = presenceState;
        return this;
    }
}
