/*
 * Callbacks a host implements to receive status, position, sensor-off, heading-calibration and
 * service start or failure events forwarded from the Telmeno SDK.
 */
package com.ixlaren.naocampus;

import android.location.Location;

/**
 * Interface to the Android Telmeno SDK.
 */

public interface INaoLocationProvider {
	public void onStatusChanged(int status);
	public void onLocationChanged(Location location);
	public void onGpsOff();
	public void onLocOsOff();
	public void onDisplayHeadingCalibration();
	public void onLocationServiceFailed(String message);
	public void onLocationServiceStarted();
}
