/*
 * Robolectric tests for the launcher (LoaderActivity) and the main screen. The launcher tests
 * store credentials in preferences, start or bind StandByService, and check which screen comes
 * next and how many logins happen. The main-screen tests move between fragment pages through the
 * action bar menu, Back and navigate_to intents, then check the shown fragment, the checked menu
 * item and the back stack. Location permission results are checked through Otto events counted by
 * listen() subscribers and through the services started. menu(), titles(), choose() and page() all
 * read the live activity, so they reflect each change as it happens.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.squareup.otto.Subscribe;
import com.velrovia.standby_vanilla.app.LoaderActivity;
import com.velrovia.standby_vanilla.app.LoginActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.events.LoginStateChangeEvent;
import com.velrovia.standby_vanilla.events.UserAcceptedLocationPermissionEvent;
import com.velrovia.standby_vanilla.fragments.RequirementsFragment;
import com.velrovia.standby_vanilla.fragments.drawermenu.MessagesFragment;
import com.velrovia.standby_vanilla.fragments.messages.AlertsSubFragment;
import com.velrovia.standby_vanilla.service.MultiGeofenceService;
import com.velrovia.standby_vanilla.service.StandByService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

/** The launcher and the main screen. */
public class ScreensTest extends AppTest {

    private void store(String user, String password) {
        // Writes the username, password, original password and endpoint under the service's keys.
        // commit() writes at once, before the launcher reads them.
        prefs.edit().putString(StandByService.XMPP_USERNAME_KEY, user).putString(StandByService.XMPP_PASSWORD_KEY, password)
                .putString(StandByService.XMPP_ORIGINAL_PASSWORD_KEY, password).putString(StandByService.HTTP_ENDPOINT, backend.url()).commit();
    }

    private static Intent nextScreen(Activity from) {
        // peek does not consume the intent, so it is still there for getNextStartedActivity.
        waitFor("next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The menu the action bar shows. */
    private static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private static String titles(MainActivity main) {
        StringBuilder titles = new StringBuilder();
        // Joins the menu titles with single spaces, for example "Alerts Inbox Requirements Log
        // out".
        for (int i = 0; i < menu(main).size(); i++) {
            titles.append(i > 0 ? " " : "").append(menu(main).getItem(i).getTitle());
        }
        return titles.toString();
    }

    /** Picks the item in the action bar's menu, as a tap on it does. */
    private static void choose(MainActivity main, int item) {
        // Flags 0 runs the item's action the way a tap does.
        menu(main).performIdentifierAction(item, 0);
    }

    private static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** Stored credentials: the launcher logs in with them, then opens the main screen (wrong ones: the login screen says why); a session opens it at once. */
    @Test
    public void launcherLogsInWithStoredCredentials() {
        startService(StandByService.class);
        // A wrong password sends the launcher to the login screen with the FAILED login state as
        // an extra.
        store("anna", "wrong");
        Intent next = nextScreen(open(LoaderActivity.class, null));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(StandByService.LOGIN_STATE__FAILED, next.getStringExtra(StandByService.LOGIN_STATE_FIELDNAME));

        store("anna", "anna123");
        LoaderActivity loader = open(LoaderActivity.class, null);
        next = nextScreen(loader);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(backend.hasSession("u-anna"));
        assertEquals("u-anna", StandByService.getMobileAgentFromStaticContext(app).getUsername());
        // The launcher finishes itself after starting the main screen.
        assertTrue(loader.isFinishing());

        // A session now exists, so the main screen is started directly and the queue is read
        // without waiting.
        loader = open(LoaderActivity.class, null);
        assertEquals(MainActivity.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
    }

    /** With no agent yet, the launcher leaves the login with the stored credentials to the service's start: one login. */
    @Test
    public void launcherWithoutAgentLogsInOnce() {
        store("anna", "anna123");
        AtomicInteger logins = new AtomicInteger();
        listen(new Object() {
            @Subscribe
            public void on(LoginStateChangeEvent event) {
                logins.incrementAndGet();
            }
        });
        // The service is created but not started, and binding to it returns its binder. Its start
        // is left to the intent the launcher sends.
        ServiceController<StandByService> service = Robolectric.buildService(StandByService.class).create();
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StandByService.class), service.get().onBind(null));
        LoaderActivity loader = open(LoaderActivity.class, null);
        // That start intent is delivered to the service by hand.
        service.withIntent(nextStartedService(StandByService.class)).startCommand(0, 1);
        assertEquals(MainActivity.class.getName(), nextScreen(loader).getComponent().getClassName());
        // Waiting for the app's threads to settle ensures that a second login would have been
        // counted.
        awaitAppThreads();
        assertEquals(1, logins.get());
    }

    /** The first page is Alerts; the menu shows each page and checks its item, Back returns, Logout asks; granted location permissions are posted. */
    @Test
    public void mainScreenPagesMenuAndPermissionResults() {
        // The "geo" major mode makes the service start the geofence service at the end.
        prefs.edit().putString(app.getString(R.string.setting_presence_detection_major_key), "geo").commit();
        startService(StandByService.class);
        MainActivity main = open(MainActivity.class, null);
        assertTrue(page(main) instanceof AlertsSubFragment);
        assertEquals("Alerts", main.getTitle().toString());

        assertEquals("Alerts Inbox Requirements Log out", titles(main));
        assertTrue(menu(main).findItem(R.id.main_menu_alerts).isChecked());

        choose(main, R.id.main_menu_inbox);
        waitFor("inbox", () -> page(main) instanceof MessagesFragment);
        assertTrue(menu(main).findItem(R.id.main_menu_inbox).isChecked());
        choose(main, R.id.main_menu_requirements);
        waitFor("requirements", () -> page(main) instanceof RequirementsFragment);
        // The requirements page shows its own menu
        assertEquals(app.getString(R.string.requirements_menu_app_settings), titles(main));
        main.onBackPressed();
        // Waiting for four menu items as well shows that the main menu replaced the requirements
        // menu.
        waitFor("back to the inbox", () -> page(main) instanceof MessagesFragment && menu(main).size() == 4);
        assertTrue(menu(main).findItem(R.id.main_menu_inbox).isChecked());
        choose(main, R.id.main_menu_alerts);
        waitFor("alerts", () -> page(main) instanceof AlertsSubFragment);
        assertTrue(menu(main).findItem(R.id.main_menu_alerts).isChecked());
        // Each page change goes on the back stack; after the moves above and one Back, three
        // entries remain.
        assertEquals(3, main.getSupportFragmentManager().getBackStackEntryCount());

        choose(main, R.id.main_menu_logout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.logout_dialog_text), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Dismissing the dialog leaves the session as it was.
        dialog.dismiss();

        AtomicInteger accepted = new AtomicInteger();
        listen(new Object() {
            @Subscribe
            public void on(UserAcceptedLocationPermissionEvent event) {
                accepted.incrementAndGet();
            }
        });
        // Clearing the started services means only services started by these results are seen.
        shadowOf(app).clearStartedServices();
        String[] fine = {android.Manifest.permission.ACCESS_FINE_LOCATION};
        // A denial under 103 and a grant under 104 post no event and start nothing.
        main.onRequestPermissionsResult(103, fine, new int[]{PackageManager.PERMISSION_DENIED});
        main.onRequestPermissionsResult(104, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, accepted.get());
        assertNull(shadowOf(app).getNextStartedService());
        // Grants under 103 and 105 each post one event.
        main.onRequestPermissionsResult(103, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        main.onRequestPermissionsResult(105, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, accepted.get());
        // The service restarts the geofence service of the "geo" mode on each
        assertEquals(MultiGeofenceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Navigate_to opens the inbox, the alerts, or an incident's alert in full, at the start and on a new intent. */
    @Test
    public void navigateToTargets() {
        loggedIn("anna", "anna123");
        // Creates an alarm and keeps its incident id for the details intent.
        String incident = alarmFromBram("Water leak in room 12");
        // setup() creates, starts and resumes the activity with the inbox target.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("navigate_to", "page_inbox")).setup();
        try {
            MainActivity main = controller.get();
            assertTrue(page(main) instanceof MessagesFragment);

            // The details target switches to the alerts page and shows the alarm in a dialog, with
            // its text first and the sender's name.
            controller.newIntent(new Intent(app, MainActivity.class).putExtra("navigate_to", "page_alarm_details").putExtra("incident_id", incident));
            waitFor("alert in full", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertTrue(page(main) instanceof AlertsSubFragment);
            String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
            assertTrue(text, text.startsWith("Water leak in room 12") && text.contains("Bram Visser"));
            ShadowDialog.getLatestDialog().dismiss();

            controller.newIntent(new Intent(app, MainActivity.class).putExtra("navigate_to", "page_inbox"));
            waitFor("inbox", () -> page(main) instanceof MessagesFragment);
            controller.newIntent(new Intent(app, MainActivity.class).putExtra("navigate_to", "page_alerts"));
            waitFor("alerts", () -> page(main) instanceof AlertsSubFragment);
            // Each navigation so far has added a back stack entry, for four in all.
            assertEquals(4, main.getSupportFragmentManager().getBackStackEntryCount());
        } finally {
            // The finally block tears the activity down even when an assertion fails.
            controller.pause().stop().destroy();
        }
    }
}
