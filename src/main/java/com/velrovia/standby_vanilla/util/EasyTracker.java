package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.util.Log;

import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;

/**
 * Tracks app events (category, action, optional label and value) by writing them to the app's
 * log: the Android log and, through the bus, the stored app log.
 */
public class EasyTracker {
    private static final String TAG = EasyTracker.class.getCanonicalName();
    private static final EasyTracker INSTANCE = new EasyTracker();

    private EasyTracker(){}

    public static EasyTracker getTracker(Context ctx) {
        return INSTANCE;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        String text = "Tracked event: " + action
                + (label != null ? " / " + label : "")
                + (value != null ? " / " + value : "");
        Log.i(TAG, category + " - " + text);
        BusProvider.getBus().post(new AppLogEvent().setCategory(category).setText(text));
    }
}
