/*
 * Immutable input to Rule.onEvent. RegionRule matches its region by reference, so an event must
 * carry the very Region instance a rule holds.
 */
package com.telmeno.naomicroservice.models;

/**
 * A region event: type "EnterRule", "ExitRule" or "Proximity"; value is the proximity level of a
 * "Proximity" event.
 */
public class NaoAlertEvent {
	private Region region;
	private String type;
	private int value;

	public NaoAlertEvent(Region region, String type, int value) {
		this.region = region;
		this.type = type;
		this.value = value;
	}

	public Region getRegion() {
		return region;
	}

	public String getType() {
		return type;
	}

	public int getValue() {
		return value;
	}
}
