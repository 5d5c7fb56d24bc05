/*
 * Narrows Rule to events of one region.
 */
package com.telmeno.naomicroservice.models;

/**
 * A rule on one region, or on every region when region is null.
 */
public abstract class RegionRule extends Rule {
	protected Region region;

	@Override
	public boolean isConcernedByEvent(NaoAlertEvent e) {
		// Compares by reference: a null region matches every event, and an equal but distinct
		// Region object does not match.
		return region == null || region == e.getRegion();
	}

	@Override
	public Region getConcernedRegion() {
		return region;
	}
}
