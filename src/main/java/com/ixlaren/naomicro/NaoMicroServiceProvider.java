package com.ixlaren.naomicro;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.telmeno.naomicroservice.helpers.PrefHelper;
import com.telmeno.naomicroservice.lib.INaoMicroListener;
import com.telmeno.naomicroservice.lib.INaoMicroService;
import com.telmeno.naomicroservice.models.NaoAlert;
import com.telmeno.naomicroservice.models.NaoZone;

import java.util.List;

/**
 * 	
 * This class basically provides an additional abstraction layer which simplifies programming
 * for the external developer.
 * 
 *  It also takes care of managing the link between the client and the Nao Micro service remote process
 *  Also handles notifications from the service and transforms the messages received into callbacks 
 *  to be consumed by the INaoMicroServiceProvider interface
 *
 */
public class NaoMicroServiceProvider{
	
	//Nao Service Message ids to be used 
	/**
	 * Service Started
	 */
	private static final int SERVICE_STARTED = 0;
	/**
	 * Service Stopped
	 */
	private static final int SERVICE_STOPPED = 1;
	/**
	 * Service Failed for any reason
	 */
	private static final int SERVICE_FAILED = 2;
	/**
	 * Service has fired a nao alert
	 */
	private static final int ON_FIRE_ALERT = 3;
	/**
	 * Service detected a proximity change with a zone
	 */
	private static final int ON_PROXIMITY_CHANGE = 4;
	//Nao Service status identifiers 
	/**
	 * The user is outside the of the range of the beacons
	 */
	public static final int OUT_OF_SERVICE = 0;
	/**
	 * The user temporarily is out of range of beacons by may come back. 
	 * This is a state achieve after the OUT_OF_SERVICE status by a small delay until it is stable outside
	 * or if it goes back to AVAILABLE with no proximity event generated
	 */
	public static final int TEMPORARILY_UNAVAILABLE = 1;
	/**
	 * Service is now available and ready to be consumed
	 */
	public static final int AVAILABLE = 2;
	

    /**
     * Connection to the Nao Service
     */
	private INaoMicroService naoMicroService = null;
	/**
	 * 
	 * Listener to the Nao Service
	 */
	private INaoMicroServiceProvider naoServiceListener = null;
	
	//API Key to be set when registering to the service
	private String apiKey;

	/**
	 * Service connection that is used to connect to the Nao service Remote Process
	 */
	private ServiceConnection svcConn = new ServiceConnection() {
		// Runs on the main thread once binding completes. This can be long after connect returns,
		// so apiKey is read here, not at connect time.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			naoMicroService = INaoMicroService.Stub.asInterface(binder);

			try {
				// asInterface returns null for a null binder. Throwing here sends that case
				// through the same logging path as a failed remote call.
				if (naoMicroService == null) {
					throw new RemoteException();
				}
				// Until this succeeds, no events reach binderListener. A failure is only logged,
				// with no retry.
				naoMicroService.registerClient(binderListener, apiKey);
				

			}catch (RemoteException err) {
				Log.e(getClass().getName(), "Error registering to nao micro service (or setting it up): " + err.toString());
			}

		}

		// Called when the service process dies or is killed, so unregistering usually fails and is
		// only logged.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			try {
				if (naoMicroService != null) {
					naoMicroService.unregisterClient(binderListener);
				}
			}catch (RemoteException err) {
				Log.e(getClass().getName(), "Error disconnecting from nao micro service: " + err.toString());
			}
			// Once cleared, every hub operation takes its not-connected path until
			// onServiceConnected runs again.
			naoMicroService = null;
			
		}
	};
	
    /**
     * A listener for messages from the NaoMicro service.  These message are actuall events
     * triggeres on the service. The goal here is just to route these messages to the 
     * handler for consumption
     */
	private final INaoMicroListener.Stub binderListener = new INaoMicroListener.Stub() {
		
		// These callbacks run on binder threads in this process. Each one only posts a message, so
		// the listener is always called on the handler's thread.
		@Override
		public void onServiceStopped() throws RemoteException {
			callbackHandler.sendMessage(
					Message.obtain(callbackHandler, SERVICE_STOPPED, 0, 0));
			
		}
		
		@Override
		public void onServiceStarted() throws RemoteException {
			callbackHandler.sendMessage(
					Message.obtain(callbackHandler, SERVICE_STARTED, 0, 0));
			
		}
		
		@Override
		public void onServiceFailed(String error) throws RemoteException {
			callbackHandler.sendMessage(
					Message.obtain(callbackHandler, SERVICE_FAILED, error));			
		}
		
		// Beacon ranging is only logged and never forwarded to the listener.
		@Override
		public void onRangeBeacon(String label, int rssi) throws RemoteException {
			Log.d("DBG LABEL","beacon with label: "+label+" rssi: "+rssi);
			
		}
		
		@Override
		public void onProximityChangeWithZone(NaoZone zone) throws RemoteException {
			//Message is passed to the handler for consumption
			callbackHandler.sendMessage(
					Message.obtain(callbackHandler, ON_PROXIMITY_CHANGE, zone));	
			
		}
		
		@Override
		public void onFireNaoAlert(NaoAlert alert) throws RemoteException {
			//Message is passed to the handler for consumption
			callbackHandler.sendMessage(
					Message.obtain(callbackHandler, ON_FIRE_ALERT, alert));				
			
		}
	};

	/**
	 * Handler that is used to trap the messages from the service and convert them
	 * to events intended for the INaoMicroServiceProvider interface
	 */
	private Handler callbackHandler = new Handler() {
		// Created without a Looper argument, so it binds to the thread that builds this provider.
		// That thread must have a Looper. Events that arrive while no listener is set are dropped.
		@Override
		public void handleMessage(Message message) {
			
			switch (message.what) {
				case ON_FIRE_ALERT: {
					if (naoServiceListener != null) {
						naoServiceListener.onFireNaoAlert((NaoAlert) message.obj);
					}
					break;
				}
				case ON_PROXIMITY_CHANGE: {
					if (naoServiceListener != null) {
						naoServiceListener.onProximityChangeWithZone((NaoZone) message.obj);
					}
					break;					
				}
				case SERVICE_FAILED: {
					if (naoServiceListener != null) {
						naoServiceListener.onServiceFailed((String) message.obj);
					}
					break;					
				}
				case SERVICE_STARTED: {
					if (naoServiceListener != null) {
						naoServiceListener.onServiceStarted();
					}
					break;						
				}
				case SERVICE_STOPPED: {
					if (naoServiceListener != null) {
						naoServiceListener.onServiceStopped();
					}
					break;					
				}				
				// Any other what-code falls back to Handler's default handling.
				default: {
					super.handleMessage(message);
					break;
				}
			}			
		}
	};	
	
	/**
	 * Registers a client interface to listen for nao events    
	 * @param naoServiceListener
	 * @param apiKey
	 */
	public void registerServiceListener(INaoMicroServiceProvider naoServiceListener, String apiKey) {
		// Must be called before connect, because the key is read when the service connects.
		this.naoServiceListener = naoServiceListener;
		this.apiKey = apiKey;
	}

	/**
	 * Connects the client to the remote Nao Service
	 * @param context the android content
	 */
	public void connect(Context context) {
		
		
		//Include new warning regarding service is running
		
		if (this.isNaoServiceRunning(context)) {
			Log.e(getClass().getName(), "Ouups : Nao Micro Service is Running!");
		}
		
		Intent serviceIntent = new Intent(context, MyNaoMicroService.class);

		// With BIND_AUTO_CREATE the service is created if it is not running. A false return means
		// nothing was bound, so disconnect must not be called for this attempt.
		if (!context.bindService(serviceIntent, svcConn, Context.BIND_AUTO_CREATE)) {
		
			Log.e(getClass().getName(), "Could not bind to the nao micro service!");
		}else{
			
			/*Register the Recovery Service to be used when the service is not running*/
			PrefHelper.instance().setActivity(context.getApplicationContext());	
			// Stored only after a successful bind. getInstance is used just to get the class name,
			// so the placeholder instance is enough.
			PrefHelper.instance().put("[logger]recovery_service", RecoveryNaoMicroService.getInstance().getClass().getName());
			
		}
		
	}

	/**
	 * Disconnects the client from the remote service. It is normally invoked when client app is shut down
	 * @param context
	 */
	public void disconnect(Context context) {
		if (svcConn != null) {
			if (naoMicroService != null) {
				// Unregister before unbinding, while the binder is still usable, so the service
				// stops calling binderListener.
				try {
					naoMicroService.unregisterClient(binderListener);
					
				}catch (RemoteException err) {
					Log.e(getClass().getName(), "Error unregistering from service: " + err.toString());
				}
			}
			naoMicroService = null;

			// Android throws IllegalArgumentException if this connection is not currently bound.
			// Callers guard with their own started flag.
			context.unbindService(svcConn);
		}

	}
	
	////////////////////////////////////////////
	//MOBILE HUB OPERATIONS-SPECIFIC
	////////////////////////////////////////////
	/**
	 * 
	 * @return All the alerts that are active on the mobile hub
	 */
	List<NaoAlert> getAlerts() {
		// Shared pattern for the hub operations: a missing connection is thrown as
		// RemoteException, so one catch logs both cases.
		try {
			if (naoMicroService == null) {
				throw new RemoteException();
			}
			return naoMicroService.getAlerts();
			
			
		}catch (RemoteException err) {
			Log.e(getClass().getName(), "Cannot connect to nao micro service while getAlerts:" + err.toString());
		}
		// Null means not connected or the call failed, never an empty result. Callers must check
		// for it.
		return null;
	}

	/**
	 * 
	 * @param alerts the alerts to be watched
	 */
	void watchForAlerts(List<NaoAlert> alerts) {
		try {
			if (naoMicroService == null) {
				throw new RemoteException();
			}
			naoMicroService.watchForAlerts(alerts);			
		}catch (RemoteException err) {
			Log.e(getClass().getName(), "Cannot connect to nao micro service while watchForAlerts:" + err.toString());
		}
	}

	/**
	 * Watches for all the alerts available on the Mobile Hub
	 */
	void watchforAllAlerts() {
		try {
			if (naoMicroService == null) {
				throw new RemoteException();
			}
			naoMicroService.watchforAllAlerts();
			
		}catch (RemoteException err) {
			Log.e(getClass().getName(), "Cannot connect to nao micro service while watchforAllAlerts:" + err.toString());
		}
	}

	/**
	 * 
	 * @return The alerts that are being watched currently
	 */
	List<NaoAlert> getWatchingAlerts() {
		try {
			if (naoMicroService == null) {
				throw new RemoteException();
			}
			return naoMicroService.getWatchingAlerts();
		}catch (RemoteException err) {
			Log.e(getClass().getName(), "Cannot connect to nao micro service while getWatchingAlerts:" + err.toString());
		}
		return null;
	}

	/**
	 * 
	 * @param alerts to stop watching
	 */
	void stopWatchingForAlerts(List<NaoAlert> alerts) {
		try {
			if (naoMicroService == null) {
				throw new RemoteException();
			}
			naoMicroService.stopWatchingForAlerts(alerts);			
		}catch (RemoteException err) {
			Log.e(getClass().getName(), "Cannot connect to nao micro service while stopWatchingForAlerts:" + err.toString());
		}
	}

	/**
	 * Immediately stops all the alerts that are being watched. Useful in for on the fly configuration of alerts 
	 */
	void stopWatchingForAllAlerts() {
		try {
			if (naoMicroService == null) {
				throw new RemoteException();
			}
			naoMicroService.stopWatchingForAllAlerts();
		}catch (RemoteException err) {
			Log.e(getClass().getName(), "Cannot connect to nao micro service while stopWatchingForAllAlerts:" + err.toString());
		}
	}

	/**
	 * Enumerates the Nao Zones currently provisioned on the Mobile Hub ordered by the field provided
	 * @param field to be used to order the set of Nao Zones
	 * @return the enumerated and ordered set of Nao Zones
	 */
	List<NaoZone> getNaoZonesOrderedBy(String field) {
		try {
			if (naoMicroService == null) {
				throw new RemoteException();
			}
			return naoMicroService.getNaoZonesOrderedBy(field);
			
		}catch (RemoteException err) {
			Log.e(getClass().getName(), "Cannot connect to nao micro service while getNaoZonesOrderedBy:" + err.toString());
		}
		// Same null contract as getAlerts.
		return null;
	}
	
	
	/**
	 * Matches by class name across all running services, since Integer.MAX_VALUE lifts the count
	 * limit.
	 */
	private boolean isNaoServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (MyNaoMicroService.class.getName().equals(service.service.getClassName())) {
	            return true;	            
	        }
	    }
	            
	    return false;
	}
}
