package com.velrovia.standby_vanilla.agent;

import android.util.Log;

import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;

/**
 * Runs one agent task. A failure is stored in the response, which is then always posted on the
 * bus; run() never throws.
 */
public abstract class AgentRunnable<Req extends AgentRequest, Resp extends AgentResponse> implements Runnable {
    private static final String TAG = AgentRunnable.class.getCanonicalName();

    protected MobileAgent mAgent;
    protected Req mRequest;
    protected Resp mResponse;
    protected StandByService mService;

    public AgentRunnable(MobileAgent agent, Req request, Resp response, StandByService service) {
        mAgent = agent;
        mRequest = request;
        mResponse = response;
        mService = service;
    }

    public abstract void runAgent() throws Throwable;

    @Override
    public final void run() {
        try {
            runAgent();
        } catch (Throwable t) {
            Log.w(TAG, getClass().getSimpleName() + " failed");
            t.printStackTrace();
            mResponse.setException(t);
        }
        try {
            BusProvider.getBus().post(mResponse);
        } catch (Throwable t) {
            Log.w(TAG, "Posting the response of " + getClass().getSimpleName() + " failed");
            t.printStackTrace();
        }
    }
}
