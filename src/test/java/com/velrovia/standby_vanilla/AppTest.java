package com.velrovia.standby_vanilla;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.events.LoginEvent;
import com.velrovia.standby_vanilla.rest.RestConfig;
import com.velrovia.standby_vanilla.service.StandByService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backendstub.StandByBackend;

/**
 * Base of the app's tests: the backend stand-in runs in the test's own process, Robolectric plays
 * Android. Static state that the app keeps for the life of its process is reset after each test,
 * since Robolectric keeps one process for all of them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StandByBackend backend;
    protected Application app;
    protected SharedPreferences prefs;
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        backend = StandByBackend.start(0, Paths.get("stubs/backend/data.json"));
        RestConfig.BACKEND_SERVERS_URL = backend.url() + "/servers";
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void resetProcess() throws Exception {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        backend.stop();
        setStatic(StandByService.class, "_ma", null);
        setStatic(StandByService.class, "_agentName", null);
    }

    /** Creates and starts a service as Android does for startService. */
    protected <T extends android.app.Service> T startService(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create().startCommand(0, 1);
        services.add(controller);
        // What bindService then hands over, as Android would
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, type),
                controller.get().onBind(new android.content.Intent(app, type)));
        return controller.get();
    }

    /** Opens a screen as Android does for startActivity with this intent (null: no extras). */
    protected <T extends android.app.Activity> T open(Class<T> type, android.content.Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Starts StandByService and logs the user in against the stand-in, as the login screen does. */
    protected StandByService login(String user, String password) {
        StandByService service = startService(StandByService.class);
        prefs.edit().putString(StandByService.XMPP_USERNAME_KEY, user).putString(StandByService.XMPP_PASSWORD_KEY, password)
                .putString(StandByService.XMPP_ORIGINAL_PASSWORD_KEY, password).putString(StandByService.HTTP_ENDPOINT, backend.url()).commit();
        service.connect(new LoginEvent(user, password, password, backend.url(), "", "test"));
        waitFor("login", () -> StandByService.getMobileAgentFromStaticContext(app) != null
                && StandByService.getMobileAgentFromStaticContext(app).getUsername() != null);
        return service;
    }

    /** Runs the main looper until the condition holds; the app's work runs on its own threads meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        if (java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
            return;
        }
        field.set(null, value);
    }
}
