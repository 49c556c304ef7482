package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.squareup.otto.Subscribe;
import com.velrovia.standby_vanilla.events.AutoPresenceUpdateEvent;
import com.velrovia.standby_vanilla.runnables.MeridianLocationsRunnable;
import com.velrovia.standby_vanilla.service.DoBeaconService;
import com.velrovia.standby_vanilla.service.MeridianBeaconScanService;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit.RetrofitError;

/** Beacon presence: the beacon services scan with Android's BluetoothLeScanner, whose shadow plays the radio. */
public class BeaconTest extends AppTest {

    private static final String AMSTERDAM_UUID = "5f1c2a7e-3d4b-4c8a-9e21-0a1b2c3d4e01";
    private static final String OTHER_UUID = "0e7f1b2c-1111-4222-8333-944455566677";

    private BluetoothAdapter adapter;

    /** Logs anna in with this minor presence mode, the Bluetooth permissions and the radio on. */
    private StandByService loginAnna(String minorMode) {
        prefs.edit().putString(app.getString(R.string.setting_presence_detection_minor_key), minorMode)
                .putBoolean(app.getString(R.string.setting_presence_show_tip_notifications_key), false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        StandByService service = login("anna", "anna123");
        waitFor("presence at login", () -> backend.presence("u-anna").containsKey("updated") && "NOT_PRESENT".equals(prefs.getString("presence_local_state", "")));
        return service;
    }

    /** Waits until the app has asked Android to start this service. */
    private void waitForStart(Class<?> service) {
        waitFor(service.getSimpleName() + " started", () -> {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (service.getName().equals(started.getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        });
    }

    /** An iBeacon advertisement (Apple company id, 0x02 0x15, UUID, major, minor, tx power). */
    private ScanResult beacon(String uuid, int major, int minor, int rssi, String mac) {
        UUID id = UUID.fromString(uuid);
        ByteBuffer frame = ByteBuffer.allocate(27).put((byte) 26).put((byte) 0xff).put((byte) 0x4c).put((byte) 0x00).put((byte) 0x02).put((byte) 0x15)
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).putShort((short) major).putShort((short) minor).put((byte) -59);
        return new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(frame.array()), rssi, 0);
    }

    /** Beacons in range: the radio reports them to the next scan whose filters they pass. */
    private void inRange(ScanResult... results) {
        for (ScanResult result : results) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        }
    }

    private Map<?, ?> minor() {
        return (Map<?, ?>) backend.presence("u-anna").get("minor");
    }

    /** In minor mode "beacons" the strongest beacon of a scan window goes out as minor location. */
    @Test
    public void nearestBeaconIsSentAsMinorLocation() {
        loginAnna("beacons");
        waitForStart(DoBeaconService.class);
        inRange(beacon(OTHER_UUID, 7, 21, -80, "00:11:22:33:44:01"), beacon(AMSTERDAM_UUID, 3, 12, -55, "00:11:22:33:44:02"));
        startService(DoBeaconService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("minor location", () -> minor() != null);
        assertEquals(AMSTERDAM_UUID, minor().get("uuid"));
        assertEquals("3", minor().get("major"));
        assertEquals("12", minor().get("minor"));
    }

    /**
     * In minor mode "meridian_beacons" a presence at a location starts the Meridian scan with
     * its notification; only that location's beacons count, and the notification shows the nearest. A failed
     * fetch of the locations is reported as such, not as no locations.
     */
    @Test
    public void meridianScanCountsOnlyTheLocationsBeacons() {
        StandByService service = loginAnna("meridian_beacons");
        BusProvider.getBus().post(new AutoPresenceUpdateEvent().setState(true).setLocation("Amsterdam"));
        waitForStart(MeridianBeaconScanService.class);
        assertEquals(AMSTERDAM_UUID, prefs.getString("SELECTED_LOCATION_ID", ""));
        inRange(beacon(OTHER_UUID, 7, 21, -40, "00:11:22:33:44:01"), beacon(AMSTERDAM_UUID, 4, 31, -75, "00:11:22:33:44:02"));
        startService(MeridianBeaconScanService.class);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification scanning = shadowOf(nm).getNotification(482113);
        assertEquals(app.getString(R.string.beacon_notification_label), String.valueOf(scanning.extras.getCharSequence(Notification.EXTRA_TEXT)));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("minor location", () -> minor() != null);
        assertEquals(AMSTERDAM_UUID, minor().get("uuid"));
        assertEquals("31", minor().get("minor"));
        assertEquals(app.getString(R.string.beacon_notification_label) + ": 31",
                String.valueOf(shadowOf(nm).getNotification(482113).extras.getCharSequence(Notification.EXTRA_TEXT)));

        List<MeridianLocationsRunnable.Response> fetched = new CopyOnWriteArrayList<>();
        listen(new Object() {
            @Subscribe
            public void on(MeridianLocationsRunnable.Response response) {
                fetched.add(response);
            }
        });
        backend.stop();
        service.startMeridianBluetoothRunnable();
        waitFor("locations fetched", () -> !fetched.isEmpty());
        assertTrue(fetched.get(0).getException() instanceof RetrofitError);
        assertNull(fetched.get(0).getResult());
    }
}
