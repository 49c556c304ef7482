/*
 * Runs a repeating cycle on the main looper. startScanWindow begins a filtered Bluetooth LE scan,
 * onBeacon parses each iBeacon frame and keeps the strongest one, and endScanWindow stops the
 * scan, reports the nearest beacon if it changed, and schedules the next window. When Bluetooth is
 * off or the scan cannot start, the window is retried a full interval later. Subclasses choose
 * which beacons count by overriding acceptBeacon, and what happens to the result by overriding
 * onNearestBeacon.
 */
package com.velrovia.standby_vanilla.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.velrovia.standby_vanilla.events.PresenceMinorLocationUpdateEvent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.util.BusProvider;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.UUID;

/**
 * Beacon based (minor) presence: scans for Bluetooth LE iBeacons in windows of SCAN_WINDOW_MS
 * every SCAN_INTERVAL_MS and, when the strongest beacon of a window differs from the last one
 * sent, posts its UUID, major and minor as a PresenceMinorLocationUpdateEvent. The backend
 * resolves the minor location.
 */
public class DoBeaconService extends Service {
    private static final String TAG = DoBeaconService.class.getCanonicalName();

    /** Apple's company id; an iBeacon frame starts with 0x02 0x15 after it. */
    private static final int IBEACON_COMPANY_ID = 0x004C;
    /**
     * A 10 s window inside a 60 s interval leaves the scanner off for 50 s of each minute.
     */
    private static final long SCAN_WINDOW_MS = 10000;
    private static final long SCAN_INTERVAL_MS = 60000;

    /**
     * Window starts, window ends and retries are all posted to this main-looper handler, so they
     * run one at a time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    /** Strongest beacon of the current window: uuid, major, minor. */
    private String[] nearest;
    /**
     * This value only matters while nearest is non-null; it needs no reset between windows because
     * nearest is reset.
     */
    private int nearestRssi;
    /**
     * Holds the "uuid/major/minor" key of the last reported beacon. A window with no beacon leaves
     * it unchanged, so the same beacon seen again later is not reported a second time.
     */
    private String lastSent;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onBeacon(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "Beacon scan failed: " + errorCode);
        }
    };

    private final Runnable startWindow = this::startScanWindow;
    private final Runnable endWindow = this::endScanWindow;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Pending windows and any running scan are cleared first, so a repeated start restarts the
        // cycle instead of running two cycles side by side.
        handler.removeCallbacks(startWindow);
        handler.removeCallbacks(endWindow);
        stopScan();
        handler.post(startWindow);
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(startWindow);
        handler.removeCallbacks(endWindow);
        stopScan();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Whether a beacon with this UUID counts; all do here.
     */
    protected boolean acceptBeacon(String uuid) {
        return true;
    }

    /**
     * Called with the strongest beacon of a window when it differs from the last one sent.
     */
    protected void onNearestBeacon(String uuid, String major, String minor) {
        BusProvider.getBus().post(new PresenceAppLogEvent()
            .setPresenceResultStatus(null)
            .setPresenceLocationType("minor")
            .setPresenceMode("auto")
            .setPresenceType("beacon")
            .setPresenceLocation(null)
            .setText("Nearest beacon: " + uuid + " / " + major + " / " + minor)
        );
        BusProvider.getBus().post(new PresenceMinorLocationUpdateEvent().setUuid(uuid).setMajor(major).setMinor(minor));
    }

    private void startScanWindow() {
        // Cleared at the start of each window so that a beacon from an earlier window cannot be
        // reported.
        nearest = null;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            retryLater("Bluetooth is off");
            return;
        }
        // Filtered, since Android pauses unfiltered scans while the screen is off
        ScanFilter iBeacons = new ScanFilter.Builder()
            .setManufacturerData(IBEACON_COMPANY_ID, new byte[]{0x02, 0x15}, new byte[]{(byte) 0xff, (byte) 0xff})
            .build();
        try {
            scanner.startScan(Collections.singletonList(iBeacons), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
            // The window end is scheduled only after startScan succeeds. On failure no end is
            // pending, and retryLater schedules the next start instead.
            handler.postDelayed(endWindow, SCAN_WINDOW_MS);
        } catch (IllegalStateException | SecurityException e) {
            // Cleared so that stopScan skips a scanner that never started.
            scanner = null;
            retryLater(e.getMessage());
        }
    }

    private void retryLater(String reason) {
        Log.w(TAG, "Beacon scan not started, retrying in " + SCAN_INTERVAL_MS + " ms: " + reason);
        handler.postDelayed(startWindow, SCAN_INTERVAL_MS);
    }

    private void endScanWindow() {
        stopScan();
        if (nearest != null) {
            String key = nearest[0] + "/" + nearest[1] + "/" + nearest[2];
            if (!key.equals(lastSent)) {
                lastSent = key;
                onNearestBeacon(nearest[0], nearest[1], nearest[2]);
            }
        }
        // The next window starts 50 s after this one ended, which keeps window starts 60 s apart.
        handler.postDelayed(startWindow, SCAN_INTERVAL_MS - SCAN_WINDOW_MS);
    }

    private void stopScan() {
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException | SecurityException e) {
                Log.w(TAG, "Beacon scan not stopped: " + e.getMessage());
            }
            // Cleared even when stopping fails, so the next window fetches a fresh scanner.
            scanner = null;
        }
    }

    /**
     * Keeps the strongest iBeacon of the window: 16 bytes UUID, 2 bytes major, 2 bytes minor.
     */
    private void onBeacon(ScanResult result) {
        byte[] data = result.getScanRecord() != null ? result.getScanRecord().getManufacturerSpecificData(IBEACON_COMPANY_ID) : null;
        // Frames shorter than the 22 bytes read below, or without the two-byte iBeacon prefix, are
        // ignored.
        if (data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }
        // Reads bytes 2 to 21 in ByteBuffer's default big-endian order: two longs for the UUID,
        // then major, then minor.
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 20);
        String uuid = new UUID(buffer.getLong(), buffer.getLong()).toString();
        // The mask turns the signed short into a value from 0 to 65535; a raw -1 becomes 65535.
        String major = String.valueOf(buffer.getShort() & 0xffff);
        String minor = String.valueOf(buffer.getShort() & 0xffff);
        // A beacon replaces the kept one only with a strictly greater RSSI, so on a tie the first
        // beacon seen in the window stays.
        if (acceptBeacon(uuid) && (nearest == null || result.getRssi() > nearestRssi)) {
            nearest = new String[]{uuid, major, minor};
            nearestRssi = result.getRssi();
        }
    }
}
