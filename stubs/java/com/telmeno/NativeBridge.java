package com.telmeno;

import android.location.Location;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the positioning engine, which is a native library in the real SDK. It reads the
 * emitters database (emitters.txt in the pdb folder: "address latitude longitude altitude" lines,
 * # comments) and, for each scan packet (ScanBatch / ScanResultStore bytes), reports a status and,
 * when the packet holds known emitters, their position weighted by signal strength.
 */
public final class NativeBridge {
	public static final String DATABASE = "emitters.txt";
	private final NativeBridgeListener listener;
	private final Map<String, double[]> emitters = new HashMap<String, double[]>();

	public NativeBridge(NativeBridgeListener listener) {
		this.listener = listener;
	}

	public synchronized void loadDatabase(File pdbDir) throws IOException {
		emitters.clear();
		try (BufferedReader in = new BufferedReader(new FileReader(new File(pdbDir, DATABASE)))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] words = line.trim().split("\\s+");
				if (words[0].isEmpty() || words[0].startsWith("#"))
					continue;
				try {
					emitters.put(words[0].toUpperCase(Locale.ROOT), new double[] { Double.parseDouble(words[1]),
							Double.parseDouble(words[2]), Double.parseDouble(words[3]) });
				} catch (RuntimeException e) {
					throw new IOException("bad line in " + DATABASE + ": " + line);
				}
			}
		}
		if (emitters.isEmpty())
			throw new IOException("no emitter in " + DATABASE);
	}

	/**
	 * Reads size, count, then per entry its time, attribute count and attributes (type, length,
	 * value): 1 is the RSSI magnitude, 9 the address.
	 */
	public synchronized void process(byte[] packet) {
		double weights = 0, latitude = 0, longitude = 0, altitude = 0;
		int seen = 0, known = 0, strongest = Integer.MIN_VALUE;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
			in.readUnsignedShort();
			for (int count = in.readUnsignedShort(); seen < count; seen++) {
				in.readLong();
				int rssi = 0;
				String address = null;
				for (int attributes = in.readUnsignedByte(); attributes > 0; attributes--) {
					int type = in.readUnsignedByte();
					byte[] value = new byte[in.readUnsignedShort()];
					in.readFully(value);
					if (type == 1)
						rssi = -(((value[0] & 0xff) << 8) | (value[1] & 0xff));
					else if (type == 9)
						address = new String(value, "ISO-8859-1").toUpperCase(Locale.ROOT);
				}
				double[] emitter = address == null ? null : emitters.get(address);
				if (emitter != null) {
					// field strength: 20 dB stronger weighs 10 times more
					double weight = Math.pow(10, rssi / 20.0);
					weights += weight;
					latitude += weight * emitter[0];
					longitude += weight * emitter[1];
					altitude += weight * emitter[2];
					strongest = Math.max(strongest, rssi);
					known++;
				}
			}
		} catch (IOException e) {
			Logger.error(getClass().getName(), "bad packet: " + e);
		}
		listener.onNewNativeBridgeStatus(0, 0, seen, 0, known);
		if (known > 0) {
			Location location = new Location("nao");
			location.setTime(System.currentTimeMillis());
			location.setLatitude(latitude / weights);
			location.setLongitude(longitude / weights);
			location.setAltitude(altitude / weights);
			// distance to the strongest emitter, from -59 dBm at 1 m and free-space loss
			location.setAccuracy((float) Math.pow(10, (-59 - strongest) / 20.0));
			listener.onNewNativeBridgePosition(location);
		}
	}
}
