/*
 * Beacon proximity levels with fixed integer codes; proximityString strips the shared prefix, so
 * NRProximityNear gives "Near".
 */
package com.telmeno.naomicroservice.enums;

public enum NRProximityEnum {
	NRProximityUnknown(0), NRProximityImmediate(1), NRProximityNear(2), NRProximityFar(3);

	private final int value;

	NRProximityEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static String proximityString(NRProximityEnum proximity) {
		return proximity.name().substring("NRProximity".length());
	}
}
