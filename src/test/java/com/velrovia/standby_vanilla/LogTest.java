/*
 * Checks the app log and related records. Backend requests made through RestApi must be logged,
 * the JSON list stored in preferences under StandByService.PRESENCE_EVENTS_LOG is capped at 400
 * entries, each log event class has a fixed text form, and the running StandByService keeps a map
 * of app events by type. storedLog parses that preference with the shared JOM object mapper, and
 * logged searches the result for one matching backend entry. Events are posted on BusProvider's
 * bus, and the service is started first in the tests that read what it records.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.logevents.AlarmFlowAppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.AlarmingAppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.BackendAppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.VoipAppLogEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class LogTest extends AppTest {

    private List<Map<String, Object>> storedLog() throws Exception {
        // The "[]" default makes an empty list when nothing has been stored yet.
        return JOM.getInstance().readValue(prefs.getString(StandByService.PRESENCE_EVENTS_LOG, "[]"), new TypeReference<List<Map<String, Object>>>() {});
    }

    private boolean logged(String method, String path, int status) throws Exception {
        // All five fields must match within one entry. The endpoint must equal the fake backend's
        // base URL, the category is stored as the canonical class name, and statusCode is read
        // through Number because Jackson may give back an Integer or a Long.
        return storedLog().stream().anyMatch(e -> method.equals(e.get("requestMethod")) && path.equals(e.get("requestPath"))
                && backend.url().equals(e.get("requestEndpoint")) && ((Number) e.get("statusCode")).intValue() == status
                && BackendAppLogEvent.class.getCanonicalName().equals(e.get("category")));
    }

    /** Each backend request, failed ones too, lands in the app log with method, base URL, path and status. */
    @Test
    public void backendRequestsAreLogged() throws Exception {
        startService(StandByService.class);
        RestApi api = RestApi.getInstance();
        try {
            // The wrong password must raise a RetrofitError with a 401 response; reaching fail
            // means the login was accepted.
            api.login("anna", "wrong", backend.url());
            fail("wrong password accepted");
        } catch (RetrofitError e) {
            assertEquals(401, e.getResponse().getStatus());
        }
        api.login("anna", "anna123", backend.url());
        // A call after the successful login, expected in the log as GET /settings with status 200.
        api.getStandByApi().getSettings();

        assertTrue(logged("POST", "/login", 401));
        assertTrue(logged("POST", "/login", 200));
        assertTrue(logged("GET", "/settings", 200));
    }

    /** The app log keeps the newest 400 entries. */
    @Test
    public void appLogIsCappedAt400() throws Exception {
        startService(StandByService.class);
        List<Map<String, Object>> old = new ArrayList<>();
        // Exactly 400 old entries fill the log to its cap before the new event arrives.
        for (int i = 0; i < 400; i++) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("text", "old " + i);
            old.add(entry);
        }
        prefs.edit().putString(StandByService.PRESENCE_EVENTS_LOG, JOM.getInstance().writeValueAsString(old)).commit();

        // One more event pushes out the oldest: "old 0" is dropped, "old 1" moves to index 0 and
        // the new entry takes index 399 with its presence type.
        BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceType("geo").setText("newest"));

        List<Map<String, Object>> log = storedLog();
        assertEquals(400, log.size());
        assertEquals("old 1", log.get(0).get("text"));
        assertEquals("newest", log.get(399).get("text"));
        assertEquals("geo", log.get(399).get("presenceType"));
    }

    private static String at(AppLogEvent event) {
        // Pins the timestamp to a fixed local time, so the bracketed time prefix that toString
        // writes can be matched exactly.
        event.setTimestamp(new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 7, 9).getTimeInMillis());
        return event.toString();
    }

    /** The text form of each kind of log event. */
    @Test
    public void logEventTextForms() {
        // The prefix every text form starts with: a line break, the bracketed time, a colon and a
        // space.
        String at = "\n[5-03-24 14:07:09]: ";
        assertEquals(at + "Category: Reboot\n \u2022 Info: Device rebooted", at(new AppLogEvent().setCategory("Reboot").setText("Device rebooted")));
        // With fields set, each one becomes a bullet followed by ", ", including the last; with
        // only text set, the backend form falls back to a single Info line.
        assertEquals(at + "Category: Backend request\n \u2022 Method: GET, \u2022 Status code: 200, \u2022 Base URL: http://h, \u2022 Path: /settings, \u2022 Elapsed time: 12 ms, ",
                at(new BackendAppLogEvent().setRequestMethod("GET").setStatusCode(200).setRequestEndpoint("http://h").setRequestPath("/settings").setElapsedTime(12)));
        assertEquals(at + "Category: Backend request\n \u2022 Info: slow", at(new BackendAppLogEvent().setText("slow")));
        assertEquals(at + "Category: Alarming\n \u2022 Prio: 2\n \u2022 Sender: Anna\n \u2022 Alarm volume: 0\n \u2022 Info: sent",
                at(new AlarmingAppLogEvent().setAlarmPriority(2).setAlarmSender("Anna").setAlarmVolume(0).setText("sent")));
        // The presence form ends with a line break and a trailing space.
        assertEquals(at + "Category: Presence\n \u2022 Mode: auto\n \u2022 Type: geo\n \u2022 Present: true\n \u2022 Result: false\n ",
                at(new PresenceAppLogEvent().setPresenceMode("auto").setPresenceType("geo").setPresencePresence(true).setPresenceResultStatus(false)));
        // The alarm flow and VoIP forms put their bullets at the start of the line, with no
        // leading space.
        assertEquals(at + "Category: Alarm flow\n\u2022 Incident ID: i1\n\u2022 Screen: details\n", at(new AlarmFlowAppLogEvent().setIncidentId("i1").setScreen("details")));
        assertEquals(at + "Category: VoIP\n\u2022 Screen: call\n\u2022 Info: token", at(new VoipAppLogEvent().setScreen("call").setText("token")));
    }

    /** App events are kept by type, the latest of each type with its time and extra data. */
    @Test
    public void appEventsByType() {
        StandByService service = startService(StandByService.class);
        // Two events of the same type: the second replaces the first in the map, so only its extra
        // remains.
        BusProvider.getBus().post(new StandByAppEvent("widget_click", "first"));
        BusProvider.getBus().post(new StandByAppEvent("widget_click", "second"));
        // Taken before the logout post, so the stored timestamp being no earlier shows it is set
        // when the event is handled.
        long before = System.currentTimeMillis();
        BusProvider.getBus().post(new StandByAppEvent("logout", ""));

        HashMap<String, HashMap<String, Object>> events = service.getAppEvents();
        assertEquals("second", events.get("widget_click").get("extra"));
        assertTrue(((Number) events.get("logout").get("timestamp")).longValue() >= before);
        // The service records an event of its own when it is created, so the map is never empty
        // after startService.
        assertTrue(events.containsKey("service_standby_created"));
    }
}
