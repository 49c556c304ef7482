/*
 * Downloads the per-day privacy planning and stores each day's rule numbers as a comma-separated
 * string in the default SharedPreferences, one key per day. A null response, a missing
 * "dailyPlanning" entry or a null plan map leave the editor without changes, so the commit writes
 * nothing. A 403 RetrofitError on the first pass triggers a reconnect before a second pass.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class PrivacyModeDataRunnable extends
		AgentRunnable<PrivacyModeDataRunnable.Request, PrivacyModeDataRunnable.Response> {

	public PrivacyModeDataRunnable(MobileAgent agent, Request request,
			Response response, StandByService service) {
		super(agent, request, response, service);
	}

	@Override
	public void runAgent() throws Throwable {
		int retryCount = 2;

		do {
			try {
				Context context = mService.getBaseContext();

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

				// The expected shape is "dailyPlanning" mapping each day key to a list of rule
				// numbers.
				Map<String, Map<Integer, List<Integer>>> response =
						RestApi.getInstance().getStandByApi().getPrivacyMode();
				
				SharedPreferences.Editor spEditor = prefs.edit();
				
				if (response != null){

					if (response.containsKey("dailyPlanning")){

						Map<Integer, List<Integer>> dayPlans = response.get("dailyPlanning");
						
						if ( dayPlans != null ){
							for (Map.Entry<Integer, List<Integer>> entry : dayPlans.entrySet()) {
							    System.out.println("Key : " + entry.getKey() + " Value : " + entry.getValue());
							    
							    List<Integer> lstRules = entry.getValue();
							    
							    // Store the day's rules as a comma separated list
							    StringBuilder buff = new StringBuilder();
							    // A comma goes only between elements: [3, 7, 9] becomes "3,7,9"
							    // and an empty list becomes "".
							    for (Iterator<Integer> it = lstRules.iterator();it.hasNext();){
							    	buff.append(it.next());
							    	if ( it.hasNext() ){
							    		buff.append(",");
							    	}
							    }
							    
							    // The key is built from the map key, so day 2 is stored under
							    // "privacy_config_day_2"; days absent from the response keep
							    // whatever value was stored before.
							    spEditor.putString("privacy_config_day_" + entry.getKey(), buff.toString());
							}	
						}
					}
				}
				
				spEditor.commit();

			} catch (RetrofitError t) {
				// A 403 on the first pass reconnects and allows one more pass; other
				// RetrofitErrors are not rethrown and end this pass.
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
