/*
 * Opens the launcher activity under Robolectric with no intent, then reads the shadows to check
 * that the first recorded service start names StandByService and that the launcher's next started
 * activity is LoginActivity.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velrovia.standby_vanilla.app.LoaderActivity;
import com.velrovia.standby_vanilla.app.LoginActivity;
import com.velrovia.standby_vanilla.service.StandByService;

import org.junit.Test;

public class StartTest extends AppTest {

    /** The launcher starts the service and, with no password stored, opens the login screen. */
    @Test
    public void launcherWithoutCredentialsOpensLoginAndStartsService() {
        LoaderActivity loader = open(LoaderActivity.class, null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(StandByService.class.getName(), service.getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
    }
}
