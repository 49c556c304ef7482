package com.velrovia.standby_vanilla.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.otto.Subscribe;
import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.events.LoginEvent;
import com.velrovia.standby_vanilla.events.LoginStateChangeEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.StartServiceUtil;

/**
 * Launcher: starts StandByService, then opens the login screen when no password is stored, else
 * the main screen, logging in with the stored credentials first when there is no session.
 */
public class LoaderActivity extends AppCompatActivity {

    private static final String TAG = LoaderActivity.class.getCanonicalName();
    private boolean bound = false;
    private MobileAgent agent;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Without an agent, the start above has the service log in with the stored credentials.
            // An agent without a user is left by a login that failed: a null username retries it.
            if (agent != null) {
                ((StandByService.StandByServiceBinder) binder).getService()
                        .connect(new LoginEvent(null, null, null, null, null, TAG));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loader);

        Intent service = new Intent(this, StandByService.class);
        StartServiceUtil.startStandByService(this, service, TAG);

        String password = PreferenceManager.getDefaultSharedPreferences(this).getString(StandByService.XMPP_PASSWORD_KEY, "");
        agent = StandByService.getMobileAgentFromStaticContext(this);
        if (TextUtils.isEmpty(password)) {
            open(LoginActivity.class, null);
        } else if (agent != null && !TextUtils.isEmpty(agent.getUsername())) {
            open(MainActivity.class, null);
        } else {
            BusProvider.getBus().register(this);
            bound = bindService(service, connection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Posted on the login thread. A failed login opens the login screen, which shows why.
     */
    @Subscribe
    public void onLoginStateChange(final LoginStateChangeEvent event) {
        final boolean success = StandByService.LOGIN_STATE__SUCCESS.equals(event.getState());
        runOnUiThread(() -> open(success ? MainActivity.class : LoginActivity.class, success ? null : event.getState()));
    }

    private void open(Class<?> screen, String loginState) {
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, screen);
        intent.putExtra(StandByService.LOGIN_STATE_FIELDNAME, loginState);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            BusProvider.getBus().unregister(this);
            unbindService(connection);
        }
        super.onDestroy();
    }
}
