/*
 * Holds a message the way the app keeps it: the constructor copies the backend fields, the
 * sender's names are filled in afterwards through their setters, and setState lets the state
 * change locally.
 */
package com.velrovia.standby_vanilla.model;

/**
 * A message as the app keeps it, with the sender's name filled in. Sorted newest first, then by
 * id, so the first element of a sorted set is the newest.
 */
public class Message implements Comparable<Message> {

    private String id;
    private String sender;
    private long creationTime;
    private String box;
    private String state;
    private String text;
    private String senderFirstName;
    private String senderLastName;

    public Message() {
    }

    /**
     * Copies six fields; senderFirstName and senderLastName stay null until their setters are
     * called.
     */
    public Message(com.velrovia.standby_vanilla.backend_entities.Message message) {
        id = message.getId();
        sender = message.getSender();
        creationTime = message.getCreationTime();
        box = message.getBox();
        state = message.getState();
        text = message.getText();
    }

    public String getId() {
        return id;
    }

    public String getSender() {
        return sender;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getBox() {
        return box;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getText() {
        return text;
    }

    public String getSenderFirstName() {
        return senderFirstName;
    }

    public void setSenderFirstName(String senderFirstName) {
        this.senderFirstName = senderFirstName;
    }

    public String getSenderLastName() {
        return senderLastName;
    }

    public void setSenderLastName(String senderLastName) {
        this.senderLastName = senderLastName;
    }

    @Override
    public int compareTo(Message other) {
        // The arguments are swapped so later times come first: this at 200 and other at 100 gives
        // Long.compare(100, 200) = -1, so this sorts ahead.
        int c = Long.compare(other.creationTime, creationTime);
        // String.valueOf turns a null id into "null" instead of throwing; equal time and equal id
        // give 0, so a sorted set keeps only one of the two messages.
        return c != 0 ? c : String.valueOf(id).compareTo(String.valueOf(other.id));
    }
}
