/*
 * Drives the Naocampus plugin through Cordova's plugin manager under Robolectric, feeds it made-up
 * BLE and Wi-Fi scan results, and checks the JavaScript publications that the recording web view
 * shadow captures. Each helper idles the main looper, then returns only the publications added
 * since the previous read, tracked by seen, so every assertion looks at one step's output. setUp
 * resets the recorder and builds a fresh activity with Bluetooth LE present and enabled. tearDown
 * always runs stopLocation, so no scanner outlives a test. Binding is done per test, so some tests
 * run actions with no service bound.
 */
package com.ixlaren.naocampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import com.ixlaren.siae.MainActivity;
import com.ixlaren.siae.RecordingShadowWebView;
import com.telmeno.FileLayout;
import com.telmeno.NaoLocationService;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The location jobs from the page's action to its publications, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class NaocampusTest {
    /**
     * Every simulated device sends this same record, so only the MAC address and RSSI tell results
     * apart.
     */
    private static final byte[] NAMED_RECORD = {2, 1, 6, 9, 9, 'B', 'e', 'a', 'c', 'o', 'n', '1'};
    private Application app;
    private CordovaWebView webView;
    /**
     * How many EVALUATED entries published has already returned; reset in setUp because the list
     * is cleared there.
     */
    private int seen;

    @Before
    public void setUp() throws Exception {
        RecordingShadowWebView.EVALUATED.clear();
        seen = 0;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        webView = (CordovaWebView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(100);
    }

    @After
    public void tearDown() throws Exception {
        // Runs through exec, so the stop and anything it publishes are idled through before the
        // next test.
        exec("stopLocation");
    }

    /** Android's part: the app's bindService gets the real service's binder. */
    private void bind() {
        Intent intent = new Intent(app, MyNaoLocationService.class);
        // The service is created for real, so the binder handed to the app's bindService is that
        // service's own onBind result.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MyNaoLocationService.class),
                Robolectric.buildService(MyNaoLocationService.class, intent).create().get().onBind(intent));
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Runs the action as the page would and answers what the page got since the last call. */
    private String exec(String action) throws InterruptedException {
        // "cb" is the callback id and "[]" an empty argument list, as the page would send them.
        webView.pluginManager.exec("Naocampus", action, "cb", "[]");
        return published();
    }

    private String published() throws InterruptedException {
        // Ten rounds of idling and 20 ms sleeps, about 200 ms in all, give work posted from other
        // threads time to reach the main looper before the recorder is read.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<String> evaluated = RecordingShadowWebView.EVALUATED;
        // Only entries added since the last read are joined, so contains checks cannot match an
        // earlier step's output.
        String text = String.join("\n", evaluated.subList(seen, evaluated.size()));
        seen = evaluated.size();
        return text;
    }

    /** Real time and Robolectric's clock pass together: the scanners flush and rescan on both. */
    private void pass(long millis) throws InterruptedException {
        // The real sleep comes first, so time-based checks on the wall clock have passed by the
        // time the looper's delayed tasks run.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String ble(String mac, int rssi) throws InterruptedException {
        ScanResult result = new ScanResult(adapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(NAMED_RECORD),
                rssi, SystemClock.elapsedRealtimeNanos());
        // Iterates over a copy, since a callback may start or stop a scan and change the list
        // while it is being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return published();
    }

    private String wifi(String bssid, int level) throws InterruptedException {
        android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
        result.BSSID = bssid;
        result.SSID = "lab";
        result.level = level;
        // The results must be set before the broadcast, because receivers read them when it is
        // delivered.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(result));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return published();
    }

    @Test
    public void startLocationPublishesStartedThenStatusAndPositionFromTheScans() throws Exception {
        bind();
        // setStarted must appear in the output of the start call itself.
        assertTrue(exec("startLocation").contains("publish('naoCampus.setStarted', true)"));
        // Lets more than a second pass on both clocks, so the scanners are past their first cycle
        // before a result is fed.
        pass(1100);
        String known = ble("C0:FF:EE:00:00:01", -60);
        assertTrue(known, known.contains("publish('naoCampus.updateStatus', 'AVAILABLE')"));
        // Only the prefix up to altitude is matched, so the fields after it may take any value.
        assertTrue(known, known.contains("publish('naoCampus.updatePosition', {latitude:48.8584,longitude:2.2945,altitude:35.0,"));
        // Reads the plugin's static provider by reflection, to check that the published latitude
        // matches the provider's own location.
        Field provider = Naocampus.class.getDeclaredField("naoLocationProvider");
        provider.setAccessible(true);
        assertEquals(48.8584, ((NaoLocationProvider) provider.get(null)).getLocation().getLatitude(), 1e-9);
        // An unknown BSSID gives OUT_OF_SERVICE, error 0 and support true, and it must publish no
        // position.
        String unknown = wifi("66:66:66:66:66:66", -50);
        assertTrue(unknown, unknown.contains("publish('naoCampus.updateStatus', 'OUT_OF_SERVICE')"));
        assertTrue(unknown, unknown.contains("publish('naoCampus.setError', {error: 0})"));
        assertTrue(unknown, unknown.contains("publish('naoCampus.setSupport', true)"));
        assertFalse(unknown, unknown.contains("updatePosition"));
    }

    @Test
    public void startLocationWithoutDatabasePublishesError12() throws Exception {
        // A plain file where the database directory goes makes the load fail. createNewFile must
        // return true, so the file must not already exist.
        File pdbDir = new FileLayout().getPdbDir();
        pdbDir.getParentFile().mkdirs();
        assertTrue(pdbDir.createNewFile());
        bind();
        String failed = exec("startLocation");
        assertTrue(failed, failed.contains("publish('naoCampus.setError', {error: 12, err: \"Database not loaded: "));
        assertFalse(failed, failed.contains("setStarted"));
        // getLastError then reports 6, not the 12 published at start. The regex strips everything
        // but the object literal.
        assertEquals("{error: 6}", exec("getLastError").replaceAll(".*setError', (.*)\\)", "$1"));
    }

    @Test
    public void stopLocationStopsBothScanners() throws Exception {
        bind();
        exec("startLocation");
        pass(1100);
        exec("stopLocation");
        // Both scanners are gone: no BLE callbacks and no Wi-Fi receiver are left, and results fed
        // afterwards publish nothing at all.
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        assertEquals("", ble("C0:FF:EE:00:00:01", -60) + wifi("00:11:22:33:44:01", -50));
    }

    @Test
    public void supportAndDatabaseVersionArePublished() throws Exception {
        // Runs without bind, so these two actions need no service.
        assertEquals("WebApp.PubSub.publish('naoCampus.setSupport', true)", exec("supportsIndoorGeoloc"));
        assertEquals("WebApp.PubSub.publish('naoCampus.setDatabaseVersion', 'unknown')", exec("getDatabaseVersion"));
    }

    @Test
    public void softwareVersionIsTheBoundServices() throws Exception {
        // With no service bound the version is published as the string 'null'.
        assertEquals("WebApp.PubSub.publish('naoCampus.setSoftwareVersion', 'null')", exec("getSoftwareVersion"));
        bind();
        exec("startLocation");
        assertEquals("WebApp.PubSub.publish('naoCampus.setSoftwareVersion', '" + NaoLocationService.SOFTWARE_VERSION + "')",
                exec("getSoftwareVersion"));
    }

    @Test
    public void powerRequirementSetsTheScanMode() throws Exception {
        bind();
        exec("startLocation");
        // Start and setPowerRequirementHigh give the same mode, while setPowerRequirementLow gives
        // a different one.
        assertEquals(3, NaoLocationService.getScanMode());
        exec("setPowerRequirementLow");
        assertEquals(1, NaoLocationService.getScanMode());
        exec("setPowerRequirementHigh");
        assertEquals(3, NaoLocationService.getScanMode());
    }

    @Test
    public void lastErrorIsTheServicesLastError() throws Exception {
        // With no service bound, the last error is 0.
        assertEquals("WebApp.PubSub.publish('naoCampus.setError', {error: 0})", exec("getLastError"));
        // Bluetooth is turned off before binding, so startLocation records ERRORS_BLUETOOTH_OFF.
        shadowOf(adapter()).setEnabled(false);
        bind();
        exec("startLocation");
        assertEquals("WebApp.PubSub.publish('naoCampus.setError', {error: " + NaoLocationProvider.ERRORS_BLUETOOTH_OFF + "})",
                exec("getLastError"));
    }

    @Test
    public void otherActionsAreInvalid() throws Exception {
        PluginResult[] result = new PluginResult[1];
        // Calls execute directly so the PluginResult can be captured. An unknown action returns
        // false and sends an ERROR result whose message is "Invalid action".
        assertFalse(webView.pluginManager.getPlugin("Naocampus").execute("locate", new JSONArray(),
                new CallbackContext("cb", webView) {
                    @Override
                    public void sendPluginResult(PluginResult pluginResult) {
                        result[0] = pluginResult;
                    }
                }));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result[0].getStatus());
        assertEquals("Invalid action", result[0].getStrMessage());
    }
}
