package com.velrovia.standby_vanilla.runnables;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.LocationIdentifier;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.model.LocationGroups;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.StringsPair;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Matches stored location identifiers against top-level location group names. Then it starts or
 * stops the Meridian beacon scan service for the configured local location.
 */
public class MeridianLocationsRunnable extends AgentRunnable<MeridianLocationsRunnable.Request, MeridianLocationsRunnable.Response> {

	public MeridianLocationsRunnable(MobileAgent agent, Request request,Response response, StandByService service) {
		super(agent, request, response, service);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void runAgent() throws Throwable {
		
		List<LocationIdentifier> locationIdentifiers = new ArrayList<>();
		List<String> allLocationNames = new ArrayList<>();
		ArrayList<StringsPair<String, String>> enabledLocations = new ArrayList<>();
		
		// Any RetrofitError gets one more attempt, with a reconnect first only on 403. The second
		// failure is rethrown, so it is reported as a failure and not as no locations.
		int n = 2;
		
		do {
			try {
				// Fetch location groups
				LocationGroups[] allLocationGroups = RestApi.getInstance().getStandByApi().getLocationGroups();
				ArrayList<LocationGroups> allLocationGroupData = new ArrayList<LocationGroups>(Arrays.asList(allLocationGroups));
				Collections.sort( allLocationGroupData ); // Sort alphabetically

				// Setup list of all location names
				for(Object o : allLocationGroupData) {
					LocationGroups locationGroup = (LocationGroups) o;
					String location = locationGroup.getName();
					if(locationGroup.getParent_name() == null) {
						// This is a top level location
						allLocationNames.add(location);
					}
				}
				n = 0;
			} catch ( RetrofitError err ) {
				if ( n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403 )
					RestApi.getInstance().reconnect();
				else if ( n <= 1 )
					throw err;
			}
		} while ( --n > 0 );
		
		// Get location identifiers saved in settings
		String allLocationsConfiguredTokensString = PreferenceManager.getDefaultSharedPreferences(mService.getApplicationContext()).getString("settings_location_identifiers", "");
		try {
			// On any parse failure the empty list created above is kept.
			locationIdentifiers = JOM.getInstance().readValue(allLocationsConfiguredTokensString, new TypeReference<List<LocationIdentifier>>(){});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Keep only top level locations that have a UUID
		for (LocationIdentifier identifier : locationIdentifiers) {
			// Names must match exactly. Identifiers without a UUID are dropped.
			if(identifier.getUuid() != null && allLocationNames.contains(identifier.getLocationName())) {
				enabledLocations.add(new StringsPair<String, String>(identifier.getLocationName(), identifier.getUuid()));
			}
		}
		
		autoSetupMeridianId(enabledLocations, mService.getApplicationContext());

		mResponse.setResult(enabledLocations);
	}
            
	
	
	/**
	 * Saves the location UUID for the configured local location and starts or stops the Meridian service
	 */
	private void autoSetupMeridianId(ArrayList<StringsPair<String, String>> selectedLocationPairs, Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AppSettings appSettings = new AppSettings(context);

		String locationName = "";
		String locationUUID = "";
        
		String prefLocationName = prefs.getString("presence_local_location", "");
		
		// Find the UUID of the configured local location
        if(prefLocationName.equals("")) {
        	// No location selected, so exit
        	return;
        }else {
    		if(selectedLocationPairs != null) {
    			for (StringsPair<String, String> p : selectedLocationPairs) {
    				String strippedLocationName = p.first;
    				String uuid = p.second;
    				
    				// With duplicate names, the last matching pair wins.
    				if(strippedLocationName.equals(prefLocationName)) {
    					// Matches the configured local location
    					locationName = p.first;
    					locationUUID = uuid;
    				}
    			}

    			// If the configured location has no enabled pair, the service is stopped.
    			if(!locationUUID.equals("") && !locationName.equals("")) {
    				// Store for presence
					SharedPreferences.Editor editor = prefs.edit();
		        	editor.putString("SELECTED_LOCATION_ID", locationUUID);
		        	editor.putString("SELECTED_LOCATION_NAME", locationName);
	        		
					// Get the API token for the presence module
		        	editor.putString("APITKN", appSettings.getStringSetting( "meridian_api_token" ));
					
		        	editor.commit();
		        	
		        	Intent intent = new Intent(context, StandByService.meridianBeaconScanService);
		        	context.startService(intent); 
		        	
				}else {
					// Empty
					BusProvider.getBus().post(new PresenceAppLogEvent().setText("No Meridian locations found to display, Meridian service will not start"));
					FirebaseCrashlytics.getInstance().log("No Meridian locations found to display, Meridian service will not start");
					
		        	Intent intent = new Intent(context, StandByService.meridianBeaconScanService);
		        	context.stopService(intent); 
        		}
    		}
        }
	}
	
	public static class Response extends AgentResponse {
		
		private ArrayList<StringsPair<String, String>> mResult;
		
		public void setResult(ArrayList<StringsPair<String, String>> list) {
			mResult = list;
		}
		public ArrayList<StringsPair<String, String>> getResult() {
			return mResult;
		}
	}
	
	public static class Request extends AgentRequest {
	}

}
