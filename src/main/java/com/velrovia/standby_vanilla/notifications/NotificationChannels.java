package com.velrovia.standby_vanilla.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Builds a new channel for each channel id the notification builders use (Android O and later).
 * A channel's importance is fixed when it is first created.
 */
@RequiresApi(Build.VERSION_CODES.O)
public final class NotificationChannels {

    public static NotificationChannel createNotificationTips() {
        return new NotificationChannel("standby_tips", "Tips & warnings", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createNotificationUpdate() {
        return new NotificationChannel("standby_update", "App updates", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createNotificationBeacon() {
        return new NotificationChannel("beacon_service", "Beacon scanning", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Low, so the session notification, which is posted again on every update, makes no sound.
     */
    public static NotificationChannel createNotificationService() {
        return new NotificationChannel("standby_service", "StandBy session", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createNotificationChannelAlarm() {
        return new NotificationChannel("alarm", "Alerts", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createNotificationInboxMessages() {
        return new NotificationChannel("inbox_messages", "Inbox messages", NotificationManager.IMPORTANCE_DEFAULT);
    }
}
