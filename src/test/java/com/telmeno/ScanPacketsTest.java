/*
 * Feeds hand-built scan packets to NativeBridge and checks what it reports back through this
 * class, which implements the bridge's listener and keeps every status and position in order.
 * setUp writes a small emitter database into a temporary folder and loads it, so known addresses
 * map to fixed coordinates. Helpers build BleAdvert entries through BleScanParser and Wi-Fi
 * ScanResult entries, then encode them with ScanBatch or ScanResultStore before engine.process.
 * Other tests read single bytes of a ScanBatch and a PositionPacket, the parser's fields for three
 * advertisement layouts, and DeviceInfo's shortened id.
 */
package com.telmeno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.telephony.TelephonyManager;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packets as the engine reads them, the advertisement layouts BleScanParser reads, and the device's id. */
@RunWith(RobolectricTestRunner.class)
public class ScanPacketsTest implements NativeBridgeListener {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<int[]> statuses = new ArrayList<>();
    private final List<Location> positions = new ArrayList<>();
    private NativeBridge engine;

    @Override
    public void onDisplayHeadingCalibration() {
    }

    @Override
    public void onNewNativeBridgePosition(Location location) {
        positions.add(location);
    }

    @Override
    public void onNewNativeBridgeStatus(int accelerometers, int gyroscopes, int active, int satellites, int locations) {
        // Only the active and locations counts are kept, as {active, locations}, for
        // assertArrayEquals.
        statuses.add(new int[] {active, locations});
    }

    private File database(String text) throws IOException {
        Files.write(new File(folder.getRoot(), NativeBridge.DATABASE).toPath(), text.getBytes());
        return folder.getRoot();
    }

    @Before
    public void setUp() throws Exception {
        engine = new NativeBridge(this);
        // The database mixes a comment line, a blank line and addresses in both cases. The tests
        // look up aa:00 as AA:00 and BB:00 as bb:00, so matching ignores case.
        engine.loadDatabase(database("# address lat lon alt\naa:00 10 20 30\n\nBB:00 20 40 50\n"));
    }

    private static BleAdvert advert(String address, int rssi, byte[] record) {
        BleAdvert advert = new BleAdvert();
        advert.address = address;
        advert.rssi = rssi;
        // Address and rssi are set by hand, and the parser fills the remaining fields from the raw
        // record.
        new BleScanParser().parseBeacon(advert, record);
        return advert;
    }

    private static ScanResult accessPoint(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = "lab";
        result.level = level;
        return result;
    }

    /**
     * Encodes one Wi-Fi scan and returns the newest reported position. This relies on process
     * calling the listener before it returns, and throws if no position was ever reported.
     */
    private Location position(List<ScanResult> results) {
        ScanResultStore store = new ScanResultStore();
        store.setResults(results, 0, 1);
        engine.process(store.toBytes());
        return positions.get(positions.size() - 1);
    }

    @Test
    public void engineReadsEveryEntryOfAScanBatch() {
        ScanBatch batch = new ScanBatch();
        // CC:00 is not in the database, so the status reads 3 active and 2 located. The position
        // is the plain mean of the two known emitters at equal rssi: latitude (10 + 20) / 2 = 15,
        // longitude 30, altitude 40.
        batch.add(advert("AA:00", -60, iBeacon()));
        batch.add(advert("CC:00", -40, v2()));
        batch.add(advert("bb:00", -60, named()));
        engine.process(batch.toBytes());
        assertArrayEquals(new int[] {3, 2}, statuses.get(0));
        assertEquals(15, positions.get(0).getLatitude(), 1e-9);
        assertEquals(30, positions.get(0).getLongitude(), 1e-9);
        assertEquals(40, positions.get(0).getAltitude(), 1e-9);
    }

    @Test
    public void engineWeighsWifiResultsBySignalAndReportsNoPositionWithoutKnownEmitter() {
        // 20 dB stronger weighs 10 times more
        assertEquals(20 - 10.0 / 11, position(Arrays.asList(accessPoint("aa:00", -70), accessPoint("BB:00", -50))).getLatitude(), 1e-9);
        // With weights 1 and 10 the line above gives (10 × 1 + 20 × 10) / 11 = 20 − 10/11.
        // Swapping the signals gives (10 × 10 + 20 × 1) / 11 = 10 + 10/11.
        assertEquals(10 + 10.0 / 11, position(Arrays.asList(accessPoint("AA:00", -50), accessPoint("BB:00", -70))).getLatitude(), 1e-9);
        // Clearing positions lets the final check see only what the next two packets produce.
        positions.clear();
        ScanResultStore store = new ScanResultStore();
        store.setResults(Arrays.asList(accessPoint("DD:00", -40)), 0, 1);
        engine.process(store.toBytes());
        store.clear();
        engine.process(store.toBytes());
        // Statuses 0 and 1 came from the two position calls. An unknown emitter then gives 1
        // active and 0 located, an empty store gives 0 and 0, and neither reports a position.
        assertArrayEquals(new int[] {1, 0}, statuses.get(2));
        assertArrayEquals(new int[] {0, 0}, statuses.get(3));
        assertTrue(positions.isEmpty());
    }

    private static byte[] iBeacon() {
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        // Bytes 9 to 24 get 0xa0 + i, so the UUID read back runs from A9 to B8.
        for (int i = 9; i < 25; i++) {
            record[i] = (byte) (0xa0 + i);
        }
        // The parser reads bytes 1, 2 as major 258, bytes 0, 3 as minor 3, and 0xc5 as txPower
        // -59.
        byte[] tail = {1, 2, 0, 3, (byte) 0xc5};
        System.arraycopy(tail, 0, record, 25, tail.length);
        return record;
    }

    private static byte[] named() {
        // The second structure's length 13 counts its type byte and the twelve characters returned
        // as localName.
        return new byte[] {2, 1, 6, 13, 9, 'B', 'e', 'a', 'c', 'o', 'n', '-', 'N', 'a', 'm', 'e', '1'};
    }

    private static byte[] v2() {
        byte[] record = new byte[26];
        // Length 0x11 covers the type byte at 1 and bytes 2 to 17, which come back as serviceData.
        // The structure at 18, with length 7, covers 0xff and bytes 20 to 25, read as
        // manufacturerData.
        record[0] = 0x11;
        record[1] = 7;
        for (int i = 2; i < 26; i++) {
            record[i] = (byte) i;
        }
        record[18] = 7;
        record[19] = (byte) 0xff;
        return record;
    }

    @Test
    public void aBatchCountsOnlyTheAttributesItWritesAndItsSizeGoesPastAShort() {
        ScanBatch batch = new ScanBatch();
        // An empty address is passed so the attribute count shows it is left out.
        batch.add(advert("", -60, named()));
        // after size, count and the entry's time: rssi and name, no empty address
        assertEquals(2, batch.toBytes()[12]);
        // readUnsignedShort reads the first two bytes without sign, so with 500 full entries the
        // size field still equals the array length above 32767.
        for (int i = 0; i < 500; i++) {
            batch.add(advert("AA:00", -60, iBeacon()));
        }
        byte[] bytes = batch.toBytes();
        assertEquals(bytes.length, BleAdvert.readUnsignedShort(bytes, 0));
    }

    @Test
    public void aPositionPacketKeepsAPositionPassedAgainOrAfterNone() {
        Location location = new Location("nao");
        location.setLatitude(48.5);
        PositionPacket packet = new PositionPacket();
        // A null position comes first, then the same Location twice. The packet still holds
        // latitude 48.5, stored as 48.5 × 1,000,000 = 48500000 in a 4-byte int at offset 14.
        packet.setPosition(1, null);
        packet.setPosition(2, location);
        packet.setPosition(3, location);
        // after the timestamp, the day and the milliseconds
        assertEquals(48500000, ByteBuffer.wrap(packet.toBytes()).getInt(14));
    }

    @Test
    public void deviceInfoKeepsTheIdsLastFourCharacters() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted and the cached instance cleared so getInstance builds a new
        // DeviceInfo from the shadowed id, whose last four characters are 3809.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        DeviceInfo.instance = null;
        assertEquals("3809", DeviceInfo.getInstance(app).getDeviceId2());
    }

    @Test
    public void parserReadsIBeaconNamedAndV2Records() {
        BleAdvert beacon = advert("AA:00", -60, iBeacon());
        assertEquals("A9AAABACADAEAFB0B1B2B3B4B5B6B7B8", beacon.uuid);
        assertEquals(258, beacon.major);
        assertEquals(3, beacon.minor);
        assertEquals(-59, beacon.txPower);
        assertEquals("", beacon.localName);
        assertEquals("Beacon-Name1", advert("AA:00", -60, named()).localName);
        BleAdvert v2 = advert("AA:00", -60, v2());
        assertArrayEquals(Arrays.copyOfRange(v2(), 2, 18), v2.serviceData);
        assertArrayEquals(Arrays.copyOfRange(v2(), 20, 26), v2.manufacturerData);
        assertEquals("", v2.uuid);
        // A layout the parser does not read leaves localName empty and serviceData null.
        BleAdvert unknown = advert("AA:00", -60, new byte[] {3, 3, 0x0f, 0x18});
        assertEquals("", unknown.localName);
        assertNull(unknown.serviceData);
    }
}
