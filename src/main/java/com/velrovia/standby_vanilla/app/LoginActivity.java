package com.velrovia.standby_vanilla.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.otto.Subscribe;
import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.events.LoginEvent;
import com.velrovia.standby_vanilla.events.LoginStateChangeEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.StartServiceUtil;

/**
 * Username, password and server form. Logs in through the bound StandByService and stores the
 * credentials once the login succeeded.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getCanonicalName();

    private EditText usernameField, passwordField, serverField;
    private TextView messageView;
    private Button loginButton;
    private StandByService service;
    private boolean bound = false;
    // The typed values of the login in progress; null when none is
    private String username, password, server;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((StandByService.StandByServiceBinder) binder).getService();
            connect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameField = findViewById(R.id.login_username);
        passwordField = findViewById(R.id.login_password);
        serverField = findViewById(R.id.login_server);
        messageView = findViewById(R.id.login_message);
        loginButton = findViewById(R.id.login_button);

        // Logout keeps the username
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        usernameField.setText(prefs.getString(StandByService.XMPP_USERNAME_KEY, ""));
        serverField.setText(prefs.getString(StandByService.HTTP_ENDPOINT, ""));

        loginButton.setOnClickListener(v -> login());
        BusProvider.getBus().register(this);
        showLoginState(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showLoginState(intent);
    }

    private void showLoginState(Intent intent) {
        String state = intent.getStringExtra(StandByService.LOGIN_STATE_FIELDNAME);
        if (StandByService.LOGIN_STATE__LOGOUT.equals(state)) {
            messageView.setText(R.string.login_logged_out_message);
        } else if (state != null && !StandByService.LOGIN_STATE__SUCCESS.equals(state)) {
            showFailure(state);
        }
    }

    private void showFailure(String state) {
        messageView.setText(StandByService.LOGIN_STATE__FAILED_SYSTEM.equals(state) ? R.string.login_failed_system_message : R.string.login_failed_message);
    }

    private void login() {
        String user = usernameField.getText().toString().trim();
        String pass = passwordField.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) {
            messageView.setText(R.string.login_empty_fields_message);
            return;
        }
        username = user;
        password = pass;
        server = serverField.getText().toString().trim();
        messageView.setText(R.string.login_in_progress_message);
        loginButton.setEnabled(false);

        if (service != null) {
            connect();
        } else if (!bound) {
            // The service stops itself after a logout, so make sure it runs
            Intent intent = new Intent(this, StandByService.class);
            StartServiceUtil.startStandByService(this, intent, TAG);
            bound = bindService(intent, connection, BIND_AUTO_CREATE);
        }
    }

    private void connect() {
        if (username != null) {
            service.connect(new LoginEvent(username, password, password, server, "", TAG));
        }
    }

    /**
     * Posted on the login thread; the credentials are stored there, before the service goes on.
     */
    @Subscribe
    public void onLoginStateChange(final LoginStateChangeEvent event) {
        if (username == null) {
            return;
        }
        final String state = event.getState();
        if (StandByService.LOGIN_STATE__SUCCESS.equals(state)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(StandByService.XMPP_USERNAME_KEY, username)
                    .putString(StandByService.XMPP_PASSWORD_KEY, password)
                    .putString(StandByService.XMPP_ORIGINAL_PASSWORD_KEY, password)
                    .putString(StandByService.HTTP_ENDPOINT, server)
                    .commit();
        }
        username = null;
        runOnUiThread(() -> {
            if (StandByService.LOGIN_STATE__SUCCESS.equals(state)) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                showFailure(state);
                loginButton.setEnabled(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        BusProvider.getBus().unregister(this);
        if (bound) {
            unbindService(connection);
        }
        super.onDestroy();
    }
}
