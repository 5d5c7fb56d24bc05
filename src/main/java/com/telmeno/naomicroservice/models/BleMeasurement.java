/*
 * One reading of a known beacon: its babid and the RSSI it was heard at.
 */
package com.telmeno.naomicroservice.models;

public class BleMeasurement {
	private int babid;
	private int rssi;

	public BleMeasurement(int babid, int rssi) {
		this.babid = babid;
		this.rssi = rssi;
	}

	public int getBabid() {
		return babid;
	}

	public int getRssi() {
		return rssi;
	}
}
