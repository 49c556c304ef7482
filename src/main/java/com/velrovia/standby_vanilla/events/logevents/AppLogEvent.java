/*
 * A base log record that stores free text, a category and a creation time in epoch milliseconds,
 * and renders them as one readable entry. Subclasses set the category and override toString,
 * reusing getTimestampAsString as the line prefix.
 */
package com.velrovia.standby_vanilla.events.logevents;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppLogEvent {

    protected String text;
    protected String category;
    protected Long timestamp;

    public AppLogEvent(){
        // The timestamp is wall-clock time at construction, and setTimestamp can replace it.
        this.timestamp = System.currentTimeMillis();
    }

    public String getTimestampAsString(){
        // The day is unpadded while the month has two digits. The default locale and time zone
        // apply, and a new formatter is made on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("d-MM-yy HH:mm:ss");
        Date resultdate = new Date(timestamp);
        // Starts with a newline so each entry begins on its own line, and ends with ": " ahead of
        // the text that follows.
        return "\n[" + sdf.format(resultdate) + "]: ";
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp){
        this.timestamp = timestamp;
    }

    /**
     * Returns the event typed as AppLogEvent, so a subclass setter chained after this call needs a
     * cast.
     */
    public AppLogEvent setText(String text){
        this.text = text;
        return this;
    }

    public String getText(){
        return this.text;
    }

    /**
     * Just a helper method for getting the category. Subclasses set the {@link #category}
     * to their canonical class name, grouping all instances of the subclass.
     *
     * @return the category String
     */
    public String getCategory() {
        return category;
    }

    public AppLogEvent setCategory(String category){
        this.category = category;
        return this;
    }

    @Override
    public String toString(){
        String logText = getTimestampAsString();

        if (getCategory() != null){
            logText += "Category: " + getCategory() + "\n ";
        }

        if (getText() != null)
            logText += "\u2022 " + "Info: " + getText();

        return logText;
    }
}
