/*
 * Runs the alarm paths end to end under Robolectric. Each test sets off an alarm through the bus,
 * a notification action, a headset broadcast or the compose screen, then waits for the incident
 * recorded by the test backend, the alarm-sent notification with id 7864 and the vibration
 * pattern. Shadows of the notification manager and the vibrator let the tests read what the app
 * showed and vibrated. User ids such as u-bram and presets such as "fall" are fixture data the
 * assertions rely on.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.velrovia.standby_vanilla.app.AlarmComposeActivity;
import com.velrovia.standby_vanilla.events.PresenceUpdateEvent;
import com.velrovia.standby_vanilla.events.StartCallingEvent;
import com.velrovia.standby_vanilla.events.TriggerAlarmPresetByIdEvent;
import com.velrovia.standby_vanilla.events.TriggerSilentAlarmEvent;
import com.velrovia.standby_vanilla.events.UpdateSessionNotificationEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

public class AlarmTest extends AppTest {

    /**
     * The same timings as AlarmVibrator's success and failure patterns, compared element by
     * element in vibrated.
     */
    private static final long[] SENT = {0, 150, 100, 150};
    private static final long[] FAILED = {0, 600, 200, 600, 200, 600};

    /** The session notification's quick-alarm action sends the preset alarm, vibrates, notifies. */
    @Test
    public void quickAlarmActionSendsSilentAlarm() throws Exception {
        // The quick-alarm button only appears when this setting is on; sessionNotificationUpdates
        // shows no actions while it is off.
        prefs.edit().putBoolean(app.getString(R.string.setting_alarm_notification_button_key), true).commit();
        loggedIn("anna", "anna123");
        BusProvider.getBus().post(new UpdateSessionNotificationEvent());
        // actions[0] is the quick alarm; the compose action follows at index 1.
        Notification.Action quick = sessionNotification().actions[0];
        assertEquals("Quick alarm", quick.title.toString());
        // Fires the PendingIntent as tapping the button would.
        quick.actionIntent.send();
        // The incident is polled for because it arrives after the action returns.
        waitFor("incident", () -> backend.incidents().size() == 1);
        Map<String, Object> incident = backend.incidents().get(0);
        assertEquals("Silent alarm: assistance needed", incident.get("text"));
        // The quick alarm's receiver list holds only u-bram.
        assertEquals(Arrays.asList("u-bram"), incident.get("receivers"));
        waitFor("alarm sent notification", () -> notification(7864) != null);
        assertEquals("Alarm sent", notification(7864).extras.getString(Notification.EXTRA_TITLE));
        waitFor("vibration", () -> vibrated(SENT));
    }

    /** Unplugging the headset sends the silent alarm; plugging it in, or the sticky state at the start, sends nothing. */
    @Test
    public void headsetUnplugSendsSilentAlarm() {
        // Sticky, so a receiver registered at login gets this unplugged state at once; it must not
        // count as an unplug.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        loggedIn("anna", "anna123");
        // No failure vibration may come from the sticky state.
        assertFalse(vibrated(FAILED));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Plug in (1) then unplug (0); only this change from 1 to 0 counts as an unplug.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitFor("incident", () -> backend.incidents().size() == 1);
        waitFor("alarm sent notification", () -> notification(7864) != null);
        // Lets all app work finish, so the count below would also catch a second, late incident.
        awaitAppThreads();
        assertEquals(1, backend.incidents().size());
        assertEquals("Silent alarm: assistance needed", backend.incidents().get(0).get("text"));
    }

    /** Without a logged-in user the silent alarm fails with the failure vibration and sends nothing. */
    @Test
    public void silentAlarmWithoutSessionVibratesFailure() {
        // Started without loggedIn, so there is no session to send the alarm from.
        startService(StandByService.class);
        BusProvider.getBus().post(new TriggerSilentAlarmEvent("test"));
        waitFor("failure vibration", () -> vibrated(FAILED));
        assertTrue(backend.incidents().isEmpty());
        // The alarm-sent notification must not appear either.
        assertNull(notification(7864));
    }

    /** An alarm by preset id reaches the backend with that preset; an unknown id fails with the failure vibration. */
    @Test
    public void alarmByPresetId() {
        loggedIn("anna", "anna123");
        // An unknown preset id fails before anything reaches the backend.
        BusProvider.getBus().post(new TriggerAlarmPresetByIdEvent().setPresetId("no-such-preset"));
        waitFor("failure vibration", () -> vibrated(FAILED));
        assertTrue(backend.incidents().isEmpty());
        // The text and the two receivers asserted below come from the "fall" preset.
        BusProvider.getBus().post(new TriggerAlarmPresetByIdEvent().setPresetId("fall"));
        waitFor("incident", () -> backend.incidents().size() == 1);
        Map<String, Object> incident = backend.incidents().get(0);
        assertEquals("fall", incident.get("presetId"));
        assertEquals("Fall detected", incident.get("text"));
        assertEquals(Arrays.asList("u-bram", "u-carla"), incident.get("receivers"));
        waitFor("alarm sent notification", () -> notification(7864) != null);
        waitFor("vibration", () -> vibrated(SENT));
    }

    /** The compose screen sends the typed alarm; an empty text shows a message and sends nothing. */
    @Test
    public void composedAlarmReachesBackend() {
        loggedIn("anna", "anna123");
        AlarmComposeActivity compose = open(AlarmComposeActivity.class, null);
        // Send with the text field still empty.
        compose.findViewById(R.id.alarm_compose_send).performClick();
        assertEquals(app.getString(R.string.alarm_compose_empty_text), ShadowToast.getTextOfLatestToast());
        // The screen stays open so the user can still type a text.
        assertFalse(compose.isFinishing());

        ((EditText) compose.findViewById(R.id.alarm_compose_text)).setText("Help in room 4");
        ((RadioGroup) compose.findViewById(R.id.alarm_compose_priority)).check(R.id.alarm_compose_priority_3);
        Spinner location = compose.findViewById(R.id.alarm_compose_location);
        // Checks the item at position 1 before selecting it, so the location asserted below is the
        // one chosen.
        assertEquals("Amsterdam", location.getItemAtPosition(1));
        location.setSelection(1);
        ((CheckBox) compose.findViewById(R.id.alarm_compose_group_call)).setChecked(true);
        compose.findViewById(R.id.alarm_compose_send).performClick();
        // A successful send closes the screen at once, before the incident reaches the backend.
        assertTrue(compose.isFinishing());
        waitFor("incident", () -> backend.incidents().size() == 1);
        Map<String, Object> incident = backend.incidents().get(0);
        assertEquals("Help in room 4", incident.get("text"));
        // The radio button alarm_compose_priority_3 arrives as the number 3.
        assertEquals(3, incident.get("priority"));
        assertEquals("Amsterdam", incident.get("location"));
        assertEquals(true, incident.get("groupCall"));
        assertEquals(Arrays.asList("u-bram"), incident.get("receivers"));
        waitFor("alarm sent notification", () -> notification(7864) != null);
    }

    /** Calling a user asks the backend for the call. */
    @Test
    public void startCallingReachesBackend() {
        loggedIn("anna", "anna123");
        BusProvider.getBus().post(new StartCallingEvent().setUuid("u-bram"));
        waitFor("call", () -> backend.calls().size() == 1);
        // The caller is the logged-in user's id, u-anna.
        assertEquals("u-anna", backend.calls().get(0).get("from"));
        assertEquals("u-bram", backend.calls().get(0).get("to"));
    }

    /** The session notification shows the user, the alarm buttons when enabled, and priority by presence. */
    @Test
    public void sessionNotificationUpdates() {
        loggedIn("anna", "anna123");
        BusProvider.getBus().post(new UpdateSessionNotificationEvent());
        // With the alarm-button setting off, the notification has no actions at all, not an empty
        // array.
        assertNull(sessionNotification().actions);
        assertTrue(sessionNotification().extras.getString(Notification.EXTRA_TEXT).contains("Anna Dekker"));

        prefs.edit().putBoolean(app.getString(R.string.setting_alarm_notification_button_key), true).commit();
        BusProvider.getBus().post(new UpdateSessionNotificationEvent());
        // Quick alarm and compose alarm.
        assertEquals(2, sessionNotification().actions.length);
        assertEquals("Compose alarm", sessionNotification().actions[1].title.toString());
        // The compose action opens AlarmComposeActivity, read from the PendingIntent's saved
        // intent.
        assertEquals(AlarmComposeActivity.class.getName(),
                shadowOf(sessionNotification().actions[1].actionIntent).getSavedIntent().getComponent().getClassName());

        // Turning off this backend setting (stored under the SETTING_ prefix read by AppSettings)
        // removes the compose action, leaving one.
        prefs.edit().putBoolean("SETTING_page_dashboard_create_alarm", false).commit();
        // A presence update also rebuilds the notification: present gives high priority, not
        // present the minimum.
        BusProvider.getBus().post(new PresenceUpdateEvent().setPresenceState(Settings.PRESENCE_STATES.PRESENT));
        assertEquals(1, sessionNotification().actions.length);
        assertEquals(Notification.PRIORITY_HIGH, sessionNotification().priority);
        BusProvider.getBus().post(new PresenceUpdateEvent().setPresenceState(Settings.PRESENCE_STATES.NOT_PRESENT));
        assertEquals(Notification.PRIORITY_MIN, sessionNotification().priority);
    }

    /**
     * The session notification is posted with id 1.
     */
    private Notification sessionNotification() {
        return notification(1);
    }

    private Notification notification(int id) {
        // Null when no notification is posted under that id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private boolean vibrated(long[] pattern) {
        // getPattern keeps only the last pattern passed to the vibrator, so only the most recent
        // vibration is compared; null when none was.
        long[] last = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
        return last != null && Arrays.equals(last, pattern);
    }
}
