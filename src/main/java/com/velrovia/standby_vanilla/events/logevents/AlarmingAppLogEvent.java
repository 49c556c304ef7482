/*
 * A log record describing one alarm: its ID, priority, sender, message, location, user response
 * and sound settings, each set through a chainable setter. toString prints only the fields that
 * were set, treating null, a priority of 0 and a volume of -1 as unset.
 */
package com.velrovia.standby_vanilla.events.logevents;

public class AlarmingAppLogEvent extends AppLogEvent{
    private String alarmId;
    /**
     * 0 means no priority was given, so a priority of exactly 0 is never printed.
     */
    private int alarmPriority = 0;
    private String alarmAudio;
    private String alarmSender;
    private String alarmMessage;
    private String alarmLocation;
    /**
     * The Boolean wrappers have three states, so null can stand for "not reported", apart from
     * true and false.
     */
    private Boolean userResponse;
    private Boolean alarmSoundEnabled;
    private Boolean alarmSoundWhenMutedEnabled;
    /**
     * -1 marks the volume as unset, while 0 is a real volume and is still printed.
     */
    private int alarmVolume = -1;
    private String alarmSound;
    private Boolean hasGroupCall;

    public AlarmingAppLogEvent(){
        super();
        this.category = getClass().getCanonicalName();
    }

    public int getAlarmPriority(){
        return alarmPriority;
    }

    public AlarmingAppLogEvent setAlarmPriority(int alarmPriority) {
        this.alarmPriority = alarmPriority;
        return this;
    }

    public String getAlarmAudio(){
        return alarmAudio;
    }

    public AlarmingAppLogEvent setAlarmAudio(String alarmAudio) {
        this.alarmAudio = alarmAudio;
        return this;
    }

    public String getAlarmSender(){
        return alarmSender;
    }

    public AlarmingAppLogEvent setAlarmSender(String alarmSender){
        this.alarmSender = alarmSender;
        return this;
    }

    public String getAlarmMessage() {
        return alarmMessage;
    }

    public AlarmingAppLogEvent setAlarmMessage(String alarmMessage) {
        this.alarmMessage = alarmMessage;
        return this;
    }

    public String getAlarmLocation() {
        return alarmLocation;
    }

    public AlarmingAppLogEvent setAlarmLocation(String alarmLocation) {
        this.alarmLocation = alarmLocation;
        return this;
    }

    public String getAlarmId(){
        return alarmId;
    }

    public AlarmingAppLogEvent setAlarmId(String alarmId) {
        this.alarmId = alarmId;
        return this;
    }

    public Boolean getUserResponse() {
        return userResponse;
    }

    public AlarmingAppLogEvent setUserResponse(Boolean userResponse) {
        this.userResponse = userResponse;
        return this;
    }

    public Boolean getAlarmSoundEnabled() {
        return alarmSoundEnabled;
    }

    public AlarmingAppLogEvent setAlarmSoundEnabled(Boolean alarmSoundEnabled) {
        this.alarmSoundEnabled = alarmSoundEnabled;
        return this;
    }

    public Boolean getAlarmSoundWhenMutedEnabled(){
        return alarmSoundWhenMutedEnabled;
    }

    public AlarmingAppLogEvent setAlarmSoundWhenMutedEnabled(Boolean alarmSoundWhenMutedEnabled){
        this.alarmSoundWhenMutedEnabled = alarmSoundWhenMutedEnabled;
        return this;
    }

    public int getAlarmVolume() {
        return alarmVolume;
    }

    public AlarmingAppLogEvent setAlarmVolume(int alarmVolume) {
        this.alarmVolume = alarmVolume;
        return this;
    }

    public String getAlarmSound() {
        return alarmSound;
    }

    public AlarmingAppLogEvent setAlarmSound(String alarmSound) {
        this.alarmSound = alarmSound;
        return this;
    }

    public Boolean getHasGroupCall() {
        return hasGroupCall;
    }

    public AlarmingAppLogEvent setHasGroupCall(Boolean hasGroupCall) {
        this.hasGroupCall = hasGroupCall;
        return this;
    }

    @Override
    public String toString(){
        // Every line here ends in a newline followed by a space, so each later bullet is indented
        // by one space.
        String logText = super.getTimestampAsString() + "Category: Alarming\n ";

        // For example, with priority 2 and an alarm ID set and nothing else, the output is the
        // timestamp prefix, "Category: Alarming", and then the Prio: 2 and Alarm ID bullets, each
        // on its own indented line.
        if (getAlarmPriority() != 0){
            logText += "\u2022 Prio: " + getAlarmPriority() + "\n ";
        }

        if (getAlarmId() != null){
            logText += "\u2022 Alarm ID: " + getAlarmId() + "\n ";
        }

        if (getAlarmSender() != null) {
            logText += "\u2022 Sender: " + getAlarmSender() + "\n ";
        }

        if (getAlarmMessage() != null){
            logText += "\u2022 Message: " + getAlarmMessage() + "\n ";
        }

        if (getAlarmLocation() != null){
            logText += "\u2022 Location: " + getAlarmLocation() + "\n ";
        }

        // Boolean values print as true or false.
        if (getUserResponse() != null){
            logText += "\u2022 Response: " + getUserResponse() + "\n ";
        }

        if (getAlarmAudio() != null){
            logText += "\u2022 Audio recording: " + getAlarmAudio() + "\n ";
        }

        if (getAlarmSoundEnabled() != null){
            logText += "\u2022 Is alarm sound enabled: " + getAlarmSoundEnabled() + "\n ";
        }

        if (getAlarmSoundWhenMutedEnabled() != null){
            logText += "\u2022 Is alarm when muted enabled: " + getAlarmSoundWhenMutedEnabled() + "\n ";
        }

        if (getAlarmVolume() != -1){
            logText += "\u2022 Alarm volume: " + getAlarmVolume() + "\n ";
        }

        if (getAlarmSound() != null){
            logText += "\u2022 Alarm sound: " + getAlarmSound() + "\n ";
        }
        if (getHasGroupCall() != null){
            logText += "\u2022 Has group call: " + getHasGroupCall() + "\n ";
        }

        // Info is appended last, with no trailing newline.
        if (getText() != null)
            logText += "\u2022 " + "Info: " + getText();

        return logText;
    }
}
