package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velrovia.standby_vanilla.jackson.JOM;

/**
 * Reads the backend settings that the settings refresh stores in the default preferences under
 * "SETTING_" + name: booleans as booleans, strings and numbers as strings, objects and lists as
 * JSON. Every call reads the preferences again, so a refresh is seen at once.
 */
public class AppSettings {

    private final Context _ctx;

    public AppSettings(Context ctx) {
        this._ctx = ctx.getApplicationContext();
    }

    public static String getAppSettingSharedPrefname(String name) {
        return Settings.SETTING_SP_PREFIX + name;
    }

    /**
     * false when the setting is not set.
     */
    public boolean getBoolSetting(String name) {
        return getPrefs().getBoolean(getAppSettingSharedPrefname(name), false);
    }

    /**
     * null when the setting is not set.
     */
    public String getStringSetting(String name) {
        return getPrefs().getString(getAppSettingSharedPrefname(name), null);
    }

    /**
     * null when the setting is not set or its JSON does not read as the given type.
     */
    public <T> T getObjectSetting(String name, TypeReference<T> type) {
        String json = getStringSetting(name);
        if (json == null || json.equals("")) {
            return null;
        }
        try {
            return JOM.getInstance().readValue(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(_ctx);
    }
}
