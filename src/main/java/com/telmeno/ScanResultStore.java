/*
 * Holds one Wi-Fi scan's access points under the object's lock and turns them into ScanBatch
 * bytes. setResults replaces the whole set, so each toBytes call reflects only the latest scan.
 */
package com.telmeno;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of one Wi-Fi scan. toBytes writes them as a ScanBatch: each access point is an
 * entry with the scan's end time, its level as the RSSI, its SSID as the name and its BSSID as the
 * address.
 */
public class ScanResultStore extends Packet {
	private final List<ScanResult> results = new ArrayList<ScanResult>();
	/**
	 * Zero until the first setResults; clear empties the list but leaves this value as it was.
	 */
	private long endTime = 0;

	public final synchronized void clear() {
		this.results.clear();
	}

	/**
	 * The start argument is ignored; only end is kept, as every entry's timestamp. A null list
	 * leaves the store empty.
	 */
	public final synchronized void setResults(List<ScanResult> scanResults, long start, long end) {
		this.results.clear();
		if (scanResults != null)
			this.results.addAll(scanResults);
		this.endTime = end;
	}

	public final synchronized int size() {
		return this.results.size();
	}

	@Override
	public final synchronized byte[] toBytes() {
		ScanBatch batch = new ScanBatch();
		for (ScanResult result : this.results) {
			BleAdvert entry = new BleAdvert();
			entry.timestamp = this.endTime;
			entry.rssi = result.level;
			entry.localName = result.SSID;
			entry.address = result.BSSID;
			batch.add(entry);
		}
		return batch.toBytes();
	}
}
