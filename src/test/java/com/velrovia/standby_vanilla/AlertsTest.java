/*
 * Two tests drive the app through its Otto bus against the in-process backend. Each registers a
 * listener for a runnable's Response, logs anna in, posts the matching refresh Request and waits
 * for the listener to see the answer. It then checks what Robolectric recorded: started activities
 * and posted notifications. It also makes direct REST calls as another client, to create an alarm
 * and to confirm that the app's read marks reached the backend.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.squareup.otto.Subscribe;
import com.velrovia.standby_vanilla.app.IncomingAlarmActivity;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.model.Message;
import com.velrovia.standby_vanilla.runnables.AlertGetRunnable;
import com.velrovia.standby_vanilla.runnables.AlertRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.AlertTriggerAlarmRunnable;
import com.velrovia.standby_vanilla.runnables.AlertUpdateQuestionRunnable;
import com.velrovia.standby_vanilla.runnables.MessageRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.MessageUpdateRunnable;
import com.velrovia.standby_vanilla.runnables.MessagesGetRunnable;
import com.velrovia.standby_vanilla.util.BusProvider;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Alerts, incoming alarms and inbox messages; other users act through the stand-in's REST paths. */
public class AlertsTest extends AppTest {

    /** A refresh finds the new alarm, opens the alarm screen, reports "received", notifies; list, mark read, trigger again. */
    @Test
    public void newAlertOpensAlarmScreenAndIsListed() {
        // A copy-on-write list lets the waitFor conditions read its size without locking while the
        // subscriber adds responses.
        List<AlertGetRunnable.Response> lists = new CopyOnWriteArrayList<>();
        listen(new Object() {
            @Subscribe
            public void on(AlertGetRunnable.Response response) {
                lists.add(response);
            }
        });
        // loggedIn returns only after the login thread and the preloads have finished, so the
        // refresh below runs with a complete session.
        loggedIn("anna", "anna123");
        // Bram sends the alarm over REST after anna is logged in, so her first refresh finds it as
        // new.
        String incident = alarmFromBram("Fall in room 12");
        BusProvider.getBus().post(new AlertRefreshRunnable.Request());
        // Once the first Response arrives, waitFor idles the main looper again, so the alarm
        // screen's start is already recorded.
        waitFor("alert list", () -> lists.size() == 1);
        // getNextStartedActivity consumes the recorded intent, so the null check after the second
        // refresh only sees starts made after this point.
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingAlarmActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals(incident, alarm.getStringExtra("incidentId"));
        // The priority 2 checked here is the one alarmFromBram sends.
        assertEquals(2, alarm.getIntExtra("priority", 0));
        assertEquals("Bram Visser", alarm.getStringExtra("sender"));
        assertEquals("Fall in room 12", alarm.getStringExtra("message"));
        // The app reports "received" to the backend on its own thread, so this polls the backend's
        // status map instead of asserting once.
        waitFor("received status", () -> "received".equals(status(incident)));
        assertEquals("1 new alert", notification(100).extras.getString(Notification.EXTRA_TITLE));
        Question alert = lists.get(0).getResult().get(0);
        assertEquals(incident, alert.getMetadata().get("incidentId"));

        // A second refresh neither alarms nor notifies again for the stored alert
        app.getSystemService(NotificationManager.class).cancelAll();
        BusProvider.getBus().post(new AlertRefreshRunnable.Request());
        // Waiting for size 2 means the second refresh has finished; a result of one alert shows
        // the stored alert was not added twice.
        waitFor("alert list", () -> lists.size() == 2);
        assertEquals(1, lists.get(1).getResult().size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(notification(100));

        // The read mark is verified from the backend's side, through a separate session, because
        // the app's update runs asynchronously.
        BusProvider.getBus().post(new AlertUpdateQuestionRunnable.Request(alert));
        String token = backendSession("anna", "anna123");
        // The Jackson-parsed JSON prints its maps as key=value, which is why the check looks for
        // "state=READ" in the text.
        waitFor("alert read", () -> rest("GET", "/alerts", token, null).toString().contains("state=READ"));

        BusProvider.getBus().post(new AlertTriggerAlarmRunnable.Request().setQuestionId(alert.getQuestionID()));
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it and
        // read its extras.
        waitFor("alarm screen again", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(incident, shadowOf(app).getNextStartedActivity().getStringExtra("incidentId"));
    }

    /** A refresh finds the new inbox message and notifies; the inbox lists it; opening marks it read. */
    @Test
    public void newMessageNotifiesAndIsMarkedRead() {
        List<MessagesGetRunnable.Response> inboxes = new CopyOnWriteArrayList<>();
        listen(new Object() {
            @Subscribe
            public void on(MessagesGetRunnable.Response response) {
                inboxes.add(response);
            }
        });
        loggedIn("anna", "anna123");
        // With no alarm sent, this refresh only looks at the inbox that the backend already holds
        // for anna.
        BusProvider.getBus().post(new MessageRefreshRunnable.Request());
        waitFor("inbox", () -> inboxes.size() == 1);
        assertEquals("1 new message", notification(101).extras.getString(Notification.EXTRA_TITLE));
        List<Message> inbox = inboxes.get(0).getResult();
        assertEquals(1, inbox.size());
        assertEquals("msg-1", inbox.get(0).getId());
        assertEquals("Bram", inbox.get(0).getSenderFirstName());

        // Known messages are not notified again
        app.getSystemService(NotificationManager.class).cancelAll();
        BusProvider.getBus().post(new MessageRefreshRunnable.Request());
        // The second refresh must finish before the null check, or a late notification could still
        // arrive after the assertion.
        waitFor("inbox", () -> inboxes.size() == 2);
        assertNull(notification(101));

        BusProvider.getBus().post(new MessageUpdateRunnable.Request(inbox.get(0)));
        String token = backendSession("anna", "anna123");
        waitFor("message read", () -> rest("GET", "/messages?box=inbox", token, null).toString().contains("state=READ"));
    }

    /**
     * Returns null when nothing with that id is posted, which is what the null checks after each
     * second refresh rely on.
     */
    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Looks up the incident by id in the backend's incident list and returns anna's entry from its
     * statuses map. Returns null if the incident is not listed.
     */
    private String status(String incident) {
        for (Map<String, Object> i : backend.incidents()) {
            if (i.get("id").equals(incident)) {
                return (String) ((Map<?, ?>) i.get("statuses")).get("u-anna");
            }
        }
        return null;
    }
}
