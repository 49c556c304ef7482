/*
 * A log record for alarm-flow steps, with optional incident, response and screen fields set
 * through chainable setters and printed by toString.
 */
package com.velrovia.standby_vanilla.events.logevents;

public class AlarmFlowAppLogEvent extends AppLogEvent {

    private String incidentId;
    private String responseId;
    private String screen;

    public AlarmFlowAppLogEvent(){
        super();
        // The category is set to this class's canonical name, which groups all these entries
        // together.
        this.category = getClass().getCanonicalName();
    }

    public String getIncidentId() {
        return incidentId;
    }

    public AlarmFlowAppLogEvent setIncidentId(String incidentId) {
        this.incidentId = incidentId;
        return this;
    }

    public String getResponseId() {
        return responseId;
    }

    public AlarmFlowAppLogEvent setResponseId(String responseId) {
        this.responseId = responseId;
        return this;
    }

    public String getScreen() {
        return screen;
    }

    public AlarmFlowAppLogEvent setScreen(String screen) {
        this.screen = screen;
        return this;
    }

    @Override
    public String toString() {
        // Each field is added as a bullet line only when it is non-null. Info comes last and has
        // no trailing newline.
        String logText = super.getTimestampAsString() + "Category: Alarm flow\n";

        if (getIncidentId() != null)
            logText += "\u2022 Incident ID: " + getIncidentId() + "\n";

        if (getResponseId() != null)
            logText += "\u2022 Response ID: " + getResponseId() + "\n";

        if (getScreen() != null)
            logText += "\u2022 Screen: " + getScreen() + "\n";

        if (getText() != null)
            logText += "\u2022 " + "Info: " + getText();

        return logText;
    }
}
