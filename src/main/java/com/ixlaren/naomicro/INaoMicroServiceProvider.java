package com.ixlaren.naomicro;

import com.telmeno.naomicroservice.models.NaoAlert;
import com.telmeno.naomicroservice.models.NaoZone;

/**
 *  This interface helps the System to setup the service and manage back the notifications received from it by the application
 */
public interface INaoMicroServiceProvider {
	/**
	 * Nao Service Started
	 */
	public void onServiceStarted();
	/**
	 * Nao Service Stopped
	 */
	public void onServiceStopped();
	/**
	 * 
	 * The Nao service has failed
	 * @param message that was raised
	 */
	public void onServiceFailed(String message);
	/**
	 * The Nao service has fired a NaoAlert
	 * @param naoAlert that was fired
	 */
	public void onFireNaoAlert(NaoAlert naoAlert);
	/**
	 * 
	 * The Nao service has detected that user changed Zone
	 * @param naoZone which has changed
	 */
	public void onProximityChangeWithZone(NaoZone naoZone);
}
