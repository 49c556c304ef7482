/*
 * Posts the app's notifications through the system NotificationManager. Each static method stands
 * alone and follows the same steps: get the manager, register the channel it needs on Android 8.0
 * and later, load localized strings, configure a NotificationCompat builder, attach a
 * PendingIntent that opens an activity when tapped, and post the result under an id. No state is
 * shared between calls. Fixed ids mean a repeated call replaces the earlier notification of that
 * kind instead of adding a second one. The channel id given to each builder is a literal string,
 * so it has to match the channel registered just before.
 */
package com.velrovia.standby_vanilla.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.LoaderActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.VoipActivity;

public class Notifications {

    public static void missingRequirementsNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Registering a channel that already exists keeps the
        // user's settings for it, so this can run on every post.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
        }

        String title = context.getResources().getString( R.string.update_missing_requirements_title );
        String text = context.getResources().getString( R.string.update_missing_requirements_text );

        // Auto-cancel removes the notification when it is tapped. Only-alert-once stops a re-post
        // under the same id from sounding again while it is still shown. BigTextStyle lets text
        // longer than one line expand in full.
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(context, "standby_tips")
                .setSmallIcon(R.drawable.settings_requirements_icon)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOnlyAlertOnce(true)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(text)
                );

        // Set intent to the loaderactivity
        Intent intent = new Intent(context, LoaderActivity.class);
        // Request code 0 with the same target component means later calls reuse one PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its extras. FLAG_IMMUTABLE is set because Android 12
        // and later require every PendingIntent to declare its mutability.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent);

        // Create actual notification
        if( mNotificationManager != null ) {
            // With the fixed id 6253, calling this again updates the existing notification rather
            // than stacking a new one.
            mNotificationManager.notify(6253, mBuilder.build());
        }
    }

    public static void alarmSuccessfullySentNotification(Context context, String incidentId) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
        }

        String title = context.getResources().getString( R.string.alarm_send_notification_title );
        String text = context.getResources().getString( R.string.alarm_send_notification_text );

        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(context, "standby_tips")
                .setSmallIcon(R.drawable.ic_action_accept_enabled)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOnlyAlertOnce(true)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(text)
                );

        // Set intent to the alarm details page in the main activity
        Intent intent = new Intent(context, MainActivity.class);
        // Extras are ignored when PendingIntents are matched, so FLAG_UPDATE_CURRENT below
        // overwrites the extras of the reused one, and a tap opens the most recently passed
        // incident id.
        intent.putExtra("incident_id", incidentId);
        intent.putExtra("navigate_to", "page_alarm_details");
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent);

        // Create actual notification
        if( mNotificationManager != null ) {
            mNotificationManager.notify(7864, mBuilder.build());
        }
    }

    public static void newVersionUpdateNotification(Context context, String versionNo) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(NotificationChannels.createNotificationUpdate());
        }

        String title = context.getResources().getString( R.string.new_version_update_notification_title );
        // versionNo fills the format placeholder of the string resource, e.g. a value of 2.4 is
        // inserted where the resource expects its argument.
        String text = context.getResources().getString( R.string.new_version_update_notification_text , versionNo );

        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(context, "standby_update")
                .setSmallIcon(R.drawable.ic_new_update_icon)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOnlyAlertOnce(true)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(text)
                );

        // Set intent to the loaderactivity
        Intent intent = new Intent(context, LoaderActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT );
        mBuilder.setContentIntent(pIntent);

        // Create actual notification
        if( mNotificationManager != null ) {
            mNotificationManager.notify(1654, mBuilder.build());
        }
    }

    /**
     * Unlike the other methods, the id comes from the caller, so the caller decides which existing
     * notification this call replaces.
     */
    public static void meridianBluetoothBeaconScanningNotification(Context context, int notificationId, String currentBeaconMeridianMinorId){

        // This PendingIntent carries no extras and has no FLAG_UPDATE_CURRENT. FLAG_MUTABLE
        // declares its mutability, as Android 12 and later require.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_MUTABLE );
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(NotificationChannels.createNotificationBeacon());
        }

        String notificationText = context.getResources().getString(R.string.beacon_notification_label);
        // A null minor id leaves only the label. Otherwise the id is appended, e.g. an id of 105
        // gives the label followed by ": 105".
        if (currentBeaconMeridianMinorId != null) {
            notificationText = context.getResources().getString(R.string.beacon_notification_label) + ": " + currentBeaconMeridianMinorId;
        }


        // prepare the notification
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context, "beacon_service");

        // Ongoing means the user cannot swipe the notification away, and without auto-cancel it
        // stays until it is cancelled in code. setWhen with the chronometer off shows the time of
        // posting. Only-alert-once lets repeated calls with the same id update the text silently.
        mNotifyBuilder.setSmallIcon(R.drawable.ic_bluetooth_connected_grey_600_24dp)
            .setContentTitle(context.getResources().getString(R.string.beacon_service_title))
            .setOnlyAlertOnce(true)
            .setUsesChronometer(false)
            .setWhen(System.currentTimeMillis())
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setStyle(new NotificationCompat.BigTextStyle().bigText( notificationText ))
            .setContentText(notificationText);

        // notify
        if (mNotificationManager != null) { // if there is an available notification manager
            mNotificationManager.notify(notificationId, mNotifyBuilder.build());
        }

    }

    /**
     * Should be shown when the voip activity is currently running (while switched to another app)
     * Clicking it will return to that activity.
     */
    public static void voipRunsInBackgroundNotification(Context context) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // This notification posts on the same tips channel as the requirement and alarm
            // notices, so that channel is registered here too.
            mNotificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
        }

        Intent voipReturnIntent = new Intent(
            context, VoipActivity.class);
        // NEW_TASK is needed because the intent is launched from outside an activity.
        // RESET_TASK_IF_NEEDED lets the launch bring forward an existing task that holds
        // VoipActivity.
        voipReturnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, voipReturnIntent, PendingIntent.FLAG_MUTABLE);

        String notificationText = context.getResources().getString(R.string.voip_active_notification_text);
        String notificationTitle = context.getResources().getString(R.string.voip_active_notification_title);

        // prepare the notification
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context, "standby_tips");

        // There is no setDefaults or BigTextStyle here. On Android 8.0 and later, sound and
        // vibration follow the channel's own settings, and the text stays on a single line.
        mNotifyBuilder.setSmallIcon(R.drawable.ic_baseline_mic_24)
            .setOnlyAlertOnce(true)
            .setUsesChronometer(false)
            .setWhen(System.currentTimeMillis())
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setContentTitle(notificationTitle)
            .setContentText(notificationText);

        // notify
        if( mNotificationManager != null ) {
            // This has no auto-cancel and is ongoing, so it stays until VoipActivity cancels it.
            mNotificationManager.notify(VoipActivity.BACKGROUND_NOTIFICATION_ID, mNotifyBuilder.build());
        }
    }

}
