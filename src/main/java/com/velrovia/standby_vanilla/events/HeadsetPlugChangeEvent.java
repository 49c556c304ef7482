package com.velrovia.standby_vanilla.events;

/**
 * state false means the headset was unplugged; null means unknown.
 */
public class HeadsetPlugChangeEvent {
    private Boolean _state;

    public HeadsetPlugChangeEvent(){}

    public Boolean getState() {
        return _state;
    }

    public HeadsetPlugChangeEvent setState(Boolean state) {
        this._state = state;
        return this;
    }
}
