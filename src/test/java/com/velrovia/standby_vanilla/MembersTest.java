/*
 * Exercises the group, agenda, member-presence and photo-upload runnables of a logged-in user
 * against the stub backend. Group details and the agenda slot travel over the Otto bus, with an
 * anonymous subscriber collecting the responses. The presence list and the upload call a
 * runnable's run() directly on the test thread, with a fresh Response that the runnable fills in.
 * The two helpers at the end run the presence refresh and reduce its result to the ordered list of
 * uuids.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.squareup.otto.Subscribe;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.runnables.GroupsDetailsGetRunnable;
import com.velrovia.standby_vanilla.runnables.MembersPresenceRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.SlotSetRunnable;
import com.velrovia.standby_vanilla.runnables.UploadUserPhotoRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MembersTest extends AppTest {

    /** Group details come from the backend; an agenda slot is stored there. */
    @Test
    public void groupDetailsAndAgendaSlot() {
        // A CopyOnWriteArrayList, because the subscriber may add from another thread while the
        // test thread polls size().
        List<GroupsDetailsGetRunnable.Response> groups = new CopyOnWriteArrayList<>();
        listen(new Object() {
            @Subscribe
            public void on(GroupsDetailsGetRunnable.Response response) {
                groups.add(response);
            }
        });
        loggedIn("anna", "anna123");
        BusProvider.getBus().post(new GroupsDetailsGetRunnable.Request());
        waitFor("groups", () -> groups.size() == 1);
        List<HashMap<String, Object>> result = groups.get(0).getResult();
        // The stub data gives anna two groups; the first is expected to be "Team Amsterdam" with
        // two members.
        assertEquals(2, result.size());
        assertEquals("Team Amsterdam", result.get(0).get("name"));
        assertEquals(2, ((List<?>) result.get(0).get("members")).size());

        // Start 1000 and end 2000 must reach the backend unchanged. They are read back as Number
        // because the decoded JSON may hold either Integer or Long.
        BusProvider.getBus().post(new SlotSetRunnable.Request().setStart(1000L).setEnd(2000L).setAvailable(true));
        waitFor("slot", () -> backend.slots().size() == 1);
        Map<String, Object> slot = backend.slots().get(0);
        // The request names no user, yet the slot is stored under "u-anna", so the user comes from
        // the logged-in session.
        assertEquals("u-anna", slot.get("user"));
        assertEquals(1000, ((Number) slot.get("start")).intValue());
        assertEquals(2000, ((Number) slot.get("end")).intValue());
        assertEquals(true, slot.get("available"));
    }

    /** Members' presences, own location first and present before absent; own-location-only setting; present only. */
    @Test
    public void membersPresenceList() {
        StandByService service = loggedIn("anna", "anna123");
        // The login's own presence update must not land after the presences set here
        awaitAppThreads();
        // Each member's presence is set through the REST API with that member's own session: anna
        // present in Utrecht, carla absent in Utrecht, bram present in Amsterdam.
        rest("PUT", "/presence/manual?present=true&location=Utrecht", backendSession("anna", "anna123"), null);
        rest("PUT", "/presence/manual?present=false&location=Utrecht", backendSession("carla", "carla123"), null);
        rest("PUT", "/presence/manual?present=true&location=Amsterdam", backendSession("bram", "bram123"), null);
        MobileAgent agent = service.getMobileAgent();

        // Anna comes first as the user herself. Bram, present in Amsterdam, ranks above carla, who
        // is absent but in Utrecht, so being present outranks sharing anna's location.
        assertEquals(List.of("u-anna", "u-bram", "u-carla"), uuids(members(service, agent, false)));
        // presentOnly drops carla, the only absent member.
        assertEquals(List.of("u-anna", "u-bram"), uuids(members(service, agent, true)));
        // With only-own-location on, bram drops out for being in Amsterdam, while carla stays even
        // though absent, giving anna then carla.
        prefs.edit().putBoolean(AppSettings.getAppSettingSharedPrefname("app_presence__only_show_own_presence_location"), true).commit();
        assertEquals(List.of("u-anna", "u-carla"), uuids(members(service, agent, false)));
    }

    /** The profile photo upload stores the file on the backend (a missing file shows a message); the VoIP token: VoipTest. */
    @Test
    public void uploadPhoto() throws Exception {
        StandByService service = loggedIn("anna", "anna123");
        File photo = File.createTempFile("photo", ".jpg");
        photo.deleteOnExit();
        // Arbitrary file content; the download below must return exactly these bytes.
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        Files.write(photo.toPath(), bytes);

        // The first run points at a path that does not exist: no data comes back and a toast with
        // the generic error text is shown.
        UploadUserPhotoRunnable.Response missing = new UploadUserPhotoRunnable.Response();
        new UploadUserPhotoRunnable(service.getMobileAgent(), new UploadUserPhotoRunnable.Request()
                .setFileLocation(photo.getPath() + ".gone"), missing, service).run();
        assertNull(missing.getData());
        assertTrue(ShadowToast.showedToast("An error occurred, please try again later"));

        UploadUserPhotoRunnable.Response response = new UploadUserPhotoRunnable.Response();
        new UploadUserPhotoRunnable(service.getMobileAgent(), new UploadUserPhotoRunnable.Request()
                .setFileLocation(photo.getPath()).setAsSquare(true), response, service).run();
        assertNull(response.getException());
        assertEquals(200, response.getData().getStatus());
        // The photo URL for anna's uuid at 64 by 64 must serve the uploaded bytes unchanged, even
        // though the upload asked for a square.
        try (InputStream in = new URL(RestApi.getInstance().getPhotoUrl("u-anna", "", 64, 64)).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    /**
     * Runs the refresh synchronously on the calling thread and fails the test if the response
     * carries an exception. It returns the member maps in the runnable's order.
     */
    private static List<HashMap<String, Object>> members(StandByService service, MobileAgent agent, boolean presentOnly) {
        MembersPresenceRefreshRunnable.Response response = new MembersPresenceRefreshRunnable.Response();
        new MembersPresenceRefreshRunnable(agent, new MembersPresenceRefreshRunnable.Request().setPresentOnly(presentOnly), response, service).run();
        assertNull(response.getException());
        return response.getResult();
    }

    /**
     * Keeps the members' order, so assertEquals on the returned list checks the ranking as well as
     * who is in it.
     */
    private static List<Object> uuids(List<HashMap<String, Object>> members) {
        List<Object> out = new ArrayList<>();
        for (HashMap<String, Object> m : members) {
            out.add(m.get("uuid"));
        }
        return out;
    }
}
