/*
 * Home-screen widget that lets a logged-in user open the presence location screen. onUpdate reads
 * the feature_presence flag for each widget and either wires the button to a broadcast back to
 * this provider or hides it behind the disabled text. That broadcast comes back through onReceive,
 * which accepts only UPDATE_PRESENCE. When a password is stored it starts PresenceLocationActivity
 * with FORCE_TOAST set to true; otherwise it shows a not-logged-in toast.
 */
package com.velrovia.standby_vanilla.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.PresenceLocationActivity;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;

/**
 * Implementation of App Widget functionality.
 */
public class PresenceWidget extends AppWidgetProvider {

	/**
	 * Set on the button's broadcast and required by onReceive; if the two differ, taps are
	 * ignored.
	 */
	public final static String UPDATE_PRESENCE = "update_presence";
	/**
	 * Extra key passed to PresenceLocationActivity, always with the value true.
	 */
	public final static String FORCE_TOAST = "force_toast";
	private String _defaultLoginCredentials = "";
	private String _loginCredentials = _defaultLoginCredentials;
	private boolean _defaultPresencePossible = false;
	private boolean _presencePossible = false;


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int appWidgetId : appWidgetIds) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			// Read per widget id. When false, no click intent is attached, so the hidden button
			// sends nothing.
			_presencePossible = settings.getBoolean(AppSettings.getAppSettingSharedPrefname("feature_presence"), _defaultPresencePossible);
			if (_presencePossible) {
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.presence_widget);

				Intent remoteIntent = new Intent(context, PresenceWidget.class);
				remoteIntent.setAction(UPDATE_PRESENCE);
				// Every widget uses request code 0 and the same intent without a widget id, so all
				// instances share one PendingIntent and onReceive cannot tell which widget was
				// tapped. FLAG_MUTABLE states mutability, which API 31 and above require.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, remoteIntent, PendingIntent.FLAG_MUTABLE);
				// Pressing the button broadcasts the update presence action to this widget
				remoteViews.setOnClickPendingIntent(R.id.presence_button, pendingIntent);
				remoteViews.setViewVisibility(R.id.presence_button, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.presence_disabled_text, View.GONE);
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
			} else {
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.presence_widget);
				remoteViews.setViewVisibility(R.id.presence_button, View.GONE);
				remoteViews.setViewVisibility(R.id.presence_disabled_text, View.VISIBLE);
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
			}
		}
	}

    @Override
    public void onReceive(Context receiveContext, Intent intent)
    {
    	// Runs first so standard widget update broadcasts still reach onUpdate before the action
    	// filter returns.
    	super.onReceive(receiveContext, intent);

    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(receiveContext);

    	// A non-empty stored password counts as logged in; an empty or missing one leads to the
    	// toast below.
    	_loginCredentials = settings.getString(StandByService.XMPP_PASSWORD_KEY, "");
        // Only handle the update presence action
        if( intent.getAction() == null || ( (intent.getAction() != null) && (!intent.getAction().equals(UPDATE_PRESENCE)) ) ) {
            return;
        }

        if(!_loginCredentials.equals("")){
        	Intent i = new Intent(receiveContext, PresenceLocationActivity.class);
        	i.putExtra(FORCE_TOAST, true);
        	// Needed because the activity is started from a receiver context, not from an
        	// activity.
        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			receiveContext.startActivity(i);

        }else{
        	Toast.makeText(receiveContext, receiveContext.getString(R.string.widget_not_logged_in), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
    }
}
