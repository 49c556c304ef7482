/*
 * Drives the voice room screen and the channel list that opens it under Robolectric. The first
 * test logs in, opens the channel list and clicks its only entry. It then builds the room from the
 * intent that click started and steps the activity through pause, stop, restart, resume and
 * destroy, checking the background notification after each step. The second test starts the
 * service with no login and opens the room directly. Both tests poll the status text with waitFor
 * rather than asserting it at once.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velrovia.standby_vanilla.app.VoipActivity;
import com.velrovia.standby_vanilla.app.VoipChannelsListActivity;
import com.velrovia.standby_vanilla.service.StandByService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The voice room screen and the channel list that opens it. */
public class VoipTest extends AppTest {


    /**
     * Looks the notification up by the activity's background id through the notification manager's
     * shadow; the assertions below treat null as no notification shown.
     */
    private Notification background() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(VoipActivity.BACKGROUND_NOTIFICATION_ID);
    }

    /**
     * Reads the status view's current text; callers compare it with string resources, not
     * literals.
     */
    private static String status(VoipActivity screen) {
        return ((TextView) screen.findViewById(R.id.voip_status)).getText().toString();
    }

    /** The list shows the domain room and opens it; the screen fetches a token, notifies while in the background, and clears it on return and finish. */
    @Test
    public void channelListOpensRoomThatFetchesToken() {
        loggedIn("anna", "anna123");
        // Waits until the login has stored the domain id before opening the channel list, whose
        // single entry is then expected to be dom-care.
        waitFor("domain", () -> prefs.contains("user_domain_id"));
        VoipChannelsListActivity channels = open(VoipChannelsListActivity.class, null);
        ListView list = channels.findViewById(R.id.voip_channels_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("dom-care", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        Intent room = shadowOf(channels).getNextStartedActivity();
        assertEquals(VoipActivity.class.getName(), room.getComponent().getClassName());

        // Builds the room from the started intent with a controller instead of open, so the steps
        // below can drive its lifecycle one call at a time.
        ActivityController<VoipActivity> controller = Robolectric.buildActivity(VoipActivity.class, room).setup();
        VoipActivity voip = controller.get();
        assertEquals(app.getString(R.string.voip_room, "dom-care"), ((TextView) voip.findViewById(R.id.voip_room)).getText().toString());
        waitFor("token", () -> status(voip).equals(app.getString(R.string.voip_token_received)));

        // Leaving the foreground must post an ongoing notification whose tap intent names
        // VoipActivity. Returning removes it, leaving again posts it again, and finish followed by
        // destroy removes it.
        controller.pause().stop();
        Notification shown = background();
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(VoipActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        controller.restart().resume();
        assertNull(background());
        controller.pause().stop();
        assertTrue(background() != null);
        voip.finish();
        controller.destroy();
        assertNull(background());
    }

    /** Without a session the screen says the voice service could not be reached. */
    @Test
    public void withoutSessionTokenFails() {
        // Starts only the service and never logs in, so no session exists when the room asks for
        // its token.
        startService(StandByService.class);
        VoipActivity voip = open(VoipActivity.class, new Intent(app, VoipActivity.class).putExtra("roomId", "dom-care"));
        waitFor("failure", () -> status(voip).equals(app.getString(R.string.voip_token_failed)));
    }
}
