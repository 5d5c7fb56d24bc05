package com.ixlaren.naomicro;

import android.util.Log;

import com.telmeno.naomicroservice.lib.NaoMicroService;
import com.telmeno.naomicroservice.models.NaoAlert;

/**
 * Local implementation subclass of the NaoMicroService class
 *
 */
public class RecoveryNaoMicroService extends NaoMicroService {
	
	private static final String LOG_TAG = "RecoveryNaoMicroService";

	/**
	 * connect only reads this instance's class name, so the placeholder serves until onCreate
	 * replaces it.
	 */
	private static RecoveryNaoMicroService instance = new RecoveryNaoMicroService();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;		
	}
	
	public static RecoveryNaoMicroService getInstance() {
		return instance;
	}
	
	/**
	 * Overridden to log only, so this service shows no notification itself.
	 */
	@Override
	public void showNotification(NaoAlert naoAlert) {
		//Interception of this method to activate any local notification or interact with existing code
		Log.d(LOG_TAG, "showNotification: "+naoAlert.getName());
		
	}
}
