/*
 * VoIP log entry recording the screen it came from; toString prints a timestamped header, then
 * Screen and Info bullets only when set.
 */
package com.velrovia.standby_vanilla.events.logevents;

public class VoipAppLogEvent extends AppLogEvent {

    private String screen;

    public VoipAppLogEvent(){
        super();
        this.category = getClass().getCanonicalName();
    }

    public String getScreen() {
        return screen;
    }

    public VoipAppLogEvent setScreen(String screen) {
        this.screen = screen;
        return this;
    }

    @Override
    public String toString() {
        // Unlike the presence entry, lines end in a bare newline with no indent.
        String logText = super.getTimestampAsString() + "Category: VoIP\n";

        if (getScreen() != null)
            logText += "\u2022 Screen: " + getScreen() + "\n";

        if (getText() != null)
            logText += "\u2022 " + "Info: " + getText();

        return logText;
    }
}
