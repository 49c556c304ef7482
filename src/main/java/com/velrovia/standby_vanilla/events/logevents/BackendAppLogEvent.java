/*
 * A log record for one backend request, with optional method, status code, base URL, path and
 * elapsed milliseconds. toString joins the set fields on one line, separated by commas. Info goes
 * on its own line only when at least one field came before it.
 */
package com.velrovia.standby_vanilla.events.logevents;

public class BackendAppLogEvent extends AppLogEvent {

    private String requestPath;
    private String requestEndpoint;
    private String requestMethod;
    /**
     * -1 marks an unset elapsed time, which is then left out of the log.
     */
    private long elapsedTime = -1;
    /**
     * -1 means no status code was recorded, so the field is left out of the log.
     */
    private int statusCode = -1;

    public BackendAppLogEvent() {
        super();
        this.category = getClass().getCanonicalName();
    }

    public String getRequestEndpoint() {
        return requestEndpoint;
    }

    public BackendAppLogEvent setRequestEndpoint(String requestEndpoint) {
        this.requestEndpoint = requestEndpoint;
        return this;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public BackendAppLogEvent setRequestPath(String requestPath) {
        this.requestPath = requestPath;
        return this;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public BackendAppLogEvent setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
        return this;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public BackendAppLogEvent setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
        return this;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public BackendAppLogEvent setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    @Override
    public String toString() {
        String logText = super.getTimestampAsString() + "Category: Backend request\n ";
        // Tracks whether any field was written, which decides whether Info needs a line break
        // before it.
        boolean hasData = false;

        if (getRequestMethod() != null) {
            // Each entry ends with ", ", so the last field written also keeps a trailing comma.
            logText += "\u2022 Method: " + getRequestMethod() + ", ";
            hasData = true;
        }

        if (getStatusCode() != -1) {
            logText += "\u2022 Status code: " + getStatusCode() + ", ";
            hasData = true;
        }

        if (getRequestEndpoint() != null) {
            logText += "\u2022 Base URL: " + getRequestEndpoint() + ", ";
            hasData = true;
        }

        if (getRequestPath() != null) {
            logText += "\u2022 Path: " + getRequestPath() + ", ";
            hasData = true;
        }

        if (getElapsedTime() != -1) {
            logText += "\u2022 Elapsed time: " + getElapsedTime() + " ms, ";
            hasData = true;
        }

        if (getText() != null) {
            // For example, method GET, status 200 and text "ok" give "• Method: GET, • Status
            // code: 200, " followed by a new line with "• Info: ok". Text with no fields stays on
            // the header's line.
            if (hasData) {
                logText += "\n \u2022 Info: " + getText();
            } else {
                logText += "\u2022 Info: " + getText();
            }
        }

        return logText;
    }
}
