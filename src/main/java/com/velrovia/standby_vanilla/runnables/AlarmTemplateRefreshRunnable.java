/*
 * Runs one GET for the alarm template through a retry loop, then rewrites a single preference from
 * the result. The call is tried at most twice: a 403 that carries an HTTP response triggers one
 * reconnect and a second try. Any other RetrofitError, or a second 403, leaves runAgent by
 * throwing before the preferences are touched. The label is stored with toString, so a non-string
 * value such as a number is saved in its text form.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.Settings;

import java.util.Map;

import retrofit.RetrofitError;

/**
 * Fetches the user's alarm template and keeps its button label ("label") in the preferences.
 */
public class AlarmTemplateRefreshRunnable extends AgentRunnable<AlarmTemplateRefreshRunnable.Request, AlarmTemplateRefreshRunnable.Response> {

    public AlarmTemplateRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        Map<String, Object> template = null;
        // Attempt budget: a first-try 403 reconnects and the decrement leaves 1, so the loop runs
        // once more, and then n > 1 is false so a second 403 is thrown; success sets 0, so --n
        // goes to -1 and ends the loop.
        int n = 2;
        do {
            try {
                template = RestApi.getInstance().getStandByApi().getAlarmTemplate();
                n = 0;
            } catch (RetrofitError err) {
                if (n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403)
                    RestApi.getInstance().reconnect();
                else
                    throw err;
            }
        } while (--n > 0);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext()).edit();
        // A null template and a template without "label" both lead to removal, so an old label
        // never outlives a fetch that returned none.
        Object label = template == null ? null : template.get("label");
        if (label != null) {
            editor.putString(Settings.SETTING_ALARM_TEMPLATE_BUTTON_LABEL_TEXT, label.toString());
        } else {
            editor.remove(Settings.SETTING_ALARM_TEMPLATE_BUTTON_LABEL_TEXT);
        }
        // commit writes synchronously and returns only once the write is done.
        editor.commit();
    }

    public static class Request extends AgentRequest {
    }

    public static class Response extends AgentResponse {
    }
}
