package com.velrovia.standby_vanilla.events;

import retrofit.Profiler;

/**
 * Values are fixed at construction: one finished backend request, its status code and its time in
 * milliseconds.
 */
public class RequestInformationGetEvent {
    private Profiler.RequestInformation _requestInfo;
    private int _statusCode;
    private long _elapsedTime;

    public RequestInformationGetEvent(Profiler.RequestInformation requestInfo, int statusCode, long elapsedTime){
        this._requestInfo = requestInfo;
        this._statusCode = statusCode;
        this._elapsedTime = elapsedTime;
    }

    public Profiler.RequestInformation getRequestInfo() {
        return _requestInfo;
    }

    public int getStatusCode() {
        return _statusCode;
    }

    public long getElapsedTime() {
        return _elapsedTime;
    }
}
