/*
 * Singleton that receives each beacon event and asks every region containing the beacon whether
 * the event changes that region's state; only regions that answer yes are reported. Building the
 * instance registers it as BeaconWatcher's listener, so that happens when the class is first used.
 * Ranging and failures are forwarded as they arrive. With no region listener set, every event is
 * dropped.
 */
package com.telmeno.naomicroservice.controllers;

import com.telmeno.naomicroservice.NaoBeaconWatcherListener;
import com.telmeno.naomicroservice.NaoRegionWatcherListener;
import com.telmeno.naomicroservice.enums.NRProximityEnum;
import com.telmeno.naomicroservice.models.Beacon;
import com.telmeno.naomicroservice.models.BeaconRegion;

/**
 * Singleton turning BeaconWatcher's beacon events into the events of the beacon's regions.
 */
public class RegionWatcher implements NaoBeaconWatcherListener
{
    private static final RegionWatcher instance = new RegionWatcher();

    private NaoRegionWatcherListener listener;

    private RegionWatcher() {
        BeaconWatcher.instance().setBeaconWatcherListener( this );
    }

    public static RegionWatcher instance() {
        return instance;
    }

    public void setRegionListener(final NaoRegionWatcherListener listener) {
        this.listener = listener;
    }

    @Override
    public void didEnterBeacon(final Beacon beacon) {
        for (BeaconRegion region : beacon.regions()) {
            // The region check runs before the listener test, so the region's state is updated
            // even when no listener is set.
            if ( region.didEnterWhenABeaconEnters(beacon) && listener != null ) listener.didEnterRegion(region);
        }
    }

    @Override
    public void didProximityChange(final NRProximityEnum proximity, final Beacon beacon) {
        for (BeaconRegion region : beacon.regions()) {
            // The reported proximity is the region's own value, read after the update; the
            // beacon's proximity argument is not used.
            if ( region.didChangeProximityWhenABeaconChanges(beacon) && listener != null ) listener.didProximityChange(region.getProximity(), region);
        }
    }

    @Override
    public void didExitBeacon(final Beacon beacon) {
        for (BeaconRegion region : beacon.regions()) {
            if ( region.didExitWhenaBeaconExits(beacon) && listener != null ) listener.didExitRegion(region);
        }
    }

    @Override
    public void onRangeBeacon(final Beacon beacon) {
        if ( listener != null ) listener.onRangeBeacon(beacon);
    }

    @Override
    public void didFail(final String error) {
        if ( listener != null ) listener.didFail(error);
    }
}
