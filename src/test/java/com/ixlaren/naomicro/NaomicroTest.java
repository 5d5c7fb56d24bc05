/*
 * Tests the alert plugin from page action to cloud and BLE. A local HTTP stub serves a copy of the
 * sample alert definitions from a temporary directory. A real service is created and its binder
 * registered for bindService, and BLE results are pushed straight into the scanner's callbacks.
 * setUp first clears static state that survives between tests in one JVM, then points the cloud
 * URL preference at the stub's port. Checks poll the recorded JavaScript publications,
 * preferences, files and Android shadows, and await caps each wait at about five seconds.
 */
package com.ixlaren.naomicro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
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
import android.os.Looper;
import android.os.SystemClock;
import cloud.CloudServer;
import com.ixlaren.siae.MainActivity;
import com.ixlaren.siae.RecordingShadowWebView;
import com.sun.net.httpserver.HttpServer;
import com.telmeno.naomicroservice.analyticsuploader.helpers.FileHelper;
import com.telmeno.naomicroservice.analyticsuploader.helpers.LocalPathHelper;
import com.telmeno.naomicroservice.analyticsuploader.models.AnalyticsFile;
import com.telmeno.naomicroservice.controllers.AlertWatcher;
import com.telmeno.naomicroservice.helpers.PrefHelper;
import com.telmeno.naomicroservice.models.BleSensor;
import com.telmeno.naomicroservice.models.NaoAlert;
import com.telmeno.naomicroservice.models.NaoZone;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The alert side as the app joins it: page action -> Naomicro -> provider -> bound service -> cloud / BLE. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class NaomicroTest {
    /**
     * Names both the sample file and the cache file, so the served definitions and the cached copy
     * can be compared directly.
     */
    private static final String KEY = "YOUR_NAO_API_KEY";
    private static final Path SAMPLE = Paths.get("stubs/cloud/data/alerts/" + KEY + ".json");
    /**
     * scan fills %d with the minor and turns each pair of hex digits into one byte.
     */
    private static final String IBEACON = "0201061AFF4C000215A1B2C3D4E5F60718293A4B5C6D7E8F900001000%dC5";
    private static final String STARTED = "WebApp.PubSub.publish('naoMicro.onService', 'STARTED')";

    private Application app;
    private HttpServer cloud;
    private Path data;
    private ServiceController<MyNaoMicroService> service;
    private ActivityController<MainActivity> activity;
    private CordovaWebView webView;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Given the application context before any preference is written below.
        PrefHelper.instance().setActivity(app);
        // statics carry over between tests: the alert watcher, the BLE sensor, the analytics files
        PrefHelper.instance().put("[analytics]enabled", "true");
        AlertWatcher.instance().unregisterClient();
        // Sets the private static INSTANCE to null by reflection, so no sensor left by a previous
        // test remains.
        Field sensor = BleSensor.class.getDeclaredField("INSTANCE");
        sensor.setAccessible(true);
        sensor.set(null, null);
        AnalyticsFile.clearAll();
        RecordingShadowWebView.EVALUATED.clear();
        // Deletes the cached definitions, so a start must download them. delete simply returns
        // false when there is no file.
        new File(LocalPathHelper.alertsJsonPath(KEY)).delete();

        data = Files.createTempDirectory("cloud");
        Files.createDirectories(data.resolve("alerts"));
        Files.copy(SAMPLE, data.resolve("alerts/" + KEY + ".json"));
        // Port 0 lets the system pick a free port, which is read back from the server to build the
        // URL.
        cloud = CloudServer.start(0, data);
        PrefHelper.instance().put("[cloud]url", "http://127.0.0.1:" + cloud.getAddress().getPort());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        // The service and its binder are ready before the activity is built, so any bindService
        // the activity makes finds them.
        service = Robolectric.buildService(MyNaoMicroService.class).create();
        Intent intent = new Intent(app, MyNaoMicroService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MyNaoMicroService.class), service.get().onBind(intent));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        webView = (CordovaWebView) activity.get().findViewById(100);
    }

    @After
    public void tearDown() {
        // stop(0) stops the stub at once, without waiting for open exchanges to finish.
        cloud.stop(0);
    }

    @Test
    public void startLoadsAndCachesTheKeysDefinitionsWatchesAllAlertsAndStopUnwatchesThem() throws Exception {
        naomicro("start");
        await(() -> published(STARTED));
        // The cached file must equal the served sample, character for character.
        assertEquals(new String(Files.readAllBytes(SAMPLE), "UTF-8"), FileHelper.readFileAsString(LocalPathHelper.alertsJsonPath(KEY)));
        assertEquals(KEY, PrefHelper.instance().getString("[logger]logs_app_key"));
        // All three sample alerts are watched after start, stored as comma-separated ids.
        assertEquals("1,2,3", PrefHelper.instance().getString("[reporting]watched_alerts"));

        naomicro("stop");
        await(() -> published("WebApp.PubSub.publish('naoMicro.onService', 'STOPPED')"));
        // Stopping empties the watched list and stops BLE scanning. A new plugin's execute of
        // getAlerts then returns false.
        assertEquals("", PrefHelper.instance().getString("[reporting]watched_alerts"));
        assertFalse(BleSensor.getInstance().isScanning());
        assertFalse(new Naomicro().execute("getAlerts", new JSONArray(), null));
    }

    @Test
    public void withTheCloudDownTheCachedDefinitionsStartItAndWithoutThemItFails() throws Exception {
        // The cloud is down before start, so the definitions can only come from the cache written
        // next.
        cloud.stop(0);
        FileHelper.writeStringAsFile(new String(Files.readAllBytes(SAMPLE), "UTF-8"), LocalPathHelper.alertsJsonPath(KEY));
        naomicro("start");
        await(() -> published(STARTED));
        // NaoAlert.list is static and holds the three cached alerts.
        assertEquals(3, NaoAlert.list.size());

        naomicro("stop");
        // With no cache and no cloud, start must publish FAILED.
        new File(LocalPathHelper.alertsJsonPath(KEY)).delete();
        naomicro("start");
        await(() -> published("WebApp.PubSub.publish('naoMicro.onService', 'FAILED')"));
    }

    @Test
    public void aRegionsBeaconFiresItsEnterAlertAndZoneChangeThenItsExitAlertOnceNotSeen() throws Exception {
        naomicro("start");
        await(() -> published(STARTED));
        // Minor 1 is heard at -60, which must raise alert 1 and the zone change to Hall.
        seen("AA:BB:CC:00:01:01", 1, -60);

        assertTrue(published("WebApp.PubSub.publish('naoMicro.sendNotification', {name: \"Welcome\", content: \"Welcome to the hall\", id: \"1\"})"));
        assertTrue(published("WebApp.PubSub.publish('naoMicro.onProximityChangeWithZone', {name: \"Hall\"})"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Welcome", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());
        // No exit alert may fire while the beacon is still being seen.
        assertFalse(published("Goodbye"));

        // not seen for longer than MAX_TIME_NOT_SEEN_BEACON_BEFORE_EXIT_IN_S (2 s), checked 5 s later
        Thread.sleep(3100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(published("WebApp.PubSub.publish('naoMicro.sendNotification', {name: \"Goodbye\", content: \"See you soon\", id: \"2\"})"));
    }

    @Test
    public void hubOperationsAnswerFromTheServiceAndTheWatchedAlertsAreRestoredOnTheNextStart() throws Exception {
        List<String> events = new ArrayList<>();
        // Drives the provider directly instead of the page, and records the listener callbacks in
        // the order they arrive.
        NaoMicroServiceProvider provider = new NaoMicroServiceProvider();
        provider.registerServiceListener(new INaoMicroServiceProvider() {
            public void onServiceStarted() { events.add("started"); }
            public void onServiceStopped() { events.add("stopped"); }
            public void onServiceFailed(String message) { events.add("failed"); }
            public void onFireNaoAlert(NaoAlert naoAlert) { }
            public void onProximityChangeWithZone(NaoZone naoZone) { }
        }, KEY);
        provider.connect(app);
        await(() -> events.contains("started"));

        List<NaoAlert> alerts = provider.getAlerts();
        assertEquals(3, alerts.size());
        provider.watchforAllAlerts();
        // Example: watching all gives ids 1,2,3. Stopping the first two alerts leaves "3", and
        // watching the second again gives "2,3", with names Goodbye and Cafeteria visit.
        provider.stopWatchingForAlerts(alerts.subList(0, 2));
        assertEquals("3", PrefHelper.instance().getString("[reporting]watched_alerts"));
        provider.watchForAlerts(alerts.subList(1, 2));
        assertEquals(List.of("Goodbye", "Cafeteria visit"), names(provider.getWatchingAlerts()));
        assertEquals("2,3", PrefHelper.instance().getString("[reporting]watched_alerts"));
        // Ordered by name, Cafeteria comes first; ordered by id, Hall comes first.
        assertEquals("Cafeteria", provider.getNaoZonesOrderedBy("name").get(0).getName());
        assertEquals("Hall", provider.getNaoZonesOrderedBy("id").get(0).getName());

        provider.disconnect(app);
        provider.connect(app);
        // Waits for the third event, the started that follows the stopped from disconnecting.
        await(() -> events.size() == 3);
        assertEquals(List.of("started", "stopped", "started"), events);
        // The watched alerts come back after reconnecting, restored from the ids kept in
        // preferences.
        assertEquals(List.of("Goodbye", "Cafeteria visit"), names(provider.getWatchingAlerts()));
        provider.stopWatchingForAllAlerts();
        assertTrue(provider.getWatchingAlerts().isEmpty());
    }

    @Test
    public void anAnalyticsAlertLeavesADetectionThatIsUploadedUnderItsS3Key() throws Exception {
        naomicro("start");
        await(() -> published(STARTED));
        seen("AA:BB:CC:00:01:03", 3, -60);
        // Alert 3 publishes no notification but leaves exactly one AnalyticsFile.
        assertFalse(published("Cafeteria visit"));
        assertEquals(1, AnalyticsFile.all().size());
        String s3Key = AnalyticsFile.all().get(0).getS3Key();

        // the next upload comes ANALYTICS_UPLOAD_PERIOD (1 min) after the one at start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> Files.exists(data.resolve("analytics").resolve(s3Key)));
        await(() -> AnalyticsFile.all().isEmpty());
    }

    @Test
    public void theRecoveryServiceTakesOverTheWatchedAlertsWhenTheAppCloses() throws Exception {
        naomicro("start");
        await(() -> published(STARTED));
        // Android destroys the activity, which unbinds, then the service it bound
        activity.destroy();
        // The activity held the only binding.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        service.destroy();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The last service started must be the recovery service, started when the bound service
        // was destroyed.
        Intent recovery = started.get(started.size() - 1);
        assertEquals(RecoveryNaoMicroService.class.getName(), recovery.getComponent().getClassName());

        // The cloud is down, so recovery must start from the cached definitions.
        cloud.stop(0);
        // startCommand passes no flags and start id 1.
        Robolectric.buildService(RecoveryNaoMicroService.class, recovery).create().startCommand(0, 1);
        await(() -> NaoAlert.list.size() == 3 && BleSensor.getInstance().isScanning());
        // Cleared so the check below sees only what happens after recovery.
        RecordingShadowWebView.EVALUATED.clear();
        seen("AA:BB:CC:00:01:01", 1, -60);

        // The recovery service logs the notification and publishes nothing to the web view.
        assertTrue(ShadowLog.getLogsForTag("RecoveryNaoMicroService").stream().anyMatch(log -> log.msg.equals("showNotification: Welcome")));
        assertTrue(RecordingShadowWebView.EVALUATED.isEmpty());
    }

    private void naomicro(String action) {
        // The callback id is "Naomicro" followed by the action.
        webView.pluginManager.exec("Naomicro", action, "Naomicro" + action, "[]");
    }

    private static boolean published(String script) {
        // Searches every recorded script, not only new ones, so a publication from an earlier step
        // still matches.
        shadowOf(Looper.getMainLooper()).idle();
        return RecordingShadowWebView.EVALUATED.stream().anyMatch(js -> js.contains(script));
    }

    /** Runs the main looper until the condition holds: downloads and uploads run on other threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 s, followed by an assertion, so a timeout fails the
        // test instead of passing silently.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Two scan results of the sample's iBeacon with this minor, a second apart: the sensor's batch. */
    private void seen(String mac, int minor, int rssi) throws InterruptedException {
        scan(mac, minor, rssi);
        Thread.sleep(1000);
        scan(mac, minor, rssi);
    }

    private void scan(String mac, int minor, int rssi) {
        String hex = String.format(IBEACON, minor);
        byte[] record = new byte[hex.length() / 2];
        // Reads two hex digits per byte. A trailing odd digit would be dropped by the length / 2.
        for (int i = 0; i < record.length; i++) {
            record[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        ScanResult result = new ScanResult(adapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos());
        // Iterates over a copy, because a callback may change the registered list while it is
        // being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Idles so work the callbacks posted runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static List<String> names(List<NaoAlert> alerts) {
        List<String> names = new ArrayList<>();
        alerts.forEach(alert -> names.add(alert.getName()));
        return names;
    }
}
