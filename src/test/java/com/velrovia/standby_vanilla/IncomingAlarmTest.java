/*
 * Drives IncomingAlarmActivity through Robolectric with a faked media layer. The tests check which
 * sound the screen plays and on which stream, its vibration and alarm volume handling, and what
 * its buttons send to the fake backend or start. Every MediaPlayer created is added to players in
 * creation order, so tests refer to sounds by index. Every source is reported as a 1000 ms clip
 * that logs the uptime at its 500 ms mark into plays, which thereby counts how often a clip played
 * through its middle. Screens opened through alarm are kept in screens and torn down after each
 * test unless a test already removed them. Sources in broken get no media info, so the shadow
 * player cannot play them.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrovia.standby_vanilla.app.IncomingAlarmActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.VoipActivity;
import com.velrovia.standby_vanilla.events.TriggerAlarmEvent;
import com.velrovia.standby_vanilla.util.BusProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The incoming alarm screen, opened with the extras AlertRefreshRunnable gives it; Robolectric's players play 1 s clips. */
public class IncomingAlarmTest extends AppTest {

    /**
     * Base URI of the app's packaged raw resources; assertSound appends the resource name to build
     * the expected data source.
     */
    private static final String RAW = "android.resource://com.velrovia.standby_vanilla/raw/";
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final List<ActivityController<IncomingAlarmActivity>> screens = new ArrayList<>();
    private final Set<DataSource> broken = new HashSet<>();
    /**
     * Uptimes of the clip's midpoint event; the looper advances between plays, so each play adds a
     * distinct value.
     */
    private final Set<Long> plays = new HashSet<>();
    private AudioManager am;

    /**
     * Runs before each test, so the media hooks and the baseline alarm volume are fresh for every
     * test.
     */
    @Before
    public void fakeMedia() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A duration of 1000 ms with no preparation delay, so a player starts at once and a loop
        // restarts every 1000 ms.
        ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(1000, 0);
        clip.scheduleEventAtOffset(500, (player, shadow) -> plays.add(SystemClock.uptimeMillis()));
        ShadowMediaPlayer.setMediaInfoProvider(source -> broken.contains(source) ? null : clip);
        am = app.getSystemService(AudioManager.class);
        // A baseline alarm volume of 3, so tests can see it raised while an alarm sounds and set
        // back afterwards.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
    }

    @After
    public void closeScreens() {
        // Tearing down every remaining screen stops its players, vibration and timers, so none of
        // them carries into the next test.
        screens.forEach(s -> s.pause().stop().destroy());
    }

    /** Details (links stripped), vibration, prio sound at the alarm volume, "read" sent; a touch silences; the rejection reaches the backend and its response opens the details. */
    @Test
    public void alarmShowsSoundsAndIsAnswered() {
        // An alarm volume setting of 6 is expected to raise the alarm stream from the baseline 3
        // while the alarm sounds, and to set it back to 3 once silenced.
        prefs.edit().putInt(app.getString(R.string.setting_alarm_volume_key), 6).commit();
        login("anna", "anna123");
        // A real incident is created first, so the read, rejected and accepted statuses have an
        // incident to land on.
        String incident = alarmToSelf();
        IncomingAlarmActivity screen = alarm(new Intent().putExtra("incidentId", incident).putExtra("priority", 2).putExtra("sender", "Anna")
                .putExtra("message", "[Link] Fire, see https://example.org/plan?x=1 now"));
        assertEquals("PRIO 2\nAnna", text(screen, R.id.alarm_info));
        // The http link is cut out while the text around it stays, so the two spaces on either
        // side meet: "see  now".
        assertEquals("[Link] Fire, see  now", text(screen, R.id.alarm_info_message));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.message_alert_buttons_shown).getVisibility());
        assertTrue(vibrator().isVibrating());
        // Priority 2 selects the normal beep and starts it on the first player.
        assertSound(0, "beep_normal_06sec");
        assertEquals(AudioManager.STREAM_ALARM, players.get(0).getTheAudioStreamType());
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_ALARM));
        waitFor("read status", () -> "read".equals(status()));

        // A single ACTION_DOWN on the root view silences the alarm: the player ends, vibration is
        // cancelled and the volume returns to 3, while the screen stays open.
        screen.findViewById(R.id.view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(State.END, players.get(0).getState());
        assertTrue(vibrator().isCancelled());
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.message_alert_item_btn_no).performClick();
        waitFor("rejected", () -> "rejected".equals(status()));
        // The screen finishes only after the backend has answered the rejection, and then it opens
        // the incident's details on the main screen.
        waitFor("details", screen::isFinishing);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("page_alarm_details", details.getStringExtra("navigate_to"));
        assertEquals(incident, details.getStringExtra("incident_id"));
    }

    /** The sound and its loops follow priority, app and domain settings; an unplayable sound falls back; the loops end the alarm. */
    @Test
    public void soundFollowsPriorityAndSettings() {
        // Prio 1: fast beep, played once and repeated twice, then volume, focus and vibration are handed back
        IncomingAlarmActivity first = alarm(new Intent().putExtra("priority", 1).putExtra("message", "See www.example.org"));
        // An address without a scheme is left in the message, unlike the http link in the first
        // test.
        assertEquals("See www.example.org", text(first, R.id.alarm_info_message));
        assertSound(0, "beep_fast_06sec");
        // With a 1000 ms clip the midpoint events fall at 500, 1500 and 2500 ms, so by 2800 ms
        // there are 3 plays and the third is still running; it ends at 3000 ms, which the idle of
        // 400 ms more passes.
        idle(2800);
        assertEquals(3, plays.size());
        assertEquals(State.STARTED, players.get(0).getState());
        idle(400);
        assertEquals(State.END, players.get(0).getState());
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_ALARM));
        // The focus listener released is the one that was requested, so audio focus is handed
        // back.
        assertEquals(shadowOf(am).getLastAudioFocusRequest().listener, shadowOf(am).getLastAbandonedAudioFocusListener());
        assertTrue(vibrator().isCancelled());

        // Prio 3 with the domain's sound and one loop; without a priority the alarm is prio 1
        prefs.edit().putString("SETTING_domain_sound_prio3", "beep_normal_06sec")
                .putString(app.getString(R.string.setting_alarm_sound_loop_key_prio_3), "1").commit();
        // Only plays is cleared; players keeps growing, so the next alarm uses index 1.
        plays.clear();
        alarm(new Intent().putExtra("priority", 3));
        assertSound(1, "beep_normal_06sec");
        // One loop setting gives the first play plus one loop: midpoints at 500 and 1500 ms, so 2
        // plays within 3200 ms.
        idle(3200);
        assertEquals(2, plays.size());
        // No priority extra counts as priority 1, so the fast beep plays on player 2.
        alarm(new Intent().putExtra("message", "x"));
        assertSound(2, "beep_fast_06sec");

        // A new alarm on the open screen stops the sound of the one before
        screens.get(2).newIntent(new Intent().putExtra("priority", 2));
        assertEquals(State.END, players.get(2).getState());
        assertSound(3, "beep_normal_06sec");
        // Removed from screens so closeScreens does not tear the same screen down a second time.
        screens.remove(2).pause().stop().destroy();

        // The user's own sound wins over the domain's, unless the domain says to ignore it
        prefs.edit().putString(app.getString(R.string.setting_alarm_sound_file_key_prio_3), "content://sounds/7").commit();
        // The user's content URI for priority 3 is used as the data source of player 4.
        alarm(new Intent().putExtra("priority", 3));
        assertEquals(DataSource.toDataSource("content://sounds/7"), players.get(4).getDataSource());
        prefs.edit().putBoolean("SETTING_ignore_userset_alarm_sound", true).commit();
        alarm(new Intent().putExtra("priority", 3));
        assertSound(5, "beep_normal_06sec");

        // An unplayable sound gives the priority's default; without "sound when muted" a muted ringer stays muted
        broken.add(DataSource.toDataSource("content://sounds/9"));
        am.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        prefs.edit().putString(app.getString(R.string.setting_alarm_sound_file_key_prio_2), "content://sounds/9")
                .putBoolean(app.getString(R.string.setting_alarm_when_muted_key), false).commit();
        // The unplayable user sound falls back to the priority 2 default. With sound-when-muted
        // off, the alarm plays on the ring stream and leaves its volume at 0.
        alarm(new Intent().putExtra("priority", 2));
        assertSound(6, "beep_normal_06sec");
        assertEquals(AudioManager.STREAM_RING, players.get(6).getTheAudioStreamType());
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_RING));

        // No sound and no vibration when switched off
        prefs.edit().putBoolean(app.getString(R.string.setting_alarm_sounds_key), false)
                .putBoolean(app.getString(R.string.setting_alarm_vibrate_key), false).commit();
        // Cancelling first ensures that isVibrating reflects only the next alarm and not a
        // vibration left by an earlier screen.
        app.getSystemService(Vibrator.class).cancel();
        alarm(new Intent().putExtra("priority", 1));
        // Still seven players, so the switched-off alarm created no new player at all.
        assertEquals(7, players.size());
        assertFalse(vibrator().isVibrating());
    }

    /** The group call accepts, then calls by phone (once the permission asked for is granted) or opens the VoIP room; a next alarm without a call hides it. */
    @Test
    public void groupCallByPhoneOrVoip() {
        loggedIn("anna", "anna123");
        // Waits until the app has stored the user's domain id before the VoIP flags are written
        // below.
        waitFor("domain", () -> prefs.contains("user_domain_id"));
        prefs.edit().putBoolean("SETTING_app_voip__can_call_voip", false).putBoolean("SETTING_app_voip__show_channels_list", false).commit();
        String incident = alarmToSelf();
        // Template intent; every screen gets its own copy, because alarm sets the activity class
        // on the intent it receives.
        Intent call = new Intent().putExtra("incidentId", incident).putExtra("priority", 1).putExtra("call", "+31201234567").putExtra("voipRoomId", "room-7");

        IncomingAlarmActivity screen = alarm(new Intent(call));
        // Without CALL_PHONE the press already sets the status to accepted and stops the sound,
        // then asks for the permission and keeps the screen open.
        screen.findViewById(R.id.call_request_btn).performClick();
        waitFor("permission asked", () -> shadowOf(screen).getLastRequestedPermission() != null);
        assertEquals("accepted", status());
        assertEquals(State.END, players.get(0).getState());
        assertEquals(98, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity with this action;
        // reading it here also keeps it from being taken for the phone call intent below.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(screen.isFinishing());

        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE, android.Manifest.permission.RECORD_AUDIO);
        // Simulates the grant callback for the same request code; the screen then finishes and
        // starts an ACTION_CALL intent with a tel: URI built from the call extra.
        screen.onRequestPermissionsResult(98, new String[] {android.Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
        screens.remove(screens.size() - 1).pause().stop().destroy();
        Intent phone = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, phone.getAction());
        assertEquals("tel:+31201234567", phone.getDataString());

        // With VoIP calls allowed and the channel list off, VoipActivity gets the domain's room;
        // with the channel list on it gets the room from the alarm's voipRoomId extra.
        prefs.edit().putBoolean("SETTING_app_voip__can_call_voip", true).commit();
        assertEquals("dom-care", voipRoom(call));
        prefs.edit().putBoolean("SETTING_app_voip__show_channels_list", true).commit();
        assertEquals("room-7", voipRoom(call));

        alarm(new Intent(call));
        // A following alarm on the same screen without a call extra hides the call area.
        screens.get(screens.size() - 1).newIntent(new Intent().putExtra("incidentId", incident).putExtra("priority", 1));
        assertEquals(View.GONE, screens.get(screens.size() - 1).get().findViewById(R.id.call_request_container).getVisibility());
    }

    /** The recording's play button silences the alarm and plays the clip; a folder URL shows no button. */
    @Test
    public void recordingPlaysAfterSilencingTheAlarm() {
        login("anna", "anna123");
        IncomingAlarmActivity screen = alarm(new Intent().putExtra("incidentId", "i-1").putExtra("audio", "https://example.org/rec/1.mp3"));
        ImageView play = screen.findViewById(R.id.alarm_details_play_recording);
        assertEquals(View.VISIBLE, play.getVisibility());
        // The click ends the alarm player first. After 10 ms a second player plays the recording
        // and the icon shows stop, and when the 1000 ms clip ends the icon turns back to play.
        play.performClick();
        assertEquals(State.END, players.get(0).getState());
        idle(10);
        assertEquals(DataSource.toDataSource("https://example.org/rec/1.mp3"), players.get(1).getDataSource());
        assertEquals(State.STARTED, players.get(1).getState());
        assertEquals(R.drawable.ic_media_stop_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        waitFor("play icon back", () -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_media_play_24dp);

        // A URL ending in a slash names no file, so the play button stays hidden.
        IncomingAlarmActivity folder = alarm(new Intent().putExtra("incidentId", "i-2").putExtra("audio", "https://example.org/rec/"));
        assertEquals(View.GONE, folder.findViewById(R.id.alarm_details_play_recording).getVisibility());
    }

    private IncomingAlarmActivity alarm(Intent extras) {
        // setClass changes the caller's intent, and setup takes the screen through create, start
        // and resume; the controller is kept so closeScreens can tear it down.
        screens.add(Robolectric.buildActivity(IncomingAlarmActivity.class, extras.setClass(app, IncomingAlarmActivity.class)).setup());
        return screens.get(screens.size() - 1).get();
    }

    /** Presses the call button of a new alarm screen; once the screen has acted on the backend's answer it is closed, as Android would. */
    private IncomingAlarmActivity callFrom(Intent call) {
        IncomingAlarmActivity screen = alarm(new Intent(call));
        screen.findViewById(R.id.call_request_btn).performClick();
        // The screen finishes only after it has acted on the backend's answer, and by then the
        // started activity is already queued.
        waitFor("call handled", screen::isFinishing);
        screens.remove(screens.size() - 1).pause().stop().destroy();
        return screen;
    }

    private String voipRoom(Intent call) {
        callFrom(call);
        // Takes the oldest queued started activity, so no other started intent may be left in the
        // queue before the call.
        Intent voip = shadowOf(app).getNextStartedActivity();
        assertEquals(VoipActivity.class.getName(), voip.getComponent().getClassName());
        return voip.getStringExtra("roomId");
    }

    private void assertSound(int player, String raw) {
        // Each sound is matched by its packaged raw resource URI, and it must also be playing at
        // that point.
        assertEquals(DataSource.toDataSource(RAW + raw), players.get(player).getDataSource());
        assertEquals(State.STARTED, players.get(player).getState());
    }

    private void idle(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(IncomingAlarmActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private ShadowVibrator vibrator() {
        return shadowOf(app.getSystemService(Vibrator.class));
    }

    /** Anna's status for the one incident of the test. */
    private String status() {
        // The statuses map of the first incident is keyed by user id; the result is null while the
        // user has no status yet, which waitFor keeps polling through.
        return (String) ((Map<?, ?>) backend.incidents().get(0).get("statuses")).get("u-anna");
    }

    /** Anna alarms herself through the app (the compose screen's path); answers the incident id once the app has confirmed it. */
    private String alarmToSelf() {
        // The alarm goes through the app's bus as the compose screen would send it; notification
        // id 7864 is the one the sent-alarm notification uses, so its presence means the app has
        // confirmed the incident.
        BusProvider.getBus().post(new TriggerAlarmEvent().setReceivers(List.of("u-anna")).setText("Fire").setPriority(2));
        waitFor("alarm sent", () -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7864) != null);
        return (String) backend.incidents().get(0).get("id");
    }
}
