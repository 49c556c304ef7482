package com.velrovia.standby_vanilla.app;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.events.TriggerAlarmEvent;
import com.velrovia.standby_vanilla.model.LocationGroups;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Compose an alarm: message, priority 1-3, an optional location and group call.
 */
public class AlarmComposeActivity extends AppCompatActivity {

    private EditText textField;
    private RadioGroup priorityGroup;
    private Spinner locationSpinner;
    private CheckBox groupCallBox;
    private final List<LocationGroups> locations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_compose);
        textField = findViewById(R.id.alarm_compose_text);
        priorityGroup = findViewById(R.id.alarm_compose_priority);
        locationSpinner = findViewById(R.id.alarm_compose_location);
        groupCallBox = findViewById(R.id.alarm_compose_group_call);

        // Stored with Gson by LocationGroupsDataRefreshRunnable
        LocationGroups[] stored = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(this).getString(Settings.ALL_LOCATION_GROUPS_DATA, "[]"), LocationGroups[].class);
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.alarm_compose_no_location));
        if (stored != null) {
            locations.addAll(Arrays.asList(stored));
            for (LocationGroups location : locations) {
                names.add(location.getName());
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(adapter);

        findViewById(R.id.alarm_compose_send).setOnClickListener(v -> send());
    }

    private void send() {
        String text = textField.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.alarm_compose_empty_text, Toast.LENGTH_LONG).show();
            return;
        }
        int checked = priorityGroup.getCheckedRadioButtonId();
        int priority = checked == R.id.alarm_compose_priority_1 ? 1 : checked == R.id.alarm_compose_priority_2 ? 2 : 3;
        int position = locationSpinner.getSelectedItemPosition();
        LocationGroups location = position > 0 ? locations.get(position - 1) : null;

        // No receivers: the location filter, if any, selects them on the backend
        BusProvider.getBus().post(new TriggerAlarmEvent()
                .setReceivers(new ArrayList<>())
                .setText(text)
                .setPriority(priority)
                .setLocation(location != null ? location.getName() : null)
                .setLocationIdForFilters(location != null ? location.getId() : null)
                .setGroupCall(groupCallBox.isChecked()));
        Toast.makeText(this, R.string.alarm_compose_sending, Toast.LENGTH_SHORT).show();
        finish();
    }
}
