/*
 * Pulls the backend's presence-mode presets for the "major" and "minor" detection levels and
 * mirrors them into the default SharedPreferences. For each level the preferred value is written,
 * together with an "original value" copy, only while no value is stored yet, whereas the
 * allowed-values string is rewritten on every run. One editor is shared by both levels and
 * committed after each level, and each successful commit posts a PresenceAppLogEvent on the bus. A
 * 403 RetrofitError on the first pass triggers a reconnect before the next pass.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class PresenceModeDataRunnable extends
		AgentRunnable<PresenceModeDataRunnable.Request, PresenceModeDataRunnable.Response> {

	public PresenceModeDataRunnable(MobileAgent agent, Request request,
			Response response, StandByService service) {
		super(agent, request, response, service);
	}

	@Override
	public void runAgent() throws Throwable {
		// At most two passes: a 403 on the first pass (retryCount 2) reconnects, then --retryCount
		// leaves 1 and the loop runs again; on the second pass retryCount is 1, so there is no
		// reconnect, and the decrement to 0 ends the loop.
		int retryCount = 2;

		do {
			try {
				Context context = mService.getBaseContext();

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

				// The response is keyed by level name, "major" or "minor", and each level maps to
				// fields such as "prefer" and "allow".
				Map<String, Map<String, Object>> response =
						RestApi.getInstance().getStandByApi().getPresenceMode();

				// storedMajorMode and storedMinorMode are read before any write. Null means no value is
				// stored yet, and only then is the backend's preferred value written.
				String storedMajorMode = prefs.getString(context.getResources().getString(R.string.setting_presence_detection_major_key), null);
				String storedMinorMode = prefs.getString(context.getResources().getString(R.string.setting_presence_detection_minor_key), null);

				// Preferred values are only stored when the user has none yet; allowed values are always refreshed.

				SharedPreferences.Editor spEditor = prefs.edit();

				// A missing "major" entry skips every major write, but the commit and log event
				// below still run.
				Map<String, Object> presenceModeMajor = response.get("major");
				// Stays empty when "prefer" is missing or null. The empty string is still stored,
				// so storedMajorMode is non-null on later runs and the preset is not applied again.
				String presenceModeMajorPreferredStr = "";
				
				if (presenceModeMajor != null) {
					if (storedMajorMode == null) {
						if ( presenceModeMajor.containsKey("prefer") && presenceModeMajor.get("prefer") != null ){
							presenceModeMajorPreferredStr = presenceModeMajor.get("prefer").toString();
						}
						spEditor.putString(context.getResources().getString(R.string.setting_presence_detection_major_key),
								presenceModeMajorPreferredStr);
						// The original-value key gets the same string as the live setting, so a
						// copy of the backend preset sits beside the value the user may later
						// change.
						spEditor.putString(context.getResources().getString(R.string.setting_presence_detection_major_original_value_key),
								presenceModeMajorPreferredStr);
					}
					String presenceModeMajorAllowedStr = "";
					// The value is stored through toString(), so a list or number from the parsed
					// response is kept in its string form.
					if ( presenceModeMajor.containsKey("allow") && presenceModeMajor.get("allow") != null ){
						presenceModeMajorAllowedStr = presenceModeMajor.get("allow").toString();
					}
					spEditor.putString(context.getResources().getString(R.string.setting_presence_detection_major_allowed_values),
							presenceModeMajorAllowedStr);
				}

				// commit() writes synchronously and returns whether it succeeded; the event text
				// uses presenceModeMajorPreferredStr, which is still empty when an already stored
				// value was kept.
				if ( spEditor.commit() ){
					
					BusProvider.getBus().post(
						new PresenceAppLogEvent()
								.setPresenceLocationType(
										"major")
								.setText(
										"Got preset major "
												+ presenceModeMajorPreferredStr
												+ " from backend"));
				}
				
				// Mirrors the major block; the major writes were already committed above, so the
				// second commit only adds the minor ones.
				String presenceModeMinorPreferredStr = "";
				Map<String, Object> presenceModeMinor = response.get("minor");
				if (presenceModeMinor != null) {
					if (storedMinorMode == null) {
						if ( presenceModeMinor.containsKey("prefer") && presenceModeMinor.get("prefer") != null ){
							presenceModeMinorPreferredStr = presenceModeMinor.get("prefer").toString();
						}
						spEditor.putString(context.getResources().getString(R.string.setting_presence_detection_minor_key),
								presenceModeMinorPreferredStr);
						spEditor.putString(context.getResources().getString(R.string.setting_presence_detection_minor_original_value_key),
								presenceModeMinorPreferredStr);
					}

					String presenceModeMinorAllowedStr = "";
					if ( presenceModeMinor.containsKey("allow") && presenceModeMinor.get("allow") != null ){
						presenceModeMinorAllowedStr = presenceModeMinor.get("allow").toString();
					}
					spEditor.putString(context.getResources().getString(R.string.setting_presence_detection_minor_allowed_values),
							presenceModeMinorAllowedStr);
				}

				// A successful commit posts a "minor" log event, with an empty preset in its text
				// when nothing was seeded.
				if ( spEditor.commit() ){
					
					BusProvider.getBus().post(
						new PresenceAppLogEvent()
								.setPresenceLocationType(
										"minor")
								.setText(
										"Got preset minor "
												+ presenceModeMinorPreferredStr
												+ " from backend"));
				}

			} catch (RetrofitError t) {
				// Only an HTTP 403 response triggers a reconnect; other RetrofitErrors, including
				// failures with no response, are not rethrown and just end this pass.
				if (retryCount > 1 && t.getResponse() != null && t.getResponse().getStatus() == 403) {
					RestApi.getInstance().reconnect();
				}
			}
		} while (--retryCount > 0);
	}

	public static class Request extends AgentRequest {}

	public static class Response extends AgentResponse {
		HashMap<String, Object> mData = null;

		public void setData(HashMap<String, Object> data){
			mData = data;
		};

		public HashMap<String, Object> getData(){
			return mData;
		}
	}

}
