/*
 * Drives the login screen under Robolectric against the stub backend. One test types a username,
 * password and the stub's URL, clicks login, and then checks three things: the started activity,
 * the stored password, and a notification naming the user. The other test opens the screen with a
 * logged-out state extra and walks through the messages shown for that state, for empty fields and
 * for a rejected password.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.velrovia.standby_vanilla.app.LoginActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.service.StandByService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    /** A login typed into the login screen stores the credentials, opens the main screen, names the user. */
    @Test
    public void typedLoginOpensMainScreen() {
        startService(StandByService.class);
        LoginActivity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.login_username)).setText("anna");
        ((EditText) login.findViewById(R.id.login_password)).setText("anna123");
        ((EditText) login.findViewById(R.id.login_server)).setText(backend.url());
        login.findViewById(R.id.login_button).performClick();
        // The wait ends only once the next queued start intent names a class other than
        // StandByService. Peek leaves that intent in the queue for the get on the next line.
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null && !shadowOf(login).peekNextStartedActivity().getComponent().getClassName().endsWith("StandByService"));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The typed password must now be stored under the service's password key; the empty
        // default makes a missing key fail the check.
        assertEquals("anna123", prefs.getString(StandByService.XMPP_PASSWORD_KEY, ""));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The match is on "Anna" with a capital, unlike the typed "anna". String.valueOf turns a
        // notification without text into "null" instead of throwing.
        waitFor("session notification", () -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> String.valueOf(n.extras.getCharSequence("android.text")).contains("Anna")));
    }

    /** The logged-out message, the empty-field message (nothing sent), and the failed-login message (nothing stored). */
    @Test
    public void loginScreenMessages() {
        startService(StandByService.class);
        // The seeded username and server let the test check that the username field is prefilled
        // from preferences.
        prefs.edit().putString(StandByService.XMPP_USERNAME_KEY, "anna").putString(StandByService.HTTP_ENDPOINT, backend.url()).commit();
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class)
                .putExtra(StandByService.LOGIN_STATE_FIELDNAME, StandByService.LOGIN_STATE__LOGOUT));
        TextView message = login.findViewById(R.id.login_message);
        assertEquals(app.getString(R.string.login_logged_out_message), message.getText().toString());
        assertEquals("anna", ((EditText) login.findViewById(R.id.login_username)).getText().toString());

        // With the password still empty, the empty-fields message must show at once, with no wait,
        // and the button must stay enabled for another try.
        login.findViewById(R.id.login_button).performClick();
        assertEquals(app.getString(R.string.login_empty_fields_message), message.getText().toString());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());

        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        waitFor("failure shown", () -> message.getText().toString().equals(app.getString(R.string.login_failed_message)));
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        // After the rejected password, the backend holds no session for anna's uuid, no password
        // was stored and no activity was started.
        assertFalse(backend.hasSession("u-anna"));
        assertEquals("", prefs.getString(StandByService.XMPP_PASSWORD_KEY, ""));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
