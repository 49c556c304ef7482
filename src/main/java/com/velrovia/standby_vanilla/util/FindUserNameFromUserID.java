package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velrovia.standby_vanilla.jackson.JOM;

import java.util.HashMap;

/**
 * Looks up a user's display name in the stored JSON map of all users ({uid: name}). Returns the
 * uid itself when the name is not known.
 */
public class FindUserNameFromUserID {

    public static String getUserNameFromUserID(String uid, Context ctx) {
        String json = PreferenceManager.getDefaultSharedPreferences(ctx).getString(Settings.ALL_USERS_NAMES, "");
        try {
            if (!json.equals("")) {
                HashMap<String, Object> names = JOM.getInstance().readValue(json, new TypeReference<HashMap<String, Object>>() {});
                if (names.get(uid) != null) {
                    return names.get(uid).toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uid;
    }
}
