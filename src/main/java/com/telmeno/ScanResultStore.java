package com.telmeno;

import android.net.wifi.ScanResult;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The results of one Wi-Fi scan. toBytes writes them in ScanBatch's layout: each access point is
 * an entry with the scan's end time, its level (attribute 1), its SSID (2) and its BSSID as the
 * address (9).
 */
public class ScanResultStore extends Packet {
	private final List<ScanResult> results = new ArrayList<ScanResult>();
	private long endTime = 0;

	public final synchronized void clear() {
		this.results.clear();
	}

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
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		try {
			for (ScanResult result : this.results) {
				boolean named = result.SSID != null && !result.SSID.equals("");
				os.writeLong(this.endTime);
				os.writeByte(named ? 3 : 2);
				os.writeByte(1);
				os.writeShort(2);
				os.writeShort(Math.abs(result.level));
				if (named) {
					os.writeByte(2);
					os.writeShort(result.SSID.length());
					os.writeBytes(result.SSID);
				}
				os.writeByte(9);
				os.writeShort(result.BSSID.length());
				os.writeBytes(result.BSSID);
			}
			// size and count come first, as in ScanBatch
			byte[] entries = baos.toByteArray();
			baos = new ByteArrayOutputStream();
			os = new DataOutputStream(baos);
			os.writeShort(entries.length + 4);
			os.writeShort(this.results.size());
			os.write(entries);
			os.flush();
		} catch (IOException ex) {
			return null;
		}
		return baos.toByteArray();
	}
}
