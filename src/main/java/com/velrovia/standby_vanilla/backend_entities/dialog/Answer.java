/*
 * Holds one answer choice as three mutable strings: an ID, the shown text and a callback value,
 * with no checks on any of them.
 */
package com.velrovia.standby_vanilla.backend_entities.dialog;

import java.util.UUID;

public class Answer{

    private String answerID;
    private String answerText;
    private String callback;

    /**
     * A no-argument Answer holds empty strings rather than null in all three fields.
     */
    public Answer(){
        this("","","");
    }

    public Answer(String answerText, String callback){
        // Each Answer built this way gets a freshly generated random UUID as its ID, so two
        // answers with the same text still get different IDs.
        this(UUID.randomUUID().toString(), answerText, callback);

    }

    public Answer(String answerID, String answerText, String callback) {
        this.answerID = answerID;
        this.answerText = answerText;
        this.callback = callback;
    }

    public String getAnswerID() {
        return answerID;
    }

    public void setAnswerID(String answerID) {
        this.answerID = answerID;
    }

    public String getAnswerText() {
        return answerText;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

}
