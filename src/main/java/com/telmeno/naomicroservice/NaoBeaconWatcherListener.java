/*
 * Beacon-level callbacks that RegionWatcher implements and fans out into events for each region
 * the beacon belongs to; ranging and failures pass straight through.
 */
package com.telmeno.naomicroservice;

import com.telmeno.naomicroservice.enums.NRProximityEnum;
import com.telmeno.naomicroservice.models.Beacon;

/**
 * What BeaconWatcher tells RegionWatcher.
 */
public interface NaoBeaconWatcherListener {
	public void didEnterBeacon(Beacon beacon);
	public void didExitBeacon(Beacon beacon);
	public void didProximityChange(NRProximityEnum proximity, Beacon beacon);
	public void onRangeBeacon(Beacon beacon);
	public void didFail(String error);
}
