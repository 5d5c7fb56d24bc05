/*
 * Singleton that turns raw BLE measurement batches into beacon enter, range, proximity and exit
 * callbacks. Each batch measurement is matched by babid against beacons of active alerts. Matched
 * beacons are ranged and reported, and unknown babids are ignored. After each batch a delayed
 * check, run on the main thread, scans Beacon.list and reports beacons that exitIfNecessary says
 * are gone. It only receives data after registerToBleSensor has set it as the sensor's listener.
 */
package com.telmeno.naomicroservice.controllers;

import android.os.Handler;
import android.os.Looper;

import com.telmeno.naomicroservice.NaoBeaconWatcherListener;
import com.telmeno.naomicroservice.models.Beacon;
import com.telmeno.naomicroservice.models.BleMeasurement;
import com.telmeno.naomicroservice.models.BleSensor;
import com.telmeno.naomicroservice.models.BleSensorListener;
import com.telmeno.naomicroservice.models.GlobalAlgoParams;
import com.telmeno.naomicroservice.models.NaoAlert;

import java.util.ArrayList;
import java.util.List;

public class BeaconWatcher implements BleSensorListener
{
    /**
     * Created when the class loads; registration with the sensor is separate, through
     * registerToBleSensor.
     */
    private static final BeaconWatcher instance = new BeaconWatcher();

    public static BeaconWatcher instance() {
        return instance;
    }

    private NaoBeaconWatcherListener listener;

    public void registerToBleSensor() {
        BleSensor.getInstance().setBleSensorListener(this);
    }

    public void unregisterFromBleSensor() {
        BleSensor.getInstance().setBleSensorListener( null );
    }

    public void setBeaconWatcherListener(final NaoBeaconWatcherListener listener) {
        this.listener = listener;
    }

    private void onNewMeasurement( int babid, int rssi ) {
        // Only beacons belonging to active alerts are tracked; a babid with no such beacon is
        // dropped without a callback.
        Beacon beacon = NaoAlert.findBeaconOfActiveAlertsByBabid(babid);
        if ( beacon != null ) {
            // enterIfNecessary is called before range, and its result is reported after the range
            // callback so the client sees fresh values on entry.
            boolean isFirstTimeSeen = beacon.enterIfNecessary();
            beacon.range( rssi );
            if ( listener != null ) listener.onRangeBeacon( beacon );
            // Read after range, so it reflects the proximity computed from this measurement.
            boolean hasChangedProximity = beacon.hasChangedProximity();
            if ( listener != null ) {
                if ( isFirstTimeSeen ) listener.didEnterBeacon(beacon);
                if ( hasChangedProximity ) listener.didProximityChange( beacon.getProximity(), beacon);
            }
        }
    }

    @Override
    public void onNewMeasurement( ArrayList<BleMeasurement> bleMeasurementList )
    {
        for (BleMeasurement bleMeasurement : bleMeasurementList) {
            onNewMeasurement(bleMeasurement.getBabid(), bleMeasurement.getRssi());
        }
        // Each batch posts its own delayed exit check, so with steady traffic several checks may
        // be pending at once. With a parameter of 10, a check runs 15 seconds after this batch.
        this.checkExitBeaconsWithDelay( GlobalAlgoParams.instance().getInt( "MAX_TIME_NOT_SEEN_BEACON_BEFORE_EXIT_IN_S" ) + 5);
    }

    private void checkExitBeacons() {
        // Collects exits over the whole Beacon.list scan first, so listener callbacks run only
        // after every beacon has been checked.
        List<Beacon> exitedBeacons = new ArrayList<Beacon>();
        for ( Beacon beacon : Beacon.list ) {
            if ( beacon.exitIfNecessary() ) {
                exitedBeacons.add(beacon);
            }
        }
        if ( listener != null ) {
            for (Beacon exitedBeacon : exitedBeacons) {
                listener.didExitBeacon( exitedBeacon );
            }
        }
    }

    private void checkExitBeaconsWithDelay( final int timeInSeconds ) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                checkExitBeacons();
            }
        };

        final Handler timerHandler = new Handler( Looper.getMainLooper() );
        // Posts to the main looper, so exit checks run on the main thread; seconds become
        // milliseconds, for example 15 gives 15000 ms.
        timerHandler.postDelayed(runnable, timeInSeconds * 1000 );
    }

    @Override
    public void didFail(final String error) {
        if ( listener != null ) listener.didFail( error );
    }
}
