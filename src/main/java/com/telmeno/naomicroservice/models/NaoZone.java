/*
 * Copies the region's fields once at construction, so later changes to the region never reach a
 * zone already built. Proximity is stored as the enum's int value.
 */
package com.telmeno.naomicroservice.models;

/**
 * What the client is told of a region: its id, name and proximity when the zone was built.
 */
public class NaoZone {
	private int id;
	private String name;
	private int proximity;

	public NaoZone(Region region) {
		this.id = region.getId();
		this.name = region.getName();
		this.proximity = region.getProximity().getValue();
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getProximity() {
		return proximity;
	}
}
