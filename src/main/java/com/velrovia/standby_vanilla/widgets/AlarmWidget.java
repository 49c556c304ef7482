/*
 * Home-screen widget provider for the alarm button. onUpdate draws every widget instance with the
 * button hidden and the disabled text shown, in both branches of its preference check. onReceive
 * reads the countdown and the stored password on every broadcast, then acts only on SEND_ALARM.
 * Without a password it shows a not-logged-in toast; otherwise it toggles a static flag, calling
 * sendWidgetAlarm when it sets the flag. Instance fields are refilled in each callback because a
 * new receiver object can be made for each broadcast.
 */
package com.velrovia.standby_vanilla.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.events.TriggerSilentAlarmEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;

/**
 * Implementation of App Widget functionality.
 */
public class AlarmWidget extends AppWidgetProvider {
    /**
     * Action text that onReceive compares against; a broadcast with any other action, or none,
     * returns early.
     */
    public final static String SEND_ALARM = "send_alarm";

    private boolean _cancelAlarming = true;
    private int _defaultCountDownAlarm = 3;
    private int _countDownAlarm = _defaultCountDownAlarm;
    private boolean _defaultAlarmPossible = false;
    private boolean _alarmPossible = false;
    /**
     * Static, so it is shared by every provider object in the process and keeps its value between
     * broadcasts, but it starts false again in a new process.
     */
    private static boolean _activeAlarm = false;
    private String _defaultLoginCredentials = "";
    private String _loginCredentials = _defaultLoginCredentials;
    /**
     * Set only in onUpdate; sendAlarm hands it to the tracker, so on an object that has not run
     * onUpdate it is still null.
     */
    Context context;



	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
		Log.w("Alarmwidget", "onupdate");
        this.context = context;
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int appWidgetId : appWidgetIds) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // Read once per widget id from the default preferences, under the key built by
            // AppSettings.getAppSettingSharedPrefname.
            _alarmPossible = settings.getBoolean(AppSettings.getAppSettingSharedPrefname("page_dashboard_create_alarm"), _defaultAlarmPossible);

            if (_alarmPossible) {
                // the alarm button is always shown as disabled
                _alarmPossible = false;
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.alarm_widget);


                remoteViews.setViewVisibility(R.id.alarm_button, View.GONE);
                remoteViews.setViewVisibility(R.id.alarm_disabled_text, View.VISIBLE);
                // Each widget id gets its own RemoteViews update.
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            } else {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.alarm_widget);

                remoteViews.setViewVisibility(R.id.alarm_button, View.GONE);
                remoteViews.setViewVisibility(R.id.alarm_disabled_text, View.VISIBLE);
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }
		}
	}

	public void sendWidgetAlarm(final Context ctx) {
	}


    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onReceive(final Context receiveContext, Intent intent)
    {
        // super dispatches standard widget broadcasts, such as updates to onUpdate, so it must run
        // before the action filter's early return.
        super.onReceive(receiveContext, intent);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(receiveContext);
        // Integer.valueOf throws NumberFormatException when the stored text is not a whole number.
        // For example, "3" gives 3, but "abc" fails before the action is checked.
        _countDownAlarm = Integer.valueOf(settings.getString(AppSettings.getAppSettingSharedPrefname("page_quick_alarm_cancel_time"), String.valueOf(_defaultCountDownAlarm)));

        // The password is used only as a logged-in test: an empty string means not logged in.
        _loginCredentials = settings.getString(StandByService.XMPP_PASSWORD_KEY, "");

        // Only handle the send alarm action
        if( intent.getAction() == null || ( (intent.getAction() != null) && (!intent.getAction().equals(SEND_ALARM)) ) ) {
            return;
        }

        if(_loginCredentials.equals("")){
            Toast.makeText(receiveContext, receiveContext.getString(R.string.widget_not_logged_in), Toast.LENGTH_LONG).show();
        } else if (!_activeAlarm) {
            _activeAlarm = true;
            sendWidgetAlarm(receiveContext);
        } else {

            _activeAlarm = false;
        }

    }


    /**
     * Records a tracker event, then posts a TriggerSilentAlarmEvent labelled "AlarmWidget" on the
     * bus from a new thread, so the post runs off the caller's thread. Anything thrown while
     * posting is only printed.
     */
    private void sendAlarm() {
        EasyTracker.getTracker(context).sendEvent("Widget", "Alarm", "Send", null);
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    // Post a silent alarm event on the bus
                    BusProvider.getBus().post(new TriggerSilentAlarmEvent("AlarmWidget"));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }).start();
    }


    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
    }
}
