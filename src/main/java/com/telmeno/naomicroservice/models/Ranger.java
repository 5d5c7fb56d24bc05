/*
 * Keeps the last RSSI and its proximity for one beacon. range is called once per reading.
 * hasChangedProximity is a read-once flag, so only one caller should poll it.
 */
package com.telmeno.naomicroservice.models;

import com.telmeno.naomicroservice.enums.NRProximityEnum;

/**
 * Ranges one seen beacon: the proximity follows the last RSSI (immediate from -50 dBm, near from
 * -70 dBm, far below), and a change is told once by hasChangedProximity.
 */
public class Ranger {
	private static final int IMMEDIATE_RSSI = -50;
	private static final int NEAR_RSSI = -70;

	private Beacon beacon;
	private int lastRssi;
	private NRProximityEnum proximity = NRProximityEnum.NRProximityUnknown;
	private boolean hasChanged = false;

	public Ranger(Beacon beacon) {
		this.beacon = beacon;
	}

	public void range(int rssi) {
		lastRssi = rssi;
		// Thresholds are inclusive. Example: -50 gives immediate, -65 and -70 give near, -71 gives
		// far.
		NRProximityEnum newProximity = rssi >= IMMEDIATE_RSSI ? NRProximityEnum.NRProximityImmediate
				: rssi >= NEAR_RSSI ? NRProximityEnum.NRProximityNear : NRProximityEnum.NRProximityFar;
		// range never produces unknown, so the first reading always counts as a change.
		if (newProximity != proximity) {
			proximity = newProximity;
			hasChanged = true;
		}
	}

	/**
	 * Clears the flag as it reads it, so several changes between two polls are reported once.
	 */
	public boolean hasChangedProximity() {
		boolean res = hasChanged;
		hasChanged = false;
		return res;
	}

	public NRProximityEnum getProximity() {
		return proximity;
	}

	public int getLastRssi() {
		return lastRssi;
	}
}
