/*
 * Shows a list of voice rooms built from one stored preference, the user's domain id, so it holds
 * one entry or none. Tapping an entry starts VoipActivity with that entry passed as the "roomId"
 * extra.
 */
package com.velrovia.standby_vanilla.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.util.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the voice rooms of the user (the room of the user's domain) and opens the chosen one.
 */
public class VoipChannelsListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voip_channels);
        ListView list = findViewById(R.id.voip_channels_list);
        // The empty view appears whenever the preference below yields no room.
        list.setEmptyView(findViewById(R.id.voip_channels_empty));

        final List<String> rooms = new ArrayList<>();
        // A missing key yields the "" default, which the next check drops, leaving the list empty.
        String domainRoom = PreferenceManager.getDefaultSharedPreferences(this).getString(Settings.SETTING_USER_DOMAIN_ID, "");
        if (!domainRoom.isEmpty()) {
            rooms.add(domainRoom);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rooms));
        // The adapter shows this same list, so the clicked position indexes it directly.
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, VoipActivity.class).putExtra("roomId", rooms.get(position))));
    }
}
