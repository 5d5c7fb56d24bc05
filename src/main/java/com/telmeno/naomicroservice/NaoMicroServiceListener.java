/*
 * Service-level callbacks: NaoMicroService implements them, relays each event to its bound
 * clients, and also turns a fired alert into a notification.
 */
package com.telmeno.naomicroservice;

import com.telmeno.naomicroservice.models.Beacon;
import com.telmeno.naomicroservice.models.NaoAlert;
import com.telmeno.naomicroservice.models.NaoZone;

/**
 * What AlertWatcher tells the service.
 */
public interface NaoMicroServiceListener {
	public void didStartNaoMicroService();
	public void didFail(String error);
	public void didFireNaoAlert(NaoAlert alert);
	public void didProximityChange(NaoZone zone);
	public void onRangeBeacon(Beacon beacon);
}
