package com.velrovia.standby_vanilla.events;

/**
 * Values are fixed at construction. state is one of the StandByService LOGIN_STATE__ values.
 */
public class LoginStateChangeEvent {
    private String _state;

    public LoginStateChangeEvent(String state){
        this._state = state;
    }

    public String getState() {
        return _state;
    }
}
