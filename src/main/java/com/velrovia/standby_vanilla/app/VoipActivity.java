package com.velrovia.standby_vanilla.app;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.notifications.Notifications;
import com.velrovia.standby_vanilla.runnables.TwilioTokenRetrieveRunnable;
import com.velrovia.standby_vanilla.service.StandByService;

/**
 * The voice room screen: shows the room it was opened for and fetches the access token. While it
 * runs in the background an ongoing notification leads back to it.
 */
public class VoipActivity extends AppCompatActivity {

    // Id of Notifications.voipRunsInBackgroundNotification
    public static final int BACKGROUND_NOTIFICATION_ID = 5865;

    private TextView roomView, statusView;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            final StandByService service = ((StandByService.StandByServiceBinder) binder).getService();
            new Thread(() -> {
                TwilioTokenRetrieveRunnable.Response response = new TwilioTokenRetrieveRunnable.Response();
                new TwilioTokenRetrieveRunnable(service.getMobileAgent(), new TwilioTokenRetrieveRunnable.Request(), response, service).run();
                runOnUiThread(() -> statusView.setText(response.getToken() != null ? R.string.voip_token_received : R.string.voip_token_failed));
            }).start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voip);
        roomView = findViewById(R.id.voip_room);
        statusView = findViewById(R.id.voip_status);
        showRoom(getIntent());
        bindService(new Intent(this, StandByService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The notification brings the screen back without a room
        if (intent.hasExtra("roomId")) {
            setIntent(intent);
            showRoom(intent);
        }
    }

    private void showRoom(Intent intent) {
        roomView.setText(getString(R.string.voip_room, intent.getStringExtra("roomId")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(BACKGROUND_NOTIFICATION_ID);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isFinishing()) {
            Notifications.voipRunsInBackgroundNotification(this);
        }
    }

    @Override
    protected void onDestroy() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(BACKGROUND_NOTIFICATION_ID);
        unbindService(connection);
        super.onDestroy();
    }
}
