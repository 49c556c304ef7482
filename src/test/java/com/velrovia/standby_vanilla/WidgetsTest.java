package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.velrovia.standby_vanilla.app.PresenceLocationActivity;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.Settings;
import com.velrovia.standby_vanilla.widgets.AlarmWidget;
import com.velrovia.standby_vanilla.widgets.PresenceWidget;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The home screen widgets, placed and updated as the launcher does, and the location picker they open. */
public class WidgetsTest extends AppTest {

    private AppWidgetManager widgets;

    /**
     * Places a widget of the provider and has Android send it the update broadcast, as for a new widget.
     * Robolectric also hands an explicit broadcast to each manifest receiver whose filter has its action,
     * where Android hands it to the named one only: the other provider is left out.
     */
    private int place(Class<?> provider, int id) {
        Class<?> other = provider == PresenceWidget.class ? AlarmWidget.class : PresenceWidget.class;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (other.isInstance(receiver.broadcastReceiver)) {
                app.unregisterReceiver(receiver.broadcastReceiver);
            }
        }
        widgets = AppWidgetManager.getInstance(app);
        ComponentName name = new ComponentName(app, provider);
        shadowOf(widgets).bindAppWidgetId(id, name);
        update(provider);
        return id;
    }

    private void update(Class<?> provider) {
        ComponentName name = new ComponentName(app, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(name)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgets.getAppWidgetIds(name)));
        waitFor("update", () -> true);
    }

    private View view(int id, int viewId) {
        return shadowOf(widgets).getViewFor(id).findViewById(viewId);
    }

    /**
     * The presence button shows once presence is on; logged out it only tells to log in,
     * logged in it opens the picker, whose pick sets presence at that location on the backend and confirms.
     * The picker notification's picker offers its own locations and learns the access point.
     */
    @Test
    public void presenceWidgetAndLocationPicker() {
        int id = place(PresenceWidget.class, 11);
        assertEquals(View.GONE, view(id, R.id.presence_button).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.presence_disabled_text).getVisibility());

        // A stored setting from an earlier session, no password
        prefs.edit().putBoolean("SETTING_feature_presence", true).commit();
        update(PresenceWidget.class);
        view(id, R.id.presence_button).performClick();
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.widget_not_logged_in), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs.edit().remove("SETTING_feature_presence").commit();
        update(PresenceWidget.class);
        assertEquals(View.GONE, view(id, R.id.presence_button).getVisibility());
        StandByService service = loggedIn("anna", "anna123");
        waitFor("location identifiers", () -> prefs.contains(Settings.SETTING_LOCATION_IDENTIFIERS));
        // The login's own widget update shows the button
        waitFor("button", () -> view(id, R.id.presence_button).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(id, R.id.presence_disabled_text).getVisibility());
        ShadowToast.reset();
        view(id, R.id.presence_button).performClick();
        waitFor("picker", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(PresenceLocationActivity.class.getName(), pick.getComponent().getClassName());
        assertNull(ShadowToast.getTextOfLatestToast());

        PresenceLocationActivity picker = open(PresenceLocationActivity.class, pick);
        ListView list = picker.findViewById(R.id.presence_location_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Utrecht", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        assertTrue(picker.isFinishing());
        assertEquals(app.getString(R.string.presence_location_set_toast, "Utrecht"), ShadowToast.getTextOfLatestToast());
        // An SSID update within 10 s of the login's one is held that long
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("present at Utrecht", () -> "Utrecht".equals(backend.presence("u-anna").get("location"))
                && Boolean.TRUE.equals(backend.presence("u-anna").get("present")));

        // From the picker notification: only the locations of the shared network, no toast, the access point learned
        ShadowToast.reset();
        String shared = "[{\"uuid\":\"5f1c2a7e-3d4b-4c8a-9e21-0a1b2c3d4e01\",\"locationName\":\"Amsterdam\",\"ssids\":[\"standby-staff\"]}]";
        picker = open(PresenceLocationActivity.class, new Intent(app, PresenceLocationActivity.class)
                .putExtra("locationIdentifiers", shared).putExtra("bssid", "66:77:88:99:aa:bb"));
        list = picker.findViewById(R.id.presence_location_list);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Amsterdam", service.getLocationNameForBssid("66:77:88:99:aa:bb"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("present at Amsterdam", () -> "Amsterdam".equals(backend.presence("u-anna").get("location")));
    }

    /** The alarm widget always shows its disabled state; its alarm action tells a logged-out user to log in and sends nothing. */
    @Test
    public void alarmWidgetIsDisabledAndAsksToLogIn() {
        int id = place(AlarmWidget.class, 12);
        assertEquals(View.GONE, view(id, R.id.alarm_button).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.alarm_disabled_text).getVisibility());

        Intent alarm = new Intent(AlarmWidget.SEND_ALARM).setComponent(new ComponentName(app, AlarmWidget.class));
        app.sendBroadcast(alarm);
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.widget_not_logged_in), ShadowToast.getTextOfLatestToast());

        // Logged in, with the backend's settings (alarm creation on, a cancel time of 5)
        loggedIn("anna", "anna123");
        assertTrue(prefs.getBoolean("SETTING_page_dashboard_create_alarm", false));
        update(AlarmWidget.class);
        assertEquals(View.GONE, view(id, R.id.alarm_button).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.alarm_disabled_text).getVisibility());
        ShadowToast.reset();
        app.sendBroadcast(alarm);
        waitFor("alarm action", () -> true);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(backend.incidents().isEmpty());
    }
}
