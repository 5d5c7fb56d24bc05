/*
 * Region-level callbacks raised by RegionWatcher when a beacon event changes a region's state;
 * ranging and failure reports are forwarded from the beacon watcher unchanged.
 */
package com.telmeno.naomicroservice;

import com.telmeno.naomicroservice.enums.NRProximityEnum;
import com.telmeno.naomicroservice.models.Beacon;
import com.telmeno.naomicroservice.models.Region;

/**
 * What RegionWatcher tells AlertWatcher.
 */
public interface NaoRegionWatcherListener {
	public void didEnterRegion(Region region);
	public void didExitRegion(Region region);
	public void didProximityChange(NRProximityEnum proximity, Region region);
	public void onRangeBeacon(Beacon beacon);
	public void didFail(String error);
}
