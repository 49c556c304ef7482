/*
 * Plain holder of a backend message whose fields are only read through getters; its one piece of
 * logic is the ordering in compareTo.
 */
package com.velrovia.standby_vanilla.backend_entities;

/**
 * A message as the backend sends it. Sorted newest first, then by id.
 */
public class Message implements Comparable<Message> {

    private String id;
    private String sender;
    private long creationTime;
    private String box;
    private String state;
    private String text;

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

    public String getText() {
        return text;
    }

    @Override
    public int compareTo(Message other) {
        // Arguments are swapped: with this at 2000 and other at 1000, compare(1000, 2000) is -1,
        // so the later message sorts first.
        int c = Long.compare(other.creationTime, creationTime);
        // String.valueOf turns a null id into the text "null", so a tie never throws.
        return c != 0 ? c : String.valueOf(id).compareTo(String.valueOf(other.id));
    }
}
