package com.velrovia.standby_vanilla.events;

/**
 * Requests the alarm of the preset with the given id.
 */
public class TriggerAlarmPresetByIdEvent {
    private String _presetId;

    public TriggerAlarmPresetByIdEvent(){}

    public String getPresetId() {
        return _presetId;
    }

    public TriggerAlarmPresetByIdEvent setPresetId(String presetId) {
        this._presetId = presetId;
        return this;
    }
}
