/*
 * Keeps a static map from region id to the beacons of that region, filled as a side effect of
 * building pairs. beaconsForRegion reads that map, and deletePairsWithRegion drops a region's
 * whole entry. regionsForBeacon does not use the map at all: it asks each region in
 * BeaconRegion.list whether it has the beacon.
 */
package com.telmeno.naomicroservice.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A beacon's membership of a region. regionsMap holds each region's beacons by region id.
 */
public class BeaconRegionPair {
	/**
	 * Shared by every pair and never cleared here. Each set is a LinkedHashSet, so a beacon added
	 * twice to one region is kept once, in order of first insertion.
	 */
	public static Map<Integer, Set<Beacon>> regionsMap = new HashMap<Integer, Set<Beacon>>();

	/**
	 * The object keeps no state of its own. Its only effect is adding the beacon under the
	 * region's id, creating the set on first use.
	 */
	public BeaconRegionPair(Beacon beacon, BeaconRegion region) {
		Set<Beacon> beacons = regionsMap.get(region.getId());
		if (beacons == null) {
			beacons = new LinkedHashSet<Beacon>();
			regionsMap.put(region.getId(), beacons);
		}
		beacons.add(beacon);
	}

	public static List<BeaconRegion> regionsForBeacon(Beacon beacon) {
		List<BeaconRegion> regions = new ArrayList<BeaconRegion>();
		for (BeaconRegion region : BeaconRegion.list) {
			if (region.hasBeacon(beacon)) {
				regions.add(region);
			}
		}
		return regions;
	}

	public static List<Beacon> beaconsForRegion(BeaconRegion region) {
		Set<Beacon> beacons = regionsMap.get(region.getId());
		// Returns a fresh list, so callers may change it without touching the map. A region with
		// no entry gives an empty list, never null.
		return beacons == null ? new ArrayList<Beacon>() : new ArrayList<Beacon>(beacons);
	}

	public static void deletePairsWithRegion(BeaconRegion region) {
		regionsMap.remove(region.getId());
	}
}
