package com.velrovia.standby_vanilla.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.backend_entities.LocationIdentifier;
import com.velrovia.standby_vanilla.events.NetworkSessionLocationSetEvent;
import com.velrovia.standby_vanilla.events.SetUserPresenceEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.Settings;
import com.velrovia.standby_vanilla.widgets.PresenceWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the location they are present at: from the "locationIdentifiers" extra
 * (several locations share the WiFi network), or from all known locations (widget).
 */
public class PresenceLocationActivity extends AppCompatActivity {

    private static final String TAG = PresenceLocationActivity.class.getCanonicalName();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presence_location);
        list = findViewById(R.id.presence_location_list);
        list.setEmptyView(findViewById(R.id.presence_location_empty));
        showLocations(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showLocations(intent);
    }

    private void showLocations(final Intent intent) {
        String json = intent.getStringExtra("locationIdentifiers");
        if (json == null) {
            json = PreferenceManager.getDefaultSharedPreferences(this).getString(Settings.SETTING_LOCATION_IDENTIFIERS, "[]");
        }
        final List<String> names = new ArrayList<>();
        try {
            List<LocationIdentifier> identifiers = JOM.getInstance().readValue(json, new TypeReference<List<LocationIdentifier>>(){});
            for (LocationIdentifier identifier : identifiers) {
                names.add(identifier.getLocationName());
            }
        } catch (Exception e) {
            Log.w(TAG, "No readable location identifiers");
            e.printStackTrace();
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> select(names.get(position), intent));
    }

    private void select(String locationName, Intent intent) {
        String bssid = intent.getStringExtra("bssid");
        BusProvider.getBus().post(new NetworkSessionLocationSetEvent().setLocationName(locationName).setBssid(TextUtils.isEmpty(bssid) ? null : bssid));
        BusProvider.getBus().post(new SetUserPresenceEvent().setTransitionType(SetUserPresenceEvent.TYPE.SSID).setPresence(true).setLocationName(locationName).setDoWarnAboutFailedUpdate(true));
        if (intent.getBooleanExtra(PresenceWidget.FORCE_TOAST, false)) {
            Toast.makeText(this, getString(R.string.presence_location_set_toast, locationName), Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
