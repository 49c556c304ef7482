/*
 * Fetches the backend settings map, removes the keys that the previous refresh stored, and writes
 * each setting under a preference key derived from its name. All of this goes through one editor
 * that is committed at the end. The list of written keys is saved, so the next refresh can remove
 * settings the backend no longer returns. A first 403 causes a reconnect and a retry; other
 * failures propagate.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Replaces the backend settings kept in the default preferences ("SETTING_" + name): booleans as
 * booleans, strings and numbers as strings, maps and lists as JSON. SETTING_keys lists the keys.
 */
public class SettingsRefreshRunnable extends AgentRunnable<SettingsRefreshRunnable.Request, SettingsRefreshRunnable.Response> {

    public SettingsRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        Map<String, Object> settings = null;
        int n = 2;
        do {
            try {
                settings = RestApi.getInstance().getStandByApi().getSettings();
                n = 0;
            } catch (RetrofitError err) {
                if (n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403)
                    RestApi.getInstance().reconnect();
                else
                    throw err;
            }
        } while (--n > 0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        // An empty stored list splits into no keys. Removals and puts share one editor, and
        // SharedPreferences applies an editor's removals before its puts on commit, so a key
        // removed here and written again below keeps its new value.
        for (String oldKey : TextUtils.split(prefs.getString(Settings.SETTING_SP_KEYS_KEY, ""), ",")) {
            editor.remove(oldKey);
        }
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Object> setting : settings.entrySet()) {
            String key = AppSettings.getAppSettingSharedPrefname(setting.getKey());
            Object value = setting.getValue();
            // A null value removes the setting and leaves it out of the saved key list.
            if (value == null) {
                editor.remove(key);
                continue;
            }
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof String || value instanceof Number) {
                editor.putString(key, String.valueOf(value));
            } else {
                editor.putString(key, JOM.getInstance().writeValueAsString(value));
            }
            keys.add(key);
        }
        // The keys are joined with commas, so the split above depends on no key containing a
        // comma.
        editor.putString(Settings.SETTING_SP_KEYS_KEY, TextUtils.join(",", keys));
        editor.commit();
    }

    public static class Request extends AgentRequest {
    }

    public static class Response extends AgentResponse {
    }
}
