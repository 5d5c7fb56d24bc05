/*
 * Checks the alert model built from a JSON sample: how rules react to region events and how alerts
 * fire. It also covers how RegionWatcher turns beacon events into region events, how RSSI maps to
 * proximity, and how scan records are matched to known beacons. setUp points PrefHelper at the
 * application and loads the sample, filling the static lists and parameters every test reads
 * through findById and list. Those lists and the RegionWatcher singleton outlive each test, so
 * every load replaces earlier data and tearDown puts AlertWatcher back as region listener.
 */
package com.telmeno.naomicroservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telmeno.naomicroservice.controllers.AlertWatcher;
import com.telmeno.naomicroservice.controllers.RegionWatcher;
import com.telmeno.naomicroservice.enums.NRProximityEnum;
import com.telmeno.naomicroservice.helpers.JsonHelper;
import com.telmeno.naomicroservice.helpers.PrefHelper;
import com.telmeno.naomicroservice.models.Beacon;
import com.telmeno.naomicroservice.models.BeaconRegion;
import com.telmeno.naomicroservice.models.EnterExitRule;
import com.telmeno.naomicroservice.models.GlobalAlgoParams;
import com.telmeno.naomicroservice.models.LeV2ScanProcessor;
import com.telmeno.naomicroservice.models.LeiBeaconScanProcessor;
import com.telmeno.naomicroservice.models.NaoAlert;
import com.telmeno.naomicroservice.models.NaoAlertEvent;
import com.telmeno.naomicroservice.models.ProximityRule;
import com.telmeno.naomicroservice.models.Ranger;
import com.telmeno.naomicroservice.models.Region;
import com.telmeno.naomicroservice.models.Rule;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules, region events, scan records and definitions the alert jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AlertRulesTest {
    private String sample;

    @Before
    public void setUp() throws Exception {
        PrefHelper.instance().setActivity(RuntimeEnvironment.getApplication());
        // A relative path resolves against the working directory, so the tests need
        // stubs/cloud/data/alerts reachable from where they run.
        sample = new String(Files.readAllBytes(Paths.get("stubs/cloud/data/alerts/YOUR_NAO_API_KEY.json")), "UTF-8");
        JsonHelper.buildDataFromAlertsJson(sample);
    }

    @After
    public void tearDown() {
        // One test installs its own listener on the RegionWatcher singleton; restoring
        // AlertWatcher keeps it from leaking into later tests.
        RegionWatcher.instance().setRegionListener(AlertWatcher.instance());
    }

    @Test
    public void rulesAreValidatedByTheirOwnEventsAndAlertsOnlyFireWhenWatchedAndInTime() {
        Region hall = BeaconRegion.findById(1);
        Region cafeteria = BeaconRegion.findById(2);
        Rule enter = new EnterExitRule("EnterRule", hall);
        // An EnterExitRule ignores events from other regions and event names it does not use. An
        // EnterRule event validates it, and a later ExitRule for the same region clears it.
        assertFalse(enter.isConcernedByEvent(new NaoAlertEvent(cafeteria, "EnterRule", 0)));
        assertFalse(enter.isConcernedByEvent(new NaoAlertEvent(hall, "Proximity", 2)));
        enter.onEvent(new NaoAlertEvent(hall, "EnterRule", 0));
        assertTrue(enter.isValidated());
        enter.onEvent(new NaoAlertEvent(hall, "ExitRule", 0));
        assertFalse(enter.isValidated());

        Rule near = new ProximityRule("NearRule", hall);
        // A ProximityRule with a null region is concerned by events from any region, as the
        // cafeteria ExitRule shows, while NearRule ignores an EnterRule event.
        Rule leaving = new ProximityRule("LeavingNearRule", null);
        assertFalse(near.isConcernedByEvent(new NaoAlertEvent(hall, "EnterRule", 0)));
        assertTrue(leaving.isConcernedByEvent(new NaoAlertEvent(cafeteria, "ExitRule", 0)));
        // NearRule holds only after the events with value 2. LeavingNearRule holds only where the
        // value goes from 1 to 3, not at the first 3, which has no earlier value.
        int[] proximities = {3, 2, 1, 3, 2};
        boolean[] nearValidated = {false, true, false, false, true};
        boolean[] leavingValidated = {false, false, false, true, false};
        for (int i = 0; i < proximities.length; i++) {
            near.onEvent(new NaoAlertEvent(hall, "Proximity", proximities[i]));
            leaving.onEvent(new NaoAlertEvent(hall, "Proximity", proximities[i]));
            assertEquals("near at " + i, nearValidated[i], near.isValidated());
            assertEquals("leaving at " + i, leavingValidated[i], leaving.isValidated());
        }
        // An ExitRule event validates LeavingNearRule without any proximity step.
        leaving.onEvent(new NaoAlertEvent(hall, "ExitRule", 0));
        assertTrue(leaving.isValidated());

        List<Rule> rules = new ArrayList<>();
        rules.add(new EnterExitRule("EnterRule", hall));
        // The end date is one minute in the past. Such an alert checks false both before and after
        // activation, and the check leaves its rule unvalidated.
        NaoAlert expired = new NaoAlert(9, "Old", "", rules, null, new Date(System.currentTimeMillis() - 60000));
        expired.onEvent(new NaoAlertEvent(hall, "EnterRule", 0));
        assertFalse(expired.check());
        expired.setActivated(true);
        assertFalse(expired.check());
        assertFalse(rules.get(0).isValidated());
        // The first loaded alert, once activated and entered, fires on the first check, and the
        // next check without new events returns false.
        NaoAlert welcome = NaoAlert.list.get(0);
        welcome.setActivated(true);
        welcome.onEvent(new NaoAlertEvent(hall, "EnterRule", 0));
        assertTrue(welcome.check());
        assertFalse(welcome.check());
    }

    @Test
    public void aRegionEntersWithItsFirstBeaconFollowsItsClosestBeaconAndExitsWithItsLast() {
        List<String> events = new ArrayList<>();
        // Records region events as strings so the whole sequence is compared at once.
        RegionWatcher.instance().setRegionListener(new NaoRegionWatcherListener() {
            public void didEnterRegion(Region region) { events.add("enter " + region.getName()); }
            public void didExitRegion(Region region) { events.add("exit " + region.getName()); }
            public void didProximityChange(NRProximityEnum proximity, Region region) {
                events.add(region.getName() + " " + NRProximityEnum.proximityString(proximity));
            }
            public void onRangeBeacon(Beacon beacon) { }
            public void didFail(String error) { }
        });
        Beacon door = Beacon.findById(1);
        Beacon desk = Beacon.findById(2);
        RegionWatcher watcher = RegionWatcher.instance();
        // Each beacon is entered and ranged before the watcher hears of it: door at -75 gives Far
        // and desk at -45 gives Immediate.
        door.enterIfNecessary();
        door.range(-75);
        watcher.didEnterBeacon(door);
        watcher.didProximityChange(door.getProximity(), door);
        desk.enterIfNecessary();
        desk.range(-45);
        watcher.didEnterBeacon(desk);
        watcher.didProximityChange(desk.getProximity(), desk);
        // Exiting door while desk is still seen adds no event, because the region is entered with
        // its first beacon, follows its closest one and is left only with its last exit.
        door.resetProximity();
        watcher.didExitBeacon(door);
        desk.resetProximity();
        watcher.didExitBeacon(desk);
        assertEquals(List.of("enter Hall", "Hall Far", "Hall Immediate", "exit Hall"), events);
    }

    @Test
    public void theRssiGivesTheProximityAndScanRecordsNameKnownBeacons() {
        Ranger ranger = new Ranger(Beacon.findById(1));
        // -60 gives Near, and hasChangedProximity reports that change once, then false. -69 stays
        // Near and -71 turns Far, so the boundary lies between them.
        ranger.range(-60);
        assertEquals(NRProximityEnum.NRProximityNear, ranger.getProximity());
        assertTrue(ranger.hasChangedProximity());
        assertFalse(ranger.hasChangedProximity());
        ranger.range(-69);
        assertFalse(ranger.hasChangedProximity());
        ranger.range(-71);
        assertEquals(NRProximityEnum.NRProximityFar, ranger.getProximity());

        LeiBeaconScanProcessor iBeacon = new LeiBeaconScanProcessor();
        // The first record yields beacon 65537. The same record with a UUID starting B1, absent
        // from the loaded list, is not handled.
        assertEquals(65537, iBeacon.processBeaconScan(null, -60, bytes("0201061AFF4C000215A1B2C3D4E5F60718293A4B5C6D7E8F9000010001C5")).getBabid());
        assertFalse(iBeacon.handles(null, -60, bytes("0201061AFF4C000215B1B2C3D4E5F60718293A4B5C6D7E8F9000010001C5")));
        // a major above 0x000F names the beacon whose MAC ends in that major and minor
        assertEquals(65538, iBeacon.processBeaconScan(null, -60, bytes("0201061AFF4C000215A1B2C3D4E5F60718293A4B5C6D7E8F90CC000102C5")).getBabid());
        // the UUID list is matched whatever its case
        JsonHelper.buildDataFromAlertsJson(sample.replace("\"BLE_UUID_LIST\": [\"A1B2C3D4E5F60718293A4B5C6D7E8F90", "\"BLE_UUID_LIST\": [\"a1b2c3d4e5f60718293a4b5c6d7e8f90"));
        assertEquals(65537, iBeacon.processBeaconScan(null, -60, bytes("0201061AFF4C000215A1B2C3D4E5F60718293A4B5C6D7E8F9000010001C5")).getBabid());

        LeV2ScanProcessor v2 = new LeV2ScanProcessor();
        // The last four bytes carry the id as eight hex digits. 65539, written 00010003, comes
        // back as that beacon, and 70000 yields null.
        String v2Record = "1107" + "00112233445566778899AABBCCDDEEFF" + "07FF" + "FFFF%08X";
        assertTrue(v2.handles(null, -60, bytes(String.format(v2Record, 65539))));
        assertFalse(v2.handles(null, -60, bytes("0201061AFF4C000215A1B2C3D4E5F60718293A4B5C6D7E8F9000010001C5")));
        assertEquals(65539, v2.processBeaconScan(null, -60, bytes(String.format(v2Record, 65539))).getBabid());
        assertNull(v2.processBeaconScan(null, -60, bytes(String.format(v2Record, 70000))));
    }

    @Test
    public void definitionsAreValidatedAndReplaceThoseOfAPreviousLoad() throws Exception {
        // The sample passes. Plain text, a document without alerts, a rule renamed FarRule and a
        // date that cannot be parsed each fail.
        assertTrue(JsonHelper.validateJsonFormat(sample));
        assertFalse(JsonHelper.validateJsonFormat("not json"));
        assertFalse(JsonHelper.validateJsonFormat("{\"beacons\": [], \"regions\": []}"));
        assertFalse(JsonHelper.validateJsonFormat(sample.replace("\"NearRule\"", "\"FarRule\"")));
        assertFalse(JsonHelper.validateJsonFormat(sample.replace("2099-12-31 23:59", "soon")));

        // The sample defines 3 alerts, 3 beacons and 2 regions. Region 2 holds only beacon 3, the
        // third alert is for analytics, the exit delay is 2 and analytics are enabled.
        JsonHelper.buildDataFromAlertsJson(sample);
        assertEquals(3, NaoAlert.list.size());
        assertEquals(3, Beacon.list.size());
        assertEquals(2, BeaconRegion.list.size());
        assertEquals(List.of(Beacon.findById(3)), BeaconRegion.findById(2).beacons());
        assertTrue(NaoAlert.list.get(2).isForAnalytics());
        assertEquals(2, GlobalAlgoParams.instance().getInt("MAX_TIME_NOT_SEEN_BEACON_BEFORE_EXIT_IN_S"));
        assertEquals(List.of("A1B2C3D4E5F60718293A4B5C6D7E8F90"), GlobalAlgoParams.instance().getStringList("BLE_UUID_LIST"));
        assertTrue(PrefHelper.instance().areAnalyticsEnabled());

        // Loading empty lists clears everything loaded before. Parameters the JSON leaves out fall
        // back to 10 and 15, and analytics become disabled.
        JsonHelper.buildDataFromAlertsJson("{\"beacons\": [], \"regions\": [], \"alerts\": []}");
        assertTrue(NaoAlert.list.isEmpty() && Beacon.list.isEmpty() && BeaconRegion.list.isEmpty());
        assertEquals(10, GlobalAlgoParams.instance().getInt("MAX_TIME_NOT_SEEN_BEACON_BEFORE_EXIT_IN_S"));
        assertEquals(15, GlobalAlgoParams.instance().getInt("ANALYTICS_UPLOAD_PERIOD"));
        assertFalse(PrefHelper.instance().areAnalyticsEnabled());
    }

    /**
     * Two hex digits make one byte, and the cast keeps the low 8 bits, so C5 (197) becomes -59.
     */
    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
