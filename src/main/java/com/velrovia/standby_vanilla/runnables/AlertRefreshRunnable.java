/*
 * Polls the backend for alert questions newer than those kept in the agent state, merges the
 * unseen ones into that state and may open the full-screen alarm screen for one of them. runAgent
 * reads the stored questions and fetches alerts, reconnecting and retrying once on HTTP 403. It
 * then walks the alerts once: unseen, non-trashed ones are collected, and while alarming is
 * allowed the first recent one with priority metadata starts IncomingAlarmActivity. The merged
 * list is sorted and persisted, and the count of unseen NEW or stateless alerts goes into the
 * Response and a status-bar notification built by doNotification.
 */
package com.velrovia.standby_vanilla.runnables;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.app.IncomingAlarmActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.events.logevents.AlarmingAppLogEvent;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.model.AdditionalAlarmDataItem;
import com.velrovia.standby_vanilla.notifications.NotificationChannels;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit.RetrofitError;

public class AlertRefreshRunnable extends AgentRunnable<AlertRefreshRunnable.Request, AlertRefreshRunnable.Response> {
	
	/**
	 * The owning service, kept as a plain Context; the alarm activity is started from it, and a
	 * null value only posts a log event instead of a launch.
	 */
	private Context _ctx;
	
	public AlertRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
		super(agent, request, response, service);
		_ctx = service;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void runAgent() throws Throwable {
		
		L.d("AlertRefreshRunnable");

		// Attempt counter for the fetch loop: at most two attempts, the second only after a 403 on
		// the first.
		int n = 2;

		List<Question> newQuestions = new ArrayList<Question>();

		List<Question> questions = null;
		
		Log.w("Debug", "Mobile Agent: " + mAgent);

		// Get questions from agent state
		questions = mAgent.getState().get("questions", new TypeUtil<List<Question>>(){});
		// Newest creation time among the stored questions; stays 0 when the state holds none, and
		// is passed to getAlerts as its first argument.
		long lastMessageTimestamp = 0l;
		if(questions!=null && questions.size()>0) {
			for(Question q : questions) {
				long qTimestamp = q.getCreationTime();
				if(qTimestamp>lastMessageTimestamp) {
					// Message is newer than the last one we saw
					lastMessageTimestamp = qTimestamp;
				}
			}
		}
		
		List<Question> alerts = new ArrayList<Question>();
		// Retry once after reconnecting on HTTP 403
		do {
			try {
				if ( lastMessageTimestamp > 0 )
					alerts = RestApi.getInstance().getStandByApi().getAlerts( lastMessageTimestamp, "" );
				else
					alerts = RestApi.getInstance().getStandByApi().getAlerts( 0, "" );
				// Setting n to 0 makes the --n test yield -1, leaving the loop after a success.
				n = 0;
			} catch ( RetrofitError err ) {
				// Only the first attempt (n == 2) may reconnect on 403; any other error, or a 403
				// on the retry, is rethrown out of runAgent. Trace: 403 at n=2, reconnect, n
				// becomes 1, success sets n=0, --n gives -1 and the loop ends.
				if ( n > 1 && err.getResponse() != null && err.getResponse().getStatus() == 403 )
					RestApi.getInstance().reconnect();
				else
					throw err;
			}
		} while ( --n > 0 );

		if ( alerts != null && alerts.size() > 0 ) {
			Boolean isCurrentlyAlarming = false;
			if(mRequest.getAlarming() != null) {
				isCurrentlyAlarming = mRequest.getAlarming();
			} else {
				// Flag not given, so start anyway if there is an incoming alarm..
				// NOTE this will trigger all over again with older alarms if no "local" alarming flag is passed..
				isCurrentlyAlarming = true;
			}

			// Alerts not yet in the stored questions; all of them are appended to the state after
			// the loop, whatever their state besides TRASH.
			ArrayList<Question> newAlerts = new ArrayList<Question>();
			// Becomes true once one alert reaches the priority branch, even when the launch is
			// skipped for a missing context; after that no later alert in this batch can start the
			// alarm screen.
			boolean didProcessAlarm = false;
			for (Question alert : alerts) {
				// TRASH alerts are not stored, counted or alarmed.
				if (alert.getState() != null && alert.getState().equals(Question.STATE.TRASH)) {
					// skip trashed items
				} else {
					// Membership relies on List.contains, so it follows Question's equals.
					if (questions == null
							|| !questions.contains(alert)) {
						newAlerts.add(alert);
						
						if(didProcessAlarm == false && isCurrentlyAlarming) {
							// 15 * 60 * 1000 is 900000 ms; an alert created 20 minutes ago fails
							// this test and only produces a log event.
							if(alert.getCreationTime() > (System.currentTimeMillis() - (15 * 60 * 1000))) {
								// Message is younger than 15 minutes, so process it
								if (alert.getMetadata() != null
										&& alert.getMetadata().containsKey( "incidentId" )
										&& (!alert.getMetadata().containsKey("responded") || !alert.getMetadata().get("responded").equals(false))) {
									// Reached only when incidentId exists and "responded" is
									// absent or not false; the 'received' call runs on its own
									// thread so the alarm launch below does not wait for it, and a
									// failure there is only logged.
									final String incidentId = alert.getMetadata().get( "incidentId" ).toString();
									// Report the 'received' status to the backend
									new Thread(new Runnable() {
										public void run(){
											try {
												Log.w("IncidentResponseStatus", "START - Sending 'received' status to backend for incident: " + incidentId);
												RestApi.getInstance().getStandByApi().updateAlarmResponseStatus( incidentId, "received" );
												Log.w("IncidentResponseStatus", "END - Did send 'received' status to backend for incident: " + incidentId);
											} catch (Exception e) {
												Log.w("IncidentResponseStatus", "EXCEPTION - Failed to send 'received' status to backend for incident: " + incidentId);
												e.printStackTrace();
											}
										}
									}).start();
								}
								
								if (alert.getMetadata() != null
									&& alert.getMetadata().containsKey( "priority" )
									&& (!alert.getMetadata().containsKey("responded") || !alert.getMetadata().get("responded").equals(false))) {
									// The cast needs the priority value to be an Integer; any
									// other type throws ClassCastException out of runAgent.
									final int prio = (Integer) alert.getMetadata().get( "priority" );
									final String msg = alert.getQuestionText();
	
									if ( _ctx != null ) {
	
										// Each optional extra below is added only when its
										// metadata key exists with a non-null value.
										Intent startIncomingAlert = new Intent( _ctx, IncomingAlarmActivity.class );
	
										if ( alert.getMetadata().containsKey( "incidentId" ) ) {
	
											// The value may be null
											if(alert.getMetadata().get( "incidentId" ) != null) {
												String incidentId = alert.getMetadata().get( "incidentId" ).toString();
												startIncomingAlert.putExtra( "incidentId", incidentId);
											}
										}
										try {
											// The try keeps the launch going when incidentId is
											// missing or null, because toString on the null value
											// throws and only this log line is lost.
											BusProvider.getBus().post(new AlarmingAppLogEvent().setText("Found new incident in alerts response: " + alert.getMetadata().get( "incidentId" ).toString()));
										} catch (Exception e) {
											e.printStackTrace();
										}
	
										startIncomingAlert.putExtra( "priority", prio );
	
										if ( alert.getMetadata().containsKey( "source" ) ) {
											if(alert.getMetadata().get( "source" ) != null) {
												String sender = alert.getMetadata().get( "source" ).toString();
												startIncomingAlert.putExtra( "sender", sender );
											}
										}
	
										if ( alert.getQuestionText() != null ) {
											startIncomingAlert.putExtra( "message", msg );
										}
	
										if ( alert.getMetadata().containsKey( "location" ) ) {
											if(alert.getMetadata().get( "location" ) != null) {
												String location = alert.getMetadata().get( "location" ).toString();
												startIncomingAlert.putExtra( "location", location );
											}
	
										}
	
										if ( alert.getMetadata().containsKey( "phonenumber" ) ) {
											if(alert.getMetadata().get( "phonenumber" ) != null) {
												try {
													String phonenumber = alert.getMetadata().get( "phonenumber" ).toString();
													startIncomingAlert.putExtra( "call", phonenumber );
												} catch (Exception e) {
													Log.w("Call", "Incident is of the type 'CALL', but there is no conference call phonenumber given. Is it configured in the backend? (Channel 'conference'?)");
													e.printStackTrace();
												}
											}
										}
	
										// Handle audio if present
										if ( alert.getMetadata().containsKey( "feed" ) ) {
											if(alert.getMetadata().get( "feed" ) != null) {
												AdditionalAlarmDataItem foundAudio = null;
												ArrayList<Object> obj_list = new ArrayList<Object>();
												obj_list.add( alert.getMetadata().get( "feed" ) );
												// The feed value must be a list of maps holding
												// string "type" and "value" entries; the one-element
												// wrapper list only serves the unchecked cast.
												ArrayList<LinkedHashMap> feedItems = (ArrayList<LinkedHashMap>) obj_list.get( 0 );
												for ( LinkedHashMap feedItem : feedItems ) {
													String type = (String) feedItem.get( "type" );
													String value = (String) feedItem.get( "value" );
													// With several audio items the last one wins, since
													// foundAudio is overwritten each time.
													if ( type.equals( "audio" ) ) {
														foundAudio = new AdditionalAlarmDataItem( type, value );
													}
													
													// Pass the VoIP conference room id from the metadata on to IncomingAlarmActivity
													if ( type.equals( "metadata" ) && value.startsWith("conference_call_voip" + ": ")) {
														// found the conference ID
														String roomId = value.substring(("conference_call_voip" + ": ").length());
														// Example: value "conference_call_voip: 42" yields
														// room id "42"; a later matching item replaces it.
														startIncomingAlert.putExtra("voipRoomId", roomId);
													}
												}
												if ( foundAudio != null ) {
													startIncomingAlert.putExtra( "audio", foundAudio.getValue() );
												}
											}
										}

										BusProvider.getBus().post(new AlarmingAppLogEvent().setText("Opening alarm splash screen for new incident [startActivity]"));
										// NEW_TASK is required to start an activity from a service
										// context; CLEAR_TASK clears any existing task of that
										// activity so the alarm screen starts fresh.
										startIncomingAlert.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK );
										_ctx.startActivity( startIncomingAlert );
	
									} else {
										BusProvider.getBus().post(new AlarmingAppLogEvent().setText("New alert message detected, but Android context is missing"));
									}
									
									didProcessAlarm = true;
								}
								
							}else {
								BusProvider.getBus().post(new AlarmingAppLogEvent().setText("New alert message detected, but to old to process (15+ min) - If this was an alarm, its now ignored to prevent old alarms from coming in with a slow whoop sound"));
							}
						} else {
							BusProvider.getBus().post(new AlarmingAppLogEvent().setText("Already alarming, not processing other messages since we are already alarming"));
						}
						
						// Only NEW or stateless alerts count toward the notification; unseen
						// alerts in other states are stored but not counted.
						if (alert.getState() == null || alert.getState().equals(Question.STATE.NEW)) {
							newQuestions.add(alert);
						}						
					}
				}
			}
			// questions may be the list read from state; new alerts are appended, sorted by
			// Question's natural order and written back through the agent.
			if (newAlerts.size() > 0) {
				if (questions == null) {
					questions = new ArrayList<Question>();
				}
				questions.addAll(newAlerts);
				
				Collections.sort(questions);
				
				mAgent.persistQuestionsToState(questions);
			}

			if (newQuestions.size() != 0) {
				// Left unchanged when no alert qualifies, so the Response keeps its constructor
				// value.
				mResponse.setNewQuestionsAmount(newQuestions.size());

				L.d("Got {0} new questions", newQuestions.size());

				// The plural resource is chosen by the count, which is also its format argument;
				// the body text stays empty.
				doNotification(mService.getResources().getQuantityString(R.plurals.alerts_notification_number_of_new, newQuestions.size(), newQuestions.size()), "");
			} else {
				L.d("Got 0 new questions");
			}
		}
	}

	/**
	 * Posts the alerts notification that opens MainActivity on the alerts page; on Android O and
	 * later the channel is created before each post, since a notification needs its channel to
	 * exist.
	 */
	private void doNotification( String title, String text ) {
		NotificationManager nm = (NotificationManager) mService.getSystemService( Context.NOTIFICATION_SERVICE );
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			nm.createNotificationChannel( NotificationChannels.createNotificationChannelAlarm() );

		Intent resultIntent = new Intent( mService, MainActivity.class );
		resultIntent.putExtra( "navigate_to", "page_alerts" );
		// CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers the intent to it
		// rather than stacking another copy.
		resultIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );

		// Request code 1 with FLAG_UPDATE_CURRENT makes repeated calls share one PendingIntent
		// whose extras are refreshed.
		PendingIntent resultPendingIntent = PendingIntent.getActivity( mService, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );

		Notification notification = new NotificationCompat.Builder( mService, "alarm" )

            .setContentTitle( title )
            .setContentText( text )

            .setSmallIcon( R.drawable.ic_notifications_grey600_36dp )

            .setContentIntent( resultPendingIntent )

            .build();

		// Tapping removes the notification; DEFAULT_ALL asks for the default sound, vibration and
		// lights.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_ALL;

		// Fixed id 100, so a newer count replaces the earlier notification instead of adding a
		// second one.
		if ( nm != null )
			nm.notify( 100, notification );
	}
	
	/**
	 * Carries the optional alarming flag: null, the default, is treated by runAgent as alarming,
	 * true also allows a launch, false blocks it.
	 */
	public static class Request extends AgentRequest {
		
		private Boolean alarming;
		public Boolean getAlarming() { return alarming; }
		/**
		 * Returns this for chaining; passing null restores the default behaviour.
		 */
		public Request setAlarmingEnabled(Boolean isAlarming) {
			this.alarming = isAlarming;
			return this;
		}
	}

	/**
	 * Carries the number of unseen NEW or stateless alerts found by runAgent.
	 */
	public static class Response extends AgentResponse {
		private int mNewQuestionsAmount;

		public Response() {
			this(null, 0);
		}

		public Response(int newQuestionsAmount) {
			this(null, newQuestionsAmount);
		}

		public Response(Throwable t, int newQuestionsAmount) {
			super(t);

			mNewQuestionsAmount = newQuestionsAmount;
		}

		public int getNewQuestionsAmount() {
			return mNewQuestionsAmount;
		}

		public void setNewQuestionsAmount(final int newQuestionsAmount) {
			mNewQuestionsAmount = newQuestionsAmount;
		}

	}
	
}
