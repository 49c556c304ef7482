package com.velrovia.standby_vanilla.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.jackson.TypeUtil;

/**
 * Persistent key/value store of one agent: each value is kept as JSON in the private
 * preferences file "MobileAgent_" + username.
 */
public class State {
    private static final String TAG = State.class.getCanonicalName();

    private final SharedPreferences mPrefs;

    public State(Context context, String username) {
        mPrefs = context.getSharedPreferences("MobileAgent_" + username, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored value, or null when the key is absent or unreadable
     */
    public <T> T get(String key, TypeUtil<T> type) {
        String json = mPrefs.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return JOM.getInstance().readValue(json, type);
        } catch (Exception e) {
            Log.w(TAG, "Could not read state key " + key);
            e.printStackTrace();
            return null;
        }
    }

    public void put(String key, Object value) {
        try {
            mPrefs.edit().putString(key, JOM.getInstance().writeValueAsString(value)).commit();
        } catch (Exception e) {
            Log.w(TAG, "Could not write state key " + key);
            e.printStackTrace();
        }
    }
}
