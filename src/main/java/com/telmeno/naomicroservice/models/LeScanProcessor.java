/*
 * Base for decoders of one advertisement layout. Callers ask handles first and call
 * processBeaconScan only when it answers true. Subclasses record the RSSI and babid of the latest
 * scan in the protected fields, for the getters to read.
 */
package com.telmeno.naomicroservice.models;

import android.bluetooth.BluetoothDevice;

/**
 * Turns the scan records of one advertising layout into measurements of known beacons.
 */
public abstract class LeScanProcessor {
	protected int rssiOfLastScan;
	/**
	 * Stays -1 until a scan names a known beacon. LeV2ScanProcessor resets it to -1 at the start
	 * of each scan, so it reflects only the latest scan.
	 */
	protected int babidOfLastScan = -1;

	public abstract boolean handles(BluetoothDevice device, int rssi, byte[] scanRecord);

	/**
	 * @return the measurement, or null when the record names no known beacon
	 */
	public abstract BleMeasurement processBeaconScan(BluetoothDevice device, int rssi, byte[] scanRecord);

	public int getRssiOfLastScan() {
		return rssiOfLastScan;
	}

	public int getBabidOfLastScan() {
		return babidOfLastScan;
	}
}
