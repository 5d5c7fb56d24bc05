/*
 * Tracks whether the region was near at the previous concerned event, and validates only on the
 * edge that matches the rule's type. Every event overwrites isValidated, so a validation lasts
 * only until the next event.
 */
package com.telmeno.naomicroservice.models;

import com.telmeno.naomicroservice.enums.NRProximityEnum;

/**
 * "NearRule" is validated when the region's proximity reaches near (near or immediate),
 * "LeavingNearRule" when it leaves near, by a farther "Proximity" event or by the region's exit.
 */
public class ProximityRule extends RegionRule {
	private boolean isNear = false;

	public ProximityRule(String type, Region region) {
		this.type = type;
		this.region = region;
	}

	@Override
	public void onEvent(NaoAlertEvent e) {
		boolean wasNear = isNear;
		// An ExitRule event, or a Proximity event at far or unknown, makes isNear false.
		isNear = e.getType().equalsIgnoreCase("Proximity")
				&& (e.getValue() == NRProximityEnum.NRProximityNear.getValue() || e.getValue() == NRProximityEnum.NRProximityImmediate.getValue());
		// Example for "LeavingNearRule": near then far gives wasNear true and isNear false, so the
		// rule validates; a second far event leaves it false. Any type other than "NearRule",
		// ignoring case, behaves as "LeavingNearRule".
		isValidated = type.equalsIgnoreCase("NearRule") ? isNear && !wasNear : wasNear && !isNear;
	}

	@Override
	public boolean isConcernedByEvent(NaoAlertEvent e) {
		return super.isConcernedByEvent(e) && (e.getType().equalsIgnoreCase("Proximity") || e.getType().equalsIgnoreCase("ExitRule"));
	}

	@Override
	public void reset() {
		// Also clears isNear, so the next near event counts as a fresh entry.
		super.reset();
		isNear = false;
	}
}
