package com.velrovia.standby_vanilla.model;

/**
 * One typed entry of an alert's "feed" metadata, e.g. type "audio" with the recording as value.
 */
public class AdditionalAlarmDataItem {

    private final String value;

    public AdditionalAlarmDataItem(String type, String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
