package com.telmeno.naomicroservice.models;

import java.util.ArrayList;

/**
 *
 * Interface to implement in order to receive measurement from ble broadcasters
 *
 */
public interface BleSensorListener {

    /**
     * A list is build with the measurement of all the ble broadcaster detected in a 
     * given period of time. For now it is set to 1 seconde
     * @param measList
     */
	public void onNewMeasurement(ArrayList<BleMeasurement> measList);
	/**
	 * Receives "Bluetooth is disabled" once each time a scan start finds Bluetooth off.
	 */
	public void didFail(String errorMessage);
}
