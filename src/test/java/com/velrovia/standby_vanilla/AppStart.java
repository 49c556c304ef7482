/*
 * Runs by hand, outside the test run, and follows the app the way a device would. start() shows
 * LoaderActivity, then follow() repeats passes: each pass first starts every pending service, then
 * builds the next requested activity. It stops after a pass that starts nothing. The screen field
 * always holds the last activity shown, which is where follow() looks for requests and where
 * start() finds the login fields. The running map keeps one controller per service class, so later
 * starts of a service reuse it.
 */
package com.velrovia.standby_vanilla;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velrovia.standby_vanilla.app.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.File;

/**
 * Starts the app the way the device would, Robolectric doing the device's part: it creates the
 * application, opens the launcher screen, starts the services and screens that the app asks for,
 * and prints what each screen shows (a PNG of it goes to target/screens/). With -Duser and
 * -Dpassword it types them into the login screen, with -Dserver (default http://127.0.0.1:8080)
 * as the server, and presses the login button. Not part of the test run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by every show() call, so after follow() it is the screen the app ended on.
     */
    private Activity screen;
    /**
     * Keyed by service class, so a repeated start of the same class goes to the controller that
     * already exists.
     */
    private final java.util.Map<Class<?>, ServiceController<? extends Service>> running = new java.util.HashMap<>();

    @Test
    public void start() {
        // setup() takes the activity through create, start and resume before it is printed.
        show(Robolectric.buildActivity(LoaderActivity.class).setup().get());
        follow();
        String user = System.getProperty("user");
        // The login form is filled in only when -Duser is set and the current screen has a
        // username field; otherwise the run ends with whatever follow() reached.
        if (user != null && screen.findViewById(R.id.login_username) != null) {
            ((EditText) screen.findViewById(R.id.login_username)).setText(user);
            ((EditText) screen.findViewById(R.id.login_password)).setText(System.getProperty("password", ""));
            ((EditText) screen.findViewById(R.id.login_server)).setText(System.getProperty("server", "http://127.0.0.1:8080"));
            System.out.println("> typed the login and pressed " + ((TextView) screen.findViewById(R.id.login_button)).getText());
            screen.findViewById(R.id.login_button).performClick();
            // A fixed copy is needed because the lambda below must capture an effectively final
            // value, and show() later replaces screen.
            Activity login = screen;
            // Stops waiting once the login screen has started another activity, or once its
            // message is no longer the in-progress text (an error, for example).
            AppTest.waitFor("an answer to the login", () -> shadowOf(login).peekNextStartedActivity() != null
                    || !((TextView) login.findViewById(R.id.login_message)).getText().toString().equals(login.getString(R.string.login_in_progress_message)));
            show(login);
            follow();
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The condition is always true, so this only idles the main looper once, letting queued
        // work post its notifications before they are listed.
        AppTest.waitFor("the session", () -> true);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** Starts what the app asked Android to start, screens and services, until nothing is pending. */
    private void follow() {
        // Each pass that starts a service or a screen sets more, so the loop ends only after a
        // pass that finds nothing pending.
        for (boolean more = true; more; ) {
            more = false;
            Intent service;
            // Drains every queued service start before looking at activities, so a screen built in
            // this pass finds its services already created.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
                more = true;
            }
            // Starts requested by the current screen are taken first, then those made through the
            // application context.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            // Intents without a component are skipped, since no class can be loaded for them.
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    // The intent is passed to buildActivity so its extras reach the new screen,
                    // which then becomes the current one.
                    show(Robolectric.buildActivity(type, next).setup().get());
                    more = true;
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            AppTest.waitFor("the app", () -> true);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = running.get(type);
            if (service == null) {
                // Android creates a service once, then hands each start to the running one
                running.put(type, service = Robolectric.buildService(type, intent).create());
                // Registers the service's onBind result, so that a later bindService from the app
                // receives this instance's binder.
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.get().onBind(intent));
                System.out.println("[service started] " + type.getSimpleName());
            }
            // Every start, first or repeated, is delivered with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void show(Activity activity) {
        screen = activity;
        System.out.println("==== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        View root = activity.getWindow().getDecorView();
        print(root, "");
        try {
            // Measures exactly 480×800, the same size as the bitmap below, so the layout fills the
            // whole image.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
            // Creates target/screens if needed; each PNG is named after the activity class, so
            // showing the same screen again overwrites its file.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[screenshot] " + file.getPath());
        } catch (Throwable e) {
            System.out.println("[no screenshot: " + e + "]");
        }
    }

    private static void print(View view, String indent) {
        // Returning here also skips all children of a hidden group.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text is shown as the hint in parentheses, and password fields as seven
            // asterisks. A view with empty text and no hint is not printed.
            String shown = text.getText().length() == 0 ? "(" + text.getHint() + ")"
                    : text.getTransformationMethod() instanceof PasswordTransformationMethod ? "*******" : text.getText().toString();
            if (text.getText().length() > 0 || text.getHint() != null) {
                System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            // Each level of nesting adds two spaces to the indent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
