/*
 * Presence log entry: a chain of setters records the details of one presence update, and toString
 * renders each recorded field as a bullet line under a timestamp header, skipping fields still
 * null.
 */
package com.velrovia.standby_vanilla.events.logevents;

/**
 * Boxed Booleans let null mean "not recorded". Also written and read back with Jackson for the
 * retry of a failed geo presence update.
 */
public class PresenceAppLogEvent extends AppLogEvent {

    private Boolean presenceResultStatus;
    private String presenceLocationType;
    private String presenceMode;
    private String presenceType;
    private String presenceLocation;
    private String presenceLocationId;
    private Boolean presencePresence;

    /**
     * Public no-argument constructor, which Jackson needs to read the event back; category is set
     * to the runtime class's canonical name, here
     * com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent.
     */
    public PresenceAppLogEvent(){
        super();
        this.category = getClass().getCanonicalName();
    }

    public Boolean getPresenceResultStatus() {
        return presenceResultStatus;
    }

    public PresenceAppLogEvent setPresenceResultStatus(Boolean presenceResultStatus) {
        this.presenceResultStatus = presenceResultStatus;
        return this;
    }

    public String getPresenceLocationType() {
        return presenceLocationType;
    }

    public PresenceAppLogEvent setPresenceLocationType(String presenceLocationType) {
        this.presenceLocationType = presenceLocationType;
        return this;
    }

    public String getPresenceMode() {
        return presenceMode;
    }

    public PresenceAppLogEvent setPresenceMode(String presenceMode) {
        this.presenceMode = presenceMode;
        return this;
    }

    public String getPresenceType() {
        return presenceType;
    }

    public PresenceAppLogEvent setPresenceType(String presenceType) {
        this.presenceType = presenceType;
        return this;
    }

    public String getPresenceLocation() {
        return presenceLocation;
    }

    public PresenceAppLogEvent setPresenceLocation(String presenceLocation) {
        this.presenceLocation = presenceLocation;
        return this;
    }

    public String getPresenceLocationId() {
        return presenceLocationId;
    }

    public PresenceAppLogEvent setPresenceLocationId(String presenceLocationId) {
        this.presenceLocationId = presenceLocationId;
        return this;
    }

    public Boolean getPresencePresence() {
        return presencePresence;
    }

    public PresenceAppLogEvent setPresencePresence(Boolean presencePresence) {
        this.presencePresence = presencePresence;
        return this;
    }

    @Override
    public String toString(){
        // Each line ends in a newline plus a space, which indents the next bullet by one space.
        String logText = super.getTimestampAsString() + "Category: Presence\n ";

        // Fields print in this fixed order whatever order they were set in.
        if (getPresenceMode() != null)
            logText += "\u2022 Mode: " + getPresenceMode() + "\n ";

        if (getPresenceLocationType() != null)
            logText += "\u2022 Location type: " + getPresenceLocationType() + "\n ";

        if (getPresenceType() != null)
            logText += "\u2022 Type: " + getPresenceType() + "\n ";

        if (getPresencePresence() != null)
            logText += "\u2022 Present: " + getPresencePresence() + "\n ";

        if (getPresenceLocation() != null)
            logText += "\u2022 Location: " + getPresenceLocation() + "\n ";

        if (getPresenceLocationId() != null)
            logText += "\u2022 Location ID: " + getPresenceLocationId() + "\n ";

        if (getPresenceResultStatus() != null)
            logText += "\u2022 Result: " + getPresenceResultStatus() + "\n ";

        // Info comes last and has no trailing newline; getText is inherited.
        if (getText() != null)
            logText += "\u2022 " + "Info: " + getText();

        // Example: with only mode "auto" and presence true set, the text is the timestamp header,
        // then a "• Mode: auto" line and a "• Present: true" line, each ending in a newline and a
        // space.
        return logText;
    }
}
