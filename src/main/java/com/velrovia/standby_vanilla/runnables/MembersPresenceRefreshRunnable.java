/*
 * Builds the member presence list: fetches every member's presence, limited to the user's own
 * location when a preference says so, then reorders it. Entries are sorted by location and name,
 * those sharing the logged-in user's location move to the front, and absent members are either
 * dropped or moved to the end depending on the request. Each step keeps the order left by the one
 * before, and the final list goes into the Response.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import retrofit.RetrofitError;

public class MembersPresenceRefreshRunnable extends AgentRunnable<MembersPresenceRefreshRunnable.Request, MembersPresenceRefreshRunnable.Response> {
	
	public static final String TAG = MembersPresenceRefreshRunnable.class.getCanonicalName();
	
	public MembersPresenceRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
		super(agent, request, response, service);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void runAgent() throws Throwable {
		
		// At most two fetch attempts; only a 403 on the first leads to a reconnect and second try,
		// other errors propagate.
		int n = 2;

		List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		do {
			try {
				// First, check if we only want to show presences at our own location
				Boolean onlyOwnLocation = false;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext());
				// The key string comes from AppSettings; an unset preference means all members are
				// fetched.
				onlyOwnLocation = prefs.getBoolean(AppSettings.getAppSettingSharedPrefname( "app_presence__only_show_own_presence_location" ), false);
		        
				if(onlyOwnLocation) {
					result = RestApi.getInstance().getStandByApi().getAllMembersPresenceAtOwnLocationOnly();
				}else {
					result = RestApi.getInstance().getStandByApi().getAllMembersPresence();
				}
				// Setting n to 0 makes --n yield -1 and ends the loop after a success.
				n = 0;
			} catch ( RetrofitError err ) {
				if ( n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403 )
					RestApi.getInstance().reconnect();
				else
					throw err;
			}
		} while ( --n > 0 );

		// Matched against each entry's "uuid" field.
		String loggedInUser = mAgent.getUsername();
		String loggedInUsersFullname = "";
		// Stays empty when the user is not in the list, so then only members whose location is the
		// empty string move up; if the user's own location is null, nobody moves.
		String loggedInUserPresenceMajorLocation = "";
		// Get current users' last known location so we can sort them at the top of the presences list
		for (HashMap<String, Object> m : result) {
			// Every entry must hold string "uuid" and "name" values and a "presence" map.
			String username = (String) m.get("uuid");
			String userFullName = (String) m.get("name");
			HashMap<String, Object> presenceMap = (HashMap<String, Object>)m.get("presence");
			String presenceMajorLocation = (String) presenceMap.get( "location" );
			if(username.equals(loggedInUser)) {
				loggedInUserPresenceMajorLocation = presenceMajorLocation;
				loggedInUsersFullname = userFullName;
				// The first matching entry wins.
				break;
			}
		}
		Log.w(TAG, "loggedInUser: " + loggedInUser);
		Log.w(TAG, "loggedInUserPresenceMajorLocation: " + loggedInUserPresenceMajorLocation);
				
		// Sort presence object alphabetically and by location
		Collections.sort(result, new Comparator<HashMap<String, Object>>() {
		    // Compares "location-name" keys with case-sensitive String.compareTo, e.g. "Depot-Ann"
		    // before "HQ-Bob". A missing or null location gives "-Ann", which sorts ahead of any
		    // location starting with a letter or digit because '-' comes before them; a null name
		    // is appended as the text null.
		    public int compare(HashMap<String, Object> u1, HashMap<String, Object> u2) {
		        HashMap<String, Object> p1 = (HashMap<String, Object>) u1.get("presence");
		        HashMap<String, Object> p2 = (HashMap<String, Object>) u2.get("presence");
		        String l1 = p1.containsKey("location") && p1.get("location") != null ? p1.get("location").toString() : "";
		        String l2 = p2.containsKey("location") && p2.get("location") != null ? p2.get("location").toString() : "";
		        l1 += "-";
		        l1 += u1.get("name");
		        l2 += "-";
		        l2 += u2.get("name");
		        return l1.compareTo(l2);
		    }
		});
		
		// Move the presences located at the logged in user's location to the top
		List<HashMap<String, Object>> onlyLoggedInUserLocations = new ArrayList<HashMap<String, Object>>();
		for(Iterator<HashMap<String, Object>> it = result.iterator(); it.hasNext(); ) {
			HashMap<String, Object> m = it.next();
			// Get user's last known location
			HashMap<String, Object> presenceMap = (HashMap<String, Object>)m.get("presence");
			String presenceMajorLocation = (String) presenceMap.get( "location" );
			// A member with no location never matches, so it stays in the rest of the list.
			if(presenceMajorLocation != null && presenceMajorLocation.equals(loggedInUserPresenceMajorLocation)) {
				// Matching location, so add to the "only user locations" list
				onlyLoggedInUserLocations.add(m);
				// Remove from other for not getting double
				it.remove();
			}
		}
		
		// Finally, concatenate both the large lists so that the ones at user locations get listed first
		List<HashMap<String, Object>> newCompleteResultList = new ArrayList<HashMap<String, Object>>(onlyLoggedInUserLocations);
		// Both parts keep the sorted order, so the front block and the remainder are each ordered
		// by location and name.
		newCompleteResultList.addAll(result);

		// Filter on present only
		if ( mRequest.getPresentOnly() ) {
			// Remove not present
			for ( Iterator<HashMap<String, Object>> it = newCompleteResultList.iterator(); it.hasNext(); ) {
				HashMap<String, Object> m = it.next();
				HashMap<String, Object> presence = (HashMap<String, Object>) m.get( "presence" );
				// Unboxing needs "present" to hold a Boolean; removal goes through the iterator to
				// avoid ConcurrentModificationException.
				if ( !(Boolean) presence.get( "present" ) )
					it.remove();
			}
		} else {
			// Sort present first, not present second
			List<HashMap<String, Object>> notPresent = new ArrayList<HashMap<String, Object>>();
			for ( Iterator<HashMap<String, Object>> it = newCompleteResultList.iterator(); it.hasNext(); ) {
				HashMap<String, Object> m = it.next();
				HashMap<String, Object> presence = (HashMap<String, Object>) m.get( "presence" );
				if ( !(Boolean) presence.get( "present" ) ){
					it.remove();
					notPresent.add( m );
				}	
			}

			// Present members keep their order and absent ones follow in their own relative order,
			// a stable partition.
			newCompleteResultList.addAll( notPresent );
		}

		mResponse.setResult(newCompleteResultList);
	}
	
	public static class Request extends AgentRequest {
		/**
		 * Defaults to false, so absent members are kept and listed last unless the caller opts in.
		 */
		Boolean presentOnly = false;
		public Boolean getPresentOnly() { return presentOnly; }
		public Request setPresentOnly(boolean presentOnly) {
			this.presentOnly = presentOnly;
			return this;
		}
	}
	
	public static class Response extends AgentResponse {
		/**
		 * Null until runAgent completes.
		 */
		List<HashMap<String, Object>> mResult;
		public void setResult(List<HashMap<String, Object>> result) {
			mResult = result;
		}
		public List<HashMap<String, Object>> getResult() {
			return mResult;
		}
	}

}
