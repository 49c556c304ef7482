/*
 * Tests RestApi, the client singleton, against the backend stub that AppTest provides as backend.
 * They cover login with a login location, updating that location, the servers list, session loss
 * with reconnect, logout, and failing calls. The stub shows the server side through hasSession and
 * presence, so each client call is checked on both ends. The error test adds a stopped stub, a raw
 * HttpServer that answers "null", and a changed servers URL.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.rest.RestConfig;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import backendstub.StandByBackend;
import retrofit.RetrofitError;

public class RestApiTest extends AppTest {

    /** Login (with location), login location and the backend servers list (the photo URL: MembersTest). */
    @Test
    public void loginLocationAndServers() throws Exception {
        RestApi api = RestApi.getInstance();
        // The value returned is the user id, which the stub also uses to key the session and
        // presence.
        assertEquals("u-anna", api.login("anna", "anna123", backend.url(), "52.37,4.89"));
        assertTrue(backend.hasSession("u-anna"));
        assertEquals("52.37,4.89", backend.presence("u-anna").get("loginLocation"));
        // The new location is sent to the backend and also returned locally by getLocationLogin.
        api.setLoginLocation("52.09,5.12");
        assertEquals("52.09,5.12", backend.presence("u-anna").get("loginLocation"));
        assertEquals("52.09,5.12", api.getLocationLogin());

        // Without a filter the list has two entries, the first being this stub. The "test" filter
        // leaves the one named StandBy test.
        List<HashMap<String, Object>> servers = api.getBackendServers();
        assertEquals(2, servers.size());
        assertEquals(backend.url(), servers.get(0).get("url"));
        servers = api.getBackendServers("test");
        assertEquals(1, servers.size());
        assertEquals("StandBy test", servers.get(0).get("name"));
    }

    /** An ended session is answered 403 until reconnect logs in again; logout ends it and resets the client. */
    @Test
    public void reconnectAndLogout() throws Exception {
        RestApi api = RestApi.getInstance();
        api.login("bram", "bram123", backend.url());
        String token = api.getSessionToken();
        // Logging out through the raw API ends the session on the backend while the client keeps
        // its token, so the next call is refused.
        api.getStandByApi().logout("web", "other");
        assertFalse(backend.hasSession("u-bram"));
        try {
            api.getStandByApi().getSettings();
            fail("ended session accepted");
        } catch (RetrofitError e) {
            assertEquals(403, e.getResponse().getStatus());
        }

        // reconnect logs in again and gets a different token, after which calls work.
        api.reconnect();
        assertNotEquals(token, api.getSessionToken());
        assertTrue(backend.hasSession("u-bram"));
        assertTrue(api.getStandByApi().getSettings().containsKey("page_alarms"));

        api.logout();
        assertFalse(backend.hasSession("u-bram"));
        // logout replaces the singleton, so getInstance returns a new client without a token.
        assertNotSame(api, RestApi.getInstance());
        assertNull(RestApi.getInstance().getSessionToken());
    }

    /** Wrong password, unreachable server, an answer without a session and a failing servers list, with their error messages. */
    @Test
    public void errors() throws Exception {
        RestApi api = RestApi.getInstance();
        try {
            api.login("carla", "wrong", backend.url());
            fail("wrong password accepted");
        } catch (RetrofitError e) {
            assertEquals(401, e.getResponse().getStatus());
            // A refused login leaves no token behind.
            assertNull(api.getSessionToken());
        }

        // Port 0 picks any free port. The stub is stopped after its URL is taken, so that URL no
        // longer answers.
        StandByBackend gone = StandByBackend.start(0, Paths.get("stubs/backend/data.json"));
        String url = gone.url();
        gone.stop();
        try {
            api.login("carla", "carla123", url);
            fail("unreachable server logged in");
        } catch (RetrofitError e) {
            // The message is passed as the assertion text so that it shows if the prefix check
            // fails.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Internet error message: The StandBy application is not receiving a response"));
            assertNull(api.getSessionToken());
        }

        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets status 200 and the body "null". The length 4 sent in the header matches
        // those four bytes.
        empty.createContext("/", call -> {
            call.sendResponseHeaders(200, 4);
            call.getResponseBody().write("null".getBytes());
            call.close();
        });
        empty.start();
        try {
            api.login("carla", "carla123", "http://127.0.0.1:" + empty.getAddress().getPort());
            fail("answer without a session logged in");
        } catch (NullPointerException e) {
            assertNull(api.getSessionToken());
        } finally {
            empty.stop(0);
        }

        // The servers URL is a static field; pointing it at a path the stub does not serve makes
        // the list call fail with "Unexpected code".
        RestConfig.BACKEND_SERVERS_URL = backend.url() + "/no-servers";
        try {
            api.getBackendServers();
            fail("missing servers list accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Unexpected code"));
        }
    }
}
