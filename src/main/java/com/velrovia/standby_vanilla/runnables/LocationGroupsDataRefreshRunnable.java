/*
 * Fetches all location groups from the backend, sorts them by their natural order, caches them as
 * Gson JSON under the "all_location_groups_data" preference and hands the list to the Response. A
 * 403 on the first attempt triggers one reconnect and retry; other errors, or a second 403,
 * propagate out of runAgent before anything is stored.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.model.LocationGroups;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import retrofit.RetrofitError;

public class LocationGroupsDataRefreshRunnable extends AgentRunnable<LocationGroupsDataRefreshRunnable.Request, LocationGroupsDataRefreshRunnable.Response> {

	public LocationGroupsDataRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
		super(agent, request, response, service);
	}

	@Override
	public void runAgent() throws Exception {
		
		ArrayList<LocationGroups> allLocationGroupData = new ArrayList<LocationGroups>();

		int n = 2;

		// Retry on HTTP 403
		do {
			try {
				// Fetch location groups data from backend
				LocationGroups[] allLocationGroups = RestApi.getInstance().getStandByApi().getLocationGroups();
				// Copied into an ArrayList, the type both the Gson cache and setData take.
				allLocationGroupData = new ArrayList<LocationGroups>(Arrays.asList(allLocationGroups));
				// Sort alphabetically
				Collections.sort(allLocationGroupData);
				// Save to settings for later use
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext());
				SharedPreferences.Editor ed = prefs.edit();
		        ed.putString("all_location_groups_data", (new Gson()).toJson(allLocationGroupData));
		        // commit writes synchronously, so the cache is on disk before the Response gets
		        // the data.
		        ed.commit();
		        // Make available to the UI rendering activity anyway
				mResponse.setData(allLocationGroupData);
				// Setting n to 0 makes --n yield -1 and ends the loop after a success.
				n = 0;
			} catch ( RetrofitError err ) {
				if ( n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403 )
					RestApi.getInstance().reconnect();
				else
					throw err;
			}
		} while ( --n > 0 );

	}

	public static class Request extends AgentRequest {
	}

	public static class Response extends AgentResponse {

		/**
		 * Remains null when runAgent throws before setData.
		 */
		ArrayList<LocationGroups> mData = null;

		public void setData(ArrayList<LocationGroups> data) {
			mData = data;
		}
		
		public ArrayList<LocationGroups> getData() {
			return mData;
		}
	}

}
