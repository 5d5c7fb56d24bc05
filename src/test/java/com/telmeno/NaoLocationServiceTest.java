/*
 * Drives the location service and its Wi-Fi and BLE scanners under Robolectric, and records what a
 * registered client is told. setUp turns Bluetooth LE on, creates a fresh service and wraps its
 * binder. Client calls then go through the AIDL interface, while native-bridge callbacks are
 * called on the service directly. The client stub keeps only locations, failure reasons, starts
 * and status values, in call order, so each test compares one ordered list.
 */
package com.telmeno;

import static com.ixlaren.naocampus.NaoLocationProvider.AVAILABLE;
import static com.ixlaren.naocampus.NaoLocationProvider.ERRORS_NONE;
import static com.ixlaren.naocampus.NaoLocationProvider.ERRORS_WIFI_OFF;
import static com.ixlaren.naocampus.NaoLocationProvider.OUT_OF_SERVICE;
import static com.ixlaren.naocampus.NaoLocationProvider.TEMPORARILY_UNAVAILABLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the service tells its clients, and what the scan mode does when the Wi-Fi scanner starts. */
@RunWith(RobolectricTestRunner.class)
public class NaoLocationServiceTest {
    /**
     * Holds mixed types, so comparing it with Arrays.asList relies on each element's equals;
     * status ints are boxed as they are added.
     */
    private final List<Object> told = new ArrayList<>();
    private final INaoLocationListener client = new INaoLocationListener.Stub() {
        public void onLocationServiceRestarted() {}
        public void onAccuracyChanged(int accuracy) {}
        public void onSatelliteInfo(int n, int e, int sin, int cos) {}
        public void onNmeaSentence(byte[] data) {}
        public void onLocationServiceStopped() {}
        public void onFixStatusChanged(int changedFixInfo) {}
        public void onRawDataReceived(byte[] rawData) {}
        public void onDisplayHeadingCalibration() {}
        public void onGpsOff() {}
        public void onLocOsOff() {}
        public void onLocationChanged(Location location) { told.add(location); }
        public void onLocationServiceFailed(String reason) { told.add(reason); }
        public void onLocationServiceStarted() { told.add("started"); }
        public void onStatusChanged(int status) { told.add(status); }
    };
    private NaoLocationService service;
    private INaoLocationService binder;
    private WifiManager wifiManager;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Feature flag and adapter state are set on the shadows before buildService, so the
        // service sees Bluetooth LE enabled from its creation.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        service = Robolectric.buildService(NaoLocationService.class).create().get();
        // onBind(null) is called on the service itself, and asInterface wraps the returned binder
        // so the tests call it as a client would.
        binder = INaoLocationService.Stub.asInterface(service.onBind(null));
    }

    @Test
    public void statusIsToldOnChangeAndPausedScannersMakeItTemporarilyUnavailable() throws Exception {
        binder.registerClient(client, "key");
        Location location = new Location("nao");
        // The scanner reports to the service, so the sendCommand calls below change what the
        // service tells the client.
        WifiScanThread scanner = new WifiScanThread(RuntimeEnvironment.getApplication(), false);
        scanner.setListener(service);
        // A status with locations 1 makes the client hear AVAILABLE. The later status with 2
        // locations adds nothing to the expected list, since only changes are told.
        service.onNewNativeBridgeStatus(0, 0, 1, 0, 1);
        service.onNewNativeBridgePosition(location);
        service.onNewNativeBridgeStatus(0, 0, 2, 0, 2);
        // After sendCommand(1, 0) the expected list holds TEMPORARILY_UNAVAILABLE and no second
        // location, so the position passed while paused is not forwarded. After sendCommand(0, 0)
        // the status is AVAILABLE again.
        scanner.sendCommand(1, 0);
        service.onNewNativeBridgePosition(location);
        service.onNewNativeBridgeStatus(0, 0, 1, 0, 1);
        scanner.sendCommand(0, 0);
        // A status with zero locations gives OUT_OF_SERVICE. Once the client is unregistered, the
        // last status reaches nobody, which is why the list ends there.
        service.onNewNativeBridgeStatus(0, 0, 1, 0, 0);
        binder.unregisterClient(client);
        service.onNewNativeBridgeStatus(0, 0, 1, 0, 1);
        assertEquals(Arrays.asList("started", AVAILABLE, location, TEMPORARILY_UNAVAILABLE, AVAILABLE, OUT_OF_SERVICE), told);
    }

    @Test
    public void aStartWhileScanningIsDroppedAndAStartWithoutBluetoothFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BleScanSensor ble = new BleScanSensor(app);
        // the adapter run() finds: none on a device without Bluetooth
        assertFalse(ble.startSensor());
        // The adapter field is set by hand after the null case above, so startSensor can now
        // succeed.
        ble.adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        assertTrue(ble.startSensor());
        ScanBatch batch = ble.batch;
        // A second start while a scan runs returns false and leaves the running ScanBatch in
        // place.
        assertFalse(ble.startSensor());
        assertSame(batch, ble.batch);

        wifiManager.setWifiEnabled(true);
        WifiScanThread wifi = new WifiScanThread(app, false);
        wifi.start();
        // The thread runs on its own, so commands wait until its phase has moved off -2.
        while (wifi.phase == -2) {
            Thread.sleep(5);
        }
        wifi.requestStart();
        // Waits at most 50 × 20 ms = 1 s for the scanner to report running; the bound keeps a
        // stuck scanner from hanging the test.
        for (int i = 0; i < 50 && !wifi.isRunning(); i++) {
            Thread.sleep(20);
        }
        // This start arrives while already scanning. The receiver check after the stop would catch
        // a second receiver left behind by it.
        wifi.requestStart();
        Thread.sleep(200);
        wifi.requestStop();
        for (int i = 0; i < 50 && wifi.isRunning(); i++) {
            Thread.sleep(20);
        }
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
    }

    /**
     * Starts from Wi-Fi off and sets the scan mode before registering, because registering the
     * client is what starts the scanner here. It then polls for up to 1 s and unregisters so the
     * next call starts from no client.
     */
    private boolean wifiEnabledAfterStart(int scanMode) throws Exception {
        wifiManager.setWifiEnabled(false);
        binder.setPowerRequirement(scanMode);
        binder.registerClient(client, "key");
        for (int i = 0; i < 50 && !wifiManager.isWifiEnabled(); i++) {
            Thread.sleep(20);
        }
        binder.unregisterClient(client);
        return wifiManager.isWifiEnabled();
    }

    @Test
    public void highScanModeTurnsWifiOnWhenTheScannerStartsAndLowLeavesItOff() throws Exception {
        // Mode 3 turns Wi-Fi on and leaves ERRORS_NONE as the last error.
        assertTrue(wifiEnabledAfterStart(3));
        assertEquals(ERRORS_NONE, binder.getLastErrorCode());
        // setUp runs again so mode 1 is checked on a new service and binder. There Wi-Fi stays off
        // and the error code becomes ERRORS_WIFI_OFF.
        setUp();
        assertFalse(wifiEnabledAfterStart(1));
        assertEquals(ERRORS_WIFI_OFF, binder.getLastErrorCode());
    }
}
