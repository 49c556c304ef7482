package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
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

    @Test
    public void typedLoginOpensMainScreen() {
        startService(StandByService.class);
        LoginActivity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.login_username)).setText("anna");
        ((EditText) login.findViewById(R.id.login_password)).setText("anna123");
        ((EditText) login.findViewById(R.id.login_server)).setText(backend.url());
        login.findViewById(R.id.login_button).performClick();
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null && !shadowOf(login).peekNextStartedActivity().getComponent().getClassName().endsWith("StandByService"));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("anna123", prefs.getString(StandByService.XMPP_PASSWORD_KEY, ""));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor("session notification", () -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> String.valueOf(n.extras.getCharSequence("android.text")).contains("Anna")));
    }
}
