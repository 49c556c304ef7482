package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import com.velrovia.standby_vanilla.app.PresenceLocationActivity;
import com.velrovia.standby_vanilla.events.RequestSSIDPresenceCheckEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Map;

/** WiFi based presence: the service's SSID check against the stand-in's location identifiers. */
public class WifiPresenceTest extends AppTest {

    private NotificationManager nm;

    /** Logs anna in with the WiFi off; the login's own check then sets her not present. */
    private StandByService loginAnna(boolean tips) {
        prefs.edit().putBoolean(app.getString(R.string.setting_presence_show_tip_notifications_key), tips).commit();
        nm = app.getSystemService(NotificationManager.class);
        StandByService service = login("anna", "anna123");
        waitFor("presence at login", () -> presence().containsKey("updated") && "NOT_PRESENT".equals(prefs.getString("presence_local_state", "")));
        awaitAppThreads();
        return service;
    }

    private Map<String, Object> presence() {
        return backend.presence("u-anna");
    }

    /** What Android reports for the WiFi connection (ssid null: not connected). */
    private NetworkInfo wifi(String ssid, String bssid) {
        boolean on = ssid != null;
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID(on ? "\"" + ssid + "\"" : "<unknown ssid>");
        shadowOf(connection).setBSSID(bssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(connection);
        return info;
    }

    /** Runs the 10 s hold of SSID updates that follow an earlier one, then waits for the stand-in. */
    private void settle(String what, java.util.function.BooleanSupplier condition) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(what, condition);
    }

    /** A network change to a known SSID sets present there; no WiFi sets not present. */
    @Test
    public void knownNetworkSetsPresentAndLosingItNotPresent() {
        loginAnna(false);
        assertEquals(false, presence().get("present"));

        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi("standby-ams", "10:00:00:00:00:01")));
        settle("present by SSID", () -> Boolean.TRUE.equals(presence().get("present")));
        assertEquals("Amsterdam", presence().get("location"));
        assertEquals("u-anna_ENTER", presence().get("action"));
        waitFor("local state", () -> "PRESENT".equals(prefs.getString("presence_local_state", "")));
        awaitAppThreads();
        assertEquals("Amsterdam", prefs.getString("presence_local_location", ""));

        wifi(null, null);
        BusProvider.getBus().post(new RequestSSIDPresenceCheckEvent());
        settle("not present", () -> Boolean.FALSE.equals(presence().get("present")));
        assertEquals("u-anna_EXIT", presence().get("action"));
    }

    /**
     * A network that two locations share resolves by a BSSID from the settings; an
     * unknown BSSID asks with the picker, whose choice is learned for it and sets presence.
     */
    @Test
    public void sharedNetworkUsesKnownBssidOrAsksAndLearns() {
        StandByService service = loginAnna(false);

        wifi("standby-staff", "a4:2b:8c:10:20:30");
        BusProvider.getBus().post(new RequestSSIDPresenceCheckEvent());
        settle("present by known BSSID", () -> "Amsterdam".equals(presence().get("location")) && Boolean.TRUE.equals(presence().get("present")));
        assertEquals("Amsterdam", service.getNetworkSessionLocation());

        // A new network session forgets the chosen location; this access point is unknown
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi("standby-staff", "66:77:88:99:aa:bb")));
        shadowOf(Looper.getMainLooper()).idle();
        Notification picker = shadowOf(nm).getNotification(723531);
        assertNotNull(picker);
        assertNull(service.getNetworkSessionLocation());
        Intent pick = shadowOf(picker.contentIntent).getSavedIntent();
        assertEquals(PresenceLocationActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("66:77:88:99:aa:bb", pick.getStringExtra("bssid"));

        ListView list = open(PresenceLocationActivity.class, pick).findViewById(R.id.presence_location_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Utrecht", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        settle("present at the picked location", () -> "Utrecht".equals(presence().get("location")));
        assertEquals(true, presence().get("present"));
        assertEquals("Utrecht", service.getLocationNameForBssid("66:77:88:99:aa:bb"));
        assertEquals("Amsterdam", service.getLocationNameForBssid("A4:2B:8C:10:20:31"));
    }

    /** In minor mode "bssid" each new access point of a known network goes out as minor location. */
    @Test
    public void bssidMinorModeSendsEachNewAccessPoint() {
        prefs.edit().putString(app.getString(R.string.setting_presence_detection_minor_key), "bssid").commit();
        loginAnna(false);

        wifi("standby-utr", "20:00:00:00:00:01");
        BusProvider.getBus().post(new RequestSSIDPresenceCheckEvent());
        settle("minor bssid", () -> presence().get("minor") != null);
        assertEquals("20:00:00:00:00:01", ((Map<?, ?>) presence().get("minor")).get("bssid"));
        waitFor("present at Utrecht", () -> "Utrecht".equals(presence().get("location")));

        wifi("standby-utr", "20:00:00:00:00:02");
        BusProvider.getBus().post(new RequestSSIDPresenceCheckEvent());
        waitFor("roamed bssid", () -> "20:00:00:00:00:02".equals(((Map<?, ?>) presence().get("minor")).get("bssid")));
    }

    /** With WiFi off the check tips to turn it on (after its 20 s wait); a known connection clears the tip. */
    @Test
    public void wifiOffTipIsShownAndClearedOnConnection() {
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        loginAnna(true);
        try {
            waitFor("enable WiFi tip", () -> shadowOf(nm).getNotification(311171601) != null);
        } catch (AssertionError stillWaiting) {
            waitFor("enable WiFi tip", () -> shadowOf(nm).getNotification(311171601) != null);
        }
        assertEquals(app.getString(R.string.standby_tip_enable_wifi),
                String.valueOf(shadowOf(nm).getNotification(311171601).extras.getCharSequence(Notification.EXTRA_TEXT)));

        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        wifi("standby-ams", "10:00:00:00:00:01");
        BusProvider.getBus().post(new RequestSSIDPresenceCheckEvent());
        assertNull(shadowOf(nm).getNotification(311171601));
    }
}
