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
    protected final List<ServiceController<?>> services = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        backend = StandByBackend.start(0, Paths.get("stubs/backend/data.json"));
        RestConfig.BACKEND_SERVERS_URL = backend.url() + "/servers";
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void resetProcess() throws Exception {
        awaitAppThreads();
        for (Object listener : listeners) {
            com.velrovia.standby_vanilla.util.BusProvider.getBus().unregister(listener);
        }
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        backend.stop();
        setStatic(StandByService.class, "_ma", null);
        setStatic(StandByService.class, "_agentName", null);
        setStatic(StandByService.class, "newGpsRequestIsPending", false);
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

    /** Logs in as login() does and waits until the login thread and the preloads on threads of their own have finished. */
    protected StandByService loggedIn(String user, String password) {
        StandByService service = login(user, password);
        String uuid = StandByService.getMobileAgentFromStaticContext(app).getUsername();
        waitFor("login finished", () -> shadowOf(service).getLastForegroundNotification() != null
                && String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence("android.text")).contains("(" + uuid + ")")
                && prefs.contains("all_location_groups_data") && prefs.contains("settings_own_location_geofences"));
        return service;
    }

    /** Has ActivityManager list the service as running (in the foreground once it called startForeground), as Android does. */
    protected void listRunning(android.app.Service service) {
        android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
        info.service = new android.content.ComponentName(app, service.getClass());
        info.foreground = shadowOf(service).getLastForegroundNotification() != null;
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setServices(java.util.Collections.singletonList(info));
    }

    /** The next start of that service the app asked Android for, skipping starts of other services (null: none). */
    protected android.content.Intent nextStartedService(Class<?> type) {
        android.content.Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Registers an Otto subscriber on the app's bus for this test only (unregistered after it). */
    protected void listen(Object subscriber) {
        com.velrovia.standby_vanilla.util.BusProvider.getBus().register(subscriber);
        listeners.add(subscriber);
    }

    /** Logs in to the stand-in directly, as another device of that user would; answers the session token. */
    protected String backendSession(String user, String password) {
        return (String) ((java.util.Map<?, ?>) rest("POST", "/login", null, java.util.Map.of("user", user, "password", password))).get("X-SESSION_ID");
    }

    /** Bram, as another client of the backend, sends anna an alarm; answers the incident id. */
    protected String alarmFromBram(String text) {
        return ((List<?>) rest("POST", "/alarms", backendSession("bram", "bram123"), java.util.Map.of("receivers", List.of("u-anna"), "text", text, "priority", 2))).get(0).toString();
    }

    /** One JSON call to the stand-in as another client of the backend makes it (token: X-SESSION_ID, or null). */
    protected Object rest(String method, String path, String token, Object body) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(backend.url() + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("X-SESSION_ID", token);
            com.fasterxml.jackson.databind.ObjectMapper json = new com.fasterxml.jackson.databind.ObjectMapper();
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (java.io.OutputStream out = c.getOutputStream()) {
                    json.writeValue(out, body);
                }
            }
            try (java.io.InputStream in = c.getInputStream()) {
                return json.readValue(in, Object.class);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until no other thread runs the app's code (logins, presence updates, uploads, preloads), threads asleep
     * in it aside (the WiFi checker waits 20 s), so that none runs on into the next test and changes its static state.
     */
    protected static void awaitAppThreads() {
        waitFor("app threads", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
                && (e.getKey().getClass().getName().startsWith(APP) || java.util.Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(APP)))
                && java.util.Arrays.stream(e.getValue()).limit(2).noneMatch(f -> f.getClassName().equals("java.lang.Thread") && f.getMethodName().startsWith("sleep"))));
    }

    private static final String APP = "com.velrovia.standby_vanilla.";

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
