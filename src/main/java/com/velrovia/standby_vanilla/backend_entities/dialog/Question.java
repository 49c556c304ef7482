/*
 * Alert record whose state is the only field with a setter; equality and hash rest on questionID
 * alone, so state changes leave hashed collections intact.
 */
package com.velrovia.standby_vanilla.backend_entities.dialog;

import java.util.Map;
import java.util.Objects;

/**
 * An alert. Equal by id; sorted newest first, then by id.
 */
public class Question implements Comparable<Question> {

    public enum STATE { NEW, READ, TRASH }

    private String questionID;
    private String questionText;
    private long creationTime;
    private STATE state;
    private Map<String, Object> metadata;

    public String getQuestionID() {
        return questionID;
    }

    public String getQuestionText() {
        return questionText;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public STATE getState() {
        return state;
    }

    public void setState(STATE state) {
        this.state = state;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof rejects null and other types; two questions with null ids count as equal.
        return o instanceof Question && Objects.equals(questionID, ((Question) o).questionID);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null id, matching equals.
        return Objects.hashCode(questionID);
    }

    @Override
    public int compareTo(Question other) {
        // Ties in creationTime fall back to id text; String.valueOf makes a null id compare as
        // "null" instead of throwing.
        int c = Long.compare(other.creationTime, creationTime);
        return c != 0 ? c : String.valueOf(questionID).compareTo(String.valueOf(other.questionID));
    }
}
