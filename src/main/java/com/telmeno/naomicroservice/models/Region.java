/*
 * Base for regions: holds the id, site id, name and proximity. Proximity starts as unknown. There
 * are no setters, so only subclasses or code in the same package can change these fields.
 */
package com.telmeno.naomicroservice.models;

import com.telmeno.naomicroservice.enums.NRProximityEnum;

public class Region {
	protected int id;
	protected int siteId;
	protected String name;
	protected NRProximityEnum proximity = NRProximityEnum.NRProximityUnknown;

	public int getId() {
		return id;
	}

	public int getSiteId() {
		return siteId;
	}

	public String getName() {
		return name;
	}

	public NRProximityEnum getProximity() {
		return proximity;
	}
}
