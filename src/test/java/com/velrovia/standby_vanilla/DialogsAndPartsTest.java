/*
 * Robolectric tests that call dialogs, a notification, a service starter and a swipe layout
 * directly through their static entry points or constructors. Each test then checks the widgets,
 * started intents or notification manager state these leave behind. Each test builds its own host
 * activity or uses the shared app context from AppTest. The private helpers at the end advance the
 * main looper by a set time, press a button of the latest alert dialog and read a TextView inside
 * a dialog, so timer callbacks and posted click work actually run before the asserts.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.VoipChannelsListActivity;
import com.velrovia.standby_vanilla.dialogs.WarningDialogs;
import com.velrovia.standby_vanilla.fragments.messages.AlertsSubFragment;
import com.velrovia.standby_vanilla.notifications.Notifications;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.ListFragmentSwipeRefreshLayout;
import com.velrovia.standby_vanilla.util.StartServiceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Dialogs and notifications that no caller in the app reaches (or that no other test covers), and the parts screens build on. */
public class DialogsAndPartsTest extends AppTest {

    /** The alarm flow dialog restarts the countdown, or opens the alarm details or the VoIP channels and closes its screen. */
    @Test
    public void alarmFlowDialogButtons() {
        // A bare Activity is enough as host, because the dialog only needs a window to attach to
        // and a screen it may finish.
        Activity screen = Robolectric.setupActivity(Activity.class);
        // A one-element array lets the anonymous timer set a flag, since a local captured by an
        // inner class must be effectively final.
        boolean[] finished = {false};
        // The timer is 1000 ms long, so the first 1500 ms idle below would pass its end. finished
        // stays false there only because the shown dialog holds the countdown back, and onFinish
        // runs only after the positive button restarts it.
        CountDownTimer timer = new CountDownTimer(1000, 1000) {
            public void onTick(long left) {
            }

            public void onFinish() {
                finished[0] = true;
            }
        }.start();
        // With these two flag values the negative button is hidden and the dialog cannot be
        // cancelled, as the checks that follow assert.
        WarningDialogs.alarmFlowDialog(screen, timer, "Alarm in 5 s", "Wait", "Stop", Color.GREEN, Color.RED, false, true, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Alarm in 5 s", text(dialog, R.id.alarm_flow_dialog_title));
        assertEquals("Wait", text(dialog, R.id.alarm_flow_positive_button_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.alarm_flow_dialog_negative_button).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        idle(1500);
        assertFalse(finished[0]);
        // The positive press dismisses the dialog and lets the countdown run to onFinish within
        // the next 1500 ms, while the host screen stays open.
        dialog.findViewById(R.id.alarm_flow_dialog_positive_button).performClick();
        assertFalse(dialog.isShowing());
        idle(1500);
        assertTrue(finished[0]);
        assertFalse(screen.isFinishing());

        // Each button gets a fresh host activity, because in this form of the dialog a press
        // finishes the screen.
        for (int button : new int[]{R.id.alarm_flow_dialog_positive_button, R.id.alarm_flow_dialog_negative_button}) {
            screen = Robolectric.setupActivity(Activity.class);
            // A null timer and the flags flipped from the first call give the form where both
            // buttons start another screen and finish this one.
            WarningDialogs.alarmFlowDialog(screen, null, "Alarm sent", "Details", "Talk", Color.GREEN, Color.RED, true, false, "inc-4");
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            // getNextStartedActivity removes the intent from the app's queue, so each pass of the
            // loop reads only the intent its own click started.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (button == R.id.alarm_flow_dialog_positive_button) {
                assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
                assertEquals("page_alarm_details", next.getStringExtra("navigate_to"));
                assertEquals("inc-4", next.getStringExtra("incident_id"));
            } else {
                assertEquals(VoipChannelsListActivity.class.getName(), next.getComponent().getClassName());
            }
            assertTrue(screen.isFinishing());
        }
    }

    /** The "logs sent" dialog returns the main screen to its first page. */
    @Test
    public void logsSentReturnsToFirstPage() {
        loggedIn("anna", "anna123");
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        // Each menu click adds one back stack entry on top of the initial page, so the count is 3
        // once idle(0) has run the pending transactions.
        shadowOf(main).clickMenuItem(R.id.main_menu_inbox);
        shadowOf(main).clickMenuItem(R.id.main_menu_requirements);
        idle(0);
        assertEquals(3, main.getSupportFragmentManager().getBackStackEntryCount());
        WarningDialogs.successfulLogSendDialog(main);
        assertEquals("Logs sent", text(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));
        // The positive button pops the stack back to its single first entry, which holds
        // AlertsSubFragment.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof AlertsSubFragment);
    }

    /** One "alarm sent" notification, which opens the details of the latest incident. */
    @Test
    public void alarmSentNotificationOpensLatestIncident() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Both posts use the same notification id, so the second replaces the first: the manager
        // holds one notification, and that notification's intent carries the later incident id.
        Notifications.alarmSuccessfullySentNotification(app, "inc-1");
        Notifications.alarmSuccessfullySentNotification(app, "inc-2");
        assertEquals(1, shadowOf(nm).size());
        Notification sent = shadowOf(nm).getNotification(7864);
        assertEquals("Your alarm was sent. Tap to see the details.", sent.extras.getString(Notification.EXTRA_TEXT));
        // FLAG_AUTO_CANCEL is one bit of the flags field, so the mask test checks that the
        // notification is removed when tapped.
        assertTrue((sent.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // getSavedIntent recovers the Intent wrapped inside the notification's PendingIntent, so
        // its target and extras can be compared.
        Intent details = shadowOf(sent.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("inc-2", details.getStringExtra("incident_id"));
        assertEquals("page_alarm_details", details.getStringExtra("navigate_to"));
    }

    /** StartServiceUtil starts the service in the foreground form on Android 8+; a refused start does not reach the caller. */
    @Test
    public void serviceStartIsForegroundAndNeverThrows() {
        // With the real app context the call reaches startForegroundService, which Robolectric
        // records as a started service that getNextStartedService then removes from its queue.
        StartServiceUtil.startStandByService(app, new Intent(app, StandByService.class), "test");
        assertEquals(StandByService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        List<Intent> refused = new ArrayList<>();
        // The wrapper throws the IllegalStateException Android raises for a refused background
        // start. The test passes only if startStandByService catches it, and the refused list
        // shows the start was attempted exactly once.
        StartServiceUtil.startStandByService(new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                refused.add(service);
                throw new IllegalStateException("Not allowed to start service: app is in background");
            }
        }, new Intent(app, StandByService.class), "test");
        assertEquals(1, refused.size());
        // The wrapper never delegated to the app, and the earlier start was already taken off the
        // queue above, so nothing is left queued.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The swipe layout lets a pull refresh only while its fragment's list is at the top or hidden. */
    @Test
    public void swipeRefreshFollowsTheList() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        ListFragment page = new ListFragment();
        // commitNow attaches the fragment at once, so its list view exists before the adapter is
        // set and before the swipe layout inspects it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        List<String> rows = new ArrayList<>();
        // A hundred rows make the list longer than the screen, so selecting row 50 really scrolls
        // it off its top.
        for (int i = 0; i < 100; i++) {
            rows.add("row " + i);
        }
        page.setListAdapter(new ArrayAdapter<>(host, android.R.layout.simple_list_item_1, rows));
        idle(0);
        ListFragmentSwipeRefreshLayout swipe = new ListFragmentSwipeRefreshLayout(host, page);
        // With the first row at the top the child cannot scroll up, so the layout lets a pull
        // start a refresh.
        assertFalse(swipe.canChildScrollUp());
        page.getListView().setSelection(50);
        idle(0);
        assertTrue(swipe.canChildScrollUp());
        // A hidden list reports false even though it is still scrolled to row 50.
        page.getListView().setVisibility(View.GONE);
        assertFalse(swipe.canChildScrollUp());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The cast requires the latest dialog to be an AppCompat AlertDialog; idle(0) lets the click's
     * posted work, such as fragment transactions, complete.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(0);
    }

    /**
     * Fails with an exception when the view is missing or is not a TextView, which makes a wrong
     * id show up at once.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
