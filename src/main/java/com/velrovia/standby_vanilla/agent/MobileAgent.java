package com.velrovia.standby_vanilla.agent;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrovia.standby_vanilla.backend_entities.LocationIdentifier;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.model.Message;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.storage.State;
import com.velrovia.standby_vanilla.util.GetUserInfo;
import com.velrovia.standby_vanilla.util.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import retrofit.RetrofitError;

/**
 * The logged-in user on this device: its credentials and its persistent State. The REST login
 * has already made the session, so connecting needs no network.
 */
public class MobileAgent {
    private static final String TAG = MobileAgent.class.getCanonicalName();

    private static Context sContext;

    private String mUsername;
    private String mPassword;

    public static void setContext(Context context) {
        sContext = context;
    }

    public void connect(String username, String password, String originalPassword, boolean lightMode) throws Exception {
        mUsername = username;
        mPassword = password;
    }

    /** Forgets the credentials; the REST session is ended elsewhere and the State is kept. */
    public void logout() {
        mUsername = null;
        mPassword = null;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    /** The "domain" field of the stored user data, "" when unknown. */
    public String getDomain() {
        return new GetUserInfo(sContext).getDomain();
    }

    public State getState() {
        return new State(sContext, mUsername);
    }

    /** Fetches the location identifiers into State (also their SSIDs) and the preferences. */
    public void loadLocationIdentifierInfo() {
        List<LocationIdentifier> identifiers = null;
        int n = 2;
        do {
            try {
                identifiers = RestApi.getInstance().getStandByApi().getLocationIdentifiers();
                n = 0;
            } catch (RetrofitError err) {
                if (n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    Log.w(TAG, "Could not load the location identifiers");
                    err.printStackTrace();
                    return;
                }
            }
        } while (--n > 0);
        if (identifiers == null) {
            return;
        }
        // One entry per location that lists it: a shared SSID counts as several matches
        ArrayList<String> ssids = new ArrayList<>();
        for (LocationIdentifier identifier : identifiers) {
            for (String ssid : identifier.getSsids()) {
                ssids.add(ssid.toLowerCase());
            }
        }
        State state = getState();
        state.put("location_identifiers", identifiers);
        state.put("ssids", ssids);
        try {
            PreferenceManager.getDefaultSharedPreferences(sContext).edit()
                    .putString(Settings.SETTING_LOCATION_IDENTIFIERS, JOM.getInstance().writeValueAsString(identifiers))
                    .commit();
        } catch (Exception e) {
            Log.w(TAG, "Could not store the location identifiers");
            e.printStackTrace();
        }
    }

    /** Fetches the groups with their members into State "groups". */
    public void loadGroupMembers() {
        int n = 2;
        do {
            try {
                List<HashMap<String, Object>> groups = RestApi.getInstance().getStandByApi().getGroups();
                getState().put("groups", groups);
                n = 0;
            } catch (RetrofitError err) {
                if (n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    Log.w(TAG, "Could not load the groups");
                    err.printStackTrace();
                    return;
                }
            }
        } while (--n > 0);
    }

    public SortedSet<Message> getMessagesFromState() {
        return getState().get("messages", new TypeUtil<TreeSet<Message>>() {
        });
    }

    /** Adds the given messages to the stored ones; a given message replaces an equal stored one. */
    public void mergeMessagesToState(SortedSet<Message> messages) {
        TreeSet<Message> merged = new TreeSet<>(messages);
        SortedSet<Message> stored = getMessagesFromState();
        if (stored != null) {
            merged.addAll(stored);
        }
        getState().put("messages", merged);
    }

    public void persistQuestionsToState(List<Question> questions) {
        getState().put("questions", questions);
    }
}
