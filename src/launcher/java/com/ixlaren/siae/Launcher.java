/*
 * Drives the app under Robolectric from a script read on standard input. main hands the screen
 * qualifiers to Host through a system property and runs Host as a JUnit test. Host.run switches
 * the fake radios on and registers the service bindings before building MainActivity. It then runs
 * each command and follows every command with idle() and flush(). Three pieces of state carry
 * across commands: HOSTED holds the services created on first bind, printed marks how far the
 * recorded JavaScript has been echoed, and callbackCount makes each callback id unique.
 */
package com.ixlaren.siae;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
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
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import com.ixlaren.naocampus.MyNaoLocationService;
import com.ixlaren.naomicro.MyNaoMicroService;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The README's start: Robolectric plays Android's part. It builds MainActivity as Android would
 * (screen qualifiers such as xlarge or hdpi as the first argument), prints the page it loaded,
 * then reads lines from standard input:
 *   Service action [json args]       run as the page's JavaScript would, through PluginManager.exec
 *   wait ms                          let that much time pass (real time and Robolectric's clock)
 *   ble mac rssi recordHex           a BLE scan result to every registered scan callback
 *   wifi bssid ssid level [...]      Wi-Fi scan results, then their broadcast
 *   close                            the app closes: Android destroys the activity and the services it bound,
 *                                    then creates and starts the services these started
 * After each line it prints every JavaScript line the app sent to the page and each callback's result.
 */
public class Launcher {

    /**
     * The runner constructs Host itself and passes it no arguments, so the qualifiers travel
     * through a system property instead.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("launcher.qualifiers", args[0]);
        }
        // Request.aClass runs every test in Host, which is only run(). Each failure's stack trace
        // is printed, and the process exits with 1 if any test failed.
        Result result = new JUnitCore().run(Request.aClass(Host.class));
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = RecordingShadowWebView.class)
    public static class Host {
        /**
         * Static because host() fills it from a static context. It holds one controller per
         * service, added when the app first queries that service's binder, and close destroys them
         * all in that order.
         */
        private static final List<ServiceController<? extends Service>> HOSTED = new ArrayList<>();
        private CordovaWebView webView;
        private NativeToJsMessageQueue messages;
        /**
         * Count of RecordingShadowWebView.EVALUATED entries already printed, so flush prints each
         * entry exactly once.
         */
        private int printed = 0;
        /**
         * Appended to the service name to make callback ids unique. For example, if the third
         * plugin command is "Device getInfo", its callback id is "Device3".
         */
        private int callbackCount = 0;

        @Test
        public void run() throws Exception {
            // An empty value keeps Robolectric's default qualifiers.
            String qualifiers = System.getProperty("launcher.qualifiers", "");
            if (!qualifiers.isEmpty()) {
                RuntimeEnvironment.setQualifiers(qualifiers);
            }
            Application app = RuntimeEnvironment.getApplication();
            // the radios are on, as on a phone
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            shadowOf(adapter()).setEnabled(true);
            // the app's services, as Android would bind them
            host(MyNaoLocationService.class);
            host(MyNaoMicroService.class);

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            webView = (CordovaWebView) activity.findViewById(100);
            // the page has loaded: its script polls the bridge for callback results
            shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
            // The bridge field is not accessible from here, so it is read by reflection to reach
            // the native-to-JS message queue.
            Field bridge = CordovaWebView.class.getDeclaredField("bridge");
            bridge.setAccessible(true);
            messages = ((CordovaBridge) bridge.get(webView)).getMessageQueue();
            messages.setBridgeMode(0);
            idle();
            // The output opens with the loaded page's URL, followed by whatever the page received
            // during startup.
            System.out.println(shadowOf(webView).getLastLoadedUrl());
            flush();

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The limit of 3 keeps the JSON arguments as one word even when they contain
                // spaces. For example, "Svc act [1, 2]" splits into "Svc", "act" and "[1, 2]".
                String[] words = line.split("\\s+", 3);
                switch (words[0]) {
                    case "wait":
                        // A wait with no number throws, which ends run() as a failed test and
                        // makes main exit with 1.
                        pass(Long.parseLong(words[1]));
                        break;
                    case "ble":
                        // ble and wifi split the line again without a limit because they take more
                        // than three words.
                        ble(line.split("\\s+"));
                        break;
                    case "wifi":
                        wifi(line.split("\\s+"));
                        break;
                    case "close":
                        // The loop body is empty because getNextStartedService removes what it
                        // returns. Draining the queue here means the loop below only sees services
                        // started while the app is being destroyed.
                        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
                        controller.destroy();
                        // The activity goes first, then the bound services, matching the order
                        // Android uses when the app closes.
                        HOSTED.forEach(ServiceController::destroy);
                        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                            // Each Intent started during the destroy gets a fresh service built
                            // from its component class, then created and started with flags 0 and
                            // start id 1.
                            Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class),
                                    started).create().startCommand(0, 1);
                        }
                        break;
                    default:
                        String callbackId = words[0] + (++callbackCount);
                        // A missing action is passed as an empty string, and missing arguments as
                        // "[]".
                        webView.pluginManager.exec(words[0], words.length > 1 ? words[1] : "", callbackId,
                                words.length > 2 ? words[2] : "[]");
                }
                idle();
                flush();
            }
        }

        /**
         * Android's part in binding: the app's bindService of this service gets the real service's
         * binder, the service being created on first use.
         */
        private static void host(Class<? extends Service> service) {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(app, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                    new Binder() {
                        // Caches the real binder, so the service is created only once however many
                        // times it is queried.
                        private IBinder binder;

                        @Override
                        public IInterface queryLocalInterface(String descriptor) {
                            if (binder == null) {
                                // The service is created lazily, on the first queryLocalInterface,
                                // which is the point where the app's asInterface reaches for it.
                                HOSTED.add(Robolectric.buildService(service, intent).create());
                                // The last element is the controller just added, so onBind is
                                // called on the service this binder stands for.
                                binder = HOSTED.get(HOSTED.size() - 1).get().onBind(intent);
                            }
                            return binder.queryLocalInterface(descriptor);
                        }
                    });
        }

        private static BluetoothAdapter adapter() {
            return ((BluetoothManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }

        private void ble(String[] words) {
            // Two hex digits per byte, so "0201" gives {0x02, 0x01}. A trailing odd digit is
            // dropped by the integer division.
            byte[] record = new byte[words[3].length() / 2];
            for (int i = 0; i < record.length; i++) {
                record[i] = (byte) Integer.parseInt(words[3].substring(2 * i, 2 * i + 2), 16);
            }
            ScanResult result = new ScanResult(adapter().getRemoteDevice(words[1]), ScanRecord.parseFromBytes(record),
                    Integer.parseInt(words[2]), SystemClock.elapsedRealtimeNanos());
            // Iterates over copies of the callback lists, so a callback that stops or starts a
            // scan while it is being called does not change the list being walked.
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
                // Legacy callbacks receive the raw record bytes rather than the parsed ScanRecord.
                callback.onLeScan(result.getDevice(), result.getRssi(), record);
            }
        }

        private void wifi(String[] words) {
            Context app = RuntimeEnvironment.getApplication();
            List<android.net.wifi.ScanResult> results = new ArrayList<>();
            // Reads bssid, ssid, level triples, and an incomplete trailing group is ignored. For
            // example, "wifi a b -50 c d" gives one result.
            for (int i = 1; i + 2 < words.length; i += 3) {
                android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
                result.BSSID = words[i];
                result.SSID = words[i + 1];
                result.level = Integer.parseInt(words[i + 2]);
                result.frequency = 2412;
                results.add(result);
            }
            // The results are set before the broadcast, so receivers that read the scan results in
            // response already see them.
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }

        /** Lets real time and Robolectric's clock pass together, with the main looper running. */
        private void pass(long millis) throws InterruptedException {
            // Advances in steps of at most 100 ms, so 250 ms becomes 100, 100 and 50. Real
            // sleeping lets the app's own threads keep pace with the fake clock.
            for (long left = millis; left > 0; left -= 100) {
                long step = Math.min(100, left);
                Thread.sleep(step);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            }
        }

        private void idle() throws InterruptedException {
            // the app's own threads post back to the main looper: give them a moment
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The final idle runs whatever the app's threads posted during the last sleep.
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Prints what the app sent to the page since the last line. */
        private void flush() {
            List<String> evaluated = RecordingShadowWebView.EVALUATED;
            for (; printed < evaluated.size(); printed++) {
                System.out.println("js: " + evaluated.get(printed));
            }
            String encoded;
            // Pops encoded batches until the queue returns null, so every pending callback result
            // is printed before the next command.
            while ((encoded = messages.popAndEncode(false)) != null) {
                printCallbacks(encoded);
            }
            System.out.flush();
        }

        /** Reads NativeToJsMessageQueue's encoding: "length message" pairs, each "S|F keep status id payload". */
        private static void printCallbacks(String encoded) {
            int at = 0;
            // Parsing stops at the end of the string or at a '*'.
            while (at < encoded.length() && encoded.charAt(at) != '*') {
                int space = encoded.indexOf(' ', at);
                // Each message carries a length prefix. For example, "12 SF1 Dev1 sok" gives the
                // 12-character message "SF1 Dev1 sok".
                int length = Integer.parseInt(encoded.substring(at, space));
                String message = encoded.substring(space + 1, space + 1 + length);
                at = space + 1 + length;
                // Messages starting with 'J' are JavaScript for the page, and they are printed the
                // same way as the evaluated lines.
                if (message.charAt(0) == 'J') {
                    System.out.println("js: " + message.substring(1));
                    continue;
                }
                // Skipping the first two characters and splitting turns "SF1 Dev1 sok" into "1",
                // "Dev1" and "sok", which are the status index, the callback id and the payload.
                String[] parts = message.substring(2).split(" ", 3);
                String payload = parts.length < 3 || parts[2].isEmpty() ? ""
                        : " " + ("snSA".indexOf(parts[2].charAt(0)) >= 0 ? parts[2].substring(1) : parts[2]);
                System.out.println("callback " + parts[1] + ": "
                        + PluginResult.StatusMessages[Integer.parseInt(parts[0])] + payload);
            }
        }
    }
}
