/*
 * Receives heading-calibration prompts, new Location positions and status updates with
 * accelerometer, gyroscope, active-sensor, satellite and location counts.
 */
package com.telmeno;

import android.location.Location;

public interface NativeBridgeListener {

    void onDisplayHeadingCalibration();
    
    void onNewNativeBridgePosition(final Location location);
    
    void onNewNativeBridgeStatus(int accelerometerCount, int gyroscopeCount, int activeSensorCount, int satelliteCount, int locationCount);
}
