package com.ixlaren.naocampus;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.telmeno.INaoLocationListener;
import com.telmeno.INaoLocationService;

/**
 * Simple Java singleton to encapsulate the lifecycle of the Android Telmeno 
 * SDK. This provides the necessary bridging between the JavaScript layer
 * and the Java layer.
 */
public class NaoLocationProvider {
	
	// c.f. getLastErrorCode
	public final static int ERRORS_NONE = 0;
    public final static int ERRORS_UNSUPPORTED_HARDWARE = 1;
    public final static int ERRORS_UNSUPPORTED_OS = 2;
    public final static int ERRORS_BLUETOOTH_OFF = 3;
    public final static int ERRORS_WIFI_NOT_CONNECTED = 4;
    public final static int ERRORS_UNREGISTERED_NETWORK = 5;
    public final static int ERRORS_DATABASE_INITIALISATION = 6;
    public final static int ERRORS_CL_OFF = 7;
    public final static int ERRORS_WIFI_OFF = 8;
    public final static int ERRORS_UNKNOWN = 9;

    // c.f. onStatusChanged
    public final static int OUT_OF_SERVICE = 0;
    public final static int TEMPORARILY_UNAVAILABLE = 1;
    public final static int AVAILABLE = 2;
    
    /**
     * These Message.what codes pass only between binderListener and callbackHandler. They are
     * separate from the SDK status values above.
     */
    private static final int NEW_STATUS = 0;
    private static final int NEW_LOCATION = 1;
    private static final int SHOULD_CALIBRATE_HEADING = 2;
    private static final int SERVICE_STARTED = 3;
    private static final int SERVICE_FAILED = 4;
    
    /**
     * This is built when the class loads, so instance() never returns null.
     */
    private static NaoLocationProvider instance = new NaoLocationProvider();
    private String naoLocationServiceApiKey = ""; 
    private INaoLocationService naoService = null;
    private Location location = null;
    
    // interface to Java layer
    private INaoLocationProvider naoServiceListener = null;

    /**
     * Get the shared NaoLocationProvider instance for registering the location
     * listener that allows clients to receive updates from the Telmeno SDK.
     * @see INaoLocationProvider
     * @return the shared instance
     */
    public final static NaoLocationProvider instance()
    {
        return instance;
    }

    /**
     * Register a location provider for receiving location notifications from
     * the Telmeno SDK.
     * @see INaoLocationProvider
     * @param naoListener
     */
    public void registerServiceListener(INaoLocationProvider naoListener, String naoLocationServiceApiKey) {
        naoServiceListener = naoListener;
        this.naoLocationServiceApiKey = naoLocationServiceApiKey;
    }

    /**
     * Connect the Telmeno SDK to the internal NaoLocationService.
     * @param appContext
     */
    public void connect(Context appContext) {

        if (appContext == null) {
            Log.w(getClass().getName(), "registerToNaoLocationService : Context null!");
        } else {
            // A service that is already running is only logged. Binding goes ahead anyway.
            if (isNaoServiceRunning(appContext)) {
                Log.e(getClass().getName(), "Ouups : Nao Service is Running!");
            }
            Intent naoServiceIntent = new Intent(appContext, MyNaoLocationService.class);
            // BIND_AUTO_CREATE starts MyNaoLocationService if needed. Registration with the SDK
            // happens later, in onServiceConnected.
            if (!appContext.bindService(naoServiceIntent, svcConn, Context.BIND_AUTO_CREATE)) {
                Log.e(getClass().getName(), "Could not bind to the service!");
            }
        }
    }

    /**
     * Disconnect the Telmeno SDK from the internal NaoLocationService.
     * @param appContext
     */
    public void disconnect(Context appContext) {
        // svcConn is assigned at construction, so this branch is always taken. appContext must be
        // non-null because unbindService is always reached.
        if (svcConn != null) {
            if (naoService != null) {
                try {
                    naoService.unregisterClient(binderListener);
                } catch (RemoteException re) {
                    Log.e(getClass().getName(), "Error unregistering from service: " + re.toString());
                }
            }
            // The reference is cleared before unbinding, so later getters fall back to their
            // defaults even if unbindService throws.
            naoService = null;
            appContext.unbindService(svcConn);
        }
    }

    /**
     * Get the version of the installed Nao campus databases. Returns "unknown"
     * while connected to the service; if the access to the service fails,
     * NULL is returned.
     * @return
     */
    public String getDatabaseVersions() {
        try {
            // With no bound service, this is handled like a Binder failure and the caller gets
            // null.
            if (naoService == null) {
                throw new RemoteException();
            }
            // The service is not queried. Any bound state yields the fixed text "unknown".
            return "unknown";
        } catch (RemoteException re) {
            Log.e(getClass().getName(), "Cannot connect to service while getDatabaseVersions:" + re.toString());
            return null;
        }
    }

    /**
     * Get the version of the installed Nao campus location software. If the
     * access to the service fails, NULL is returned.
     * @return
     */
    public String getSoftwareVersion() {
        try {
            if (naoService == null) {
                throw new RemoteException();
            }
            return naoService.getSoftwareVersion();
        } catch (RemoteException re) {
            Log.e(getClass().getName(), "Cannot connect to service while getSoftwareVersion:" + re.toString());
            return null;
        }
    }

    /**
     * Check to see if this device is compatible with the Nao campus location
     * software. If the access to the service fails, false is returned by default.
     * @return
     */
    public boolean isDeviceCompatible() {
        try {
            // With no bound service, this reports the device as incompatible.
            if (naoService == null) {
                throw new RemoteException();
            }
            return naoService.isDeviceCompatible();
        } catch (RemoteException re) {
            Log.e(getClass().getName(), "Cannot connect to service while isDeviceCompatible:" + re.toString());
            return false;
        }
    }


    public Location getLocation() {
        return location;
    }


    /**
     * Check to see if the NaoLocationService is already running.
     * @param appContext
     * @return
     */
    private boolean isNaoServiceRunning(Context appContext) {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. The match is on the class name only.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MyNaoLocationService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Service connection setup
    // Actions reported by the Telmeno SDK via the Binder are marshalled
    // onto the GUI thread through callbackHandler.
    private ServiceConnection svcConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // asInterface returns null for a null binder. That case lands in the same catch as a
            // failed registration.
            naoService = INaoLocationService.Stub.asInterface(binder);
            try {
                if (naoService == null) {
                    throw new RemoteException();
                }
                // Events flow only after this call succeeds. It sends the key given to
                // registerServiceListener.
                naoService.registerClient(binderListener, naoLocationServiceApiKey);
            } catch (RemoteException re) {
                Log.e(getClass().getName(), "Error registering to service (or setting it up): " + re.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This runs after the service process has gone, so unregisterClient may throw. The
            // reference is cleared either way.
            try {
                if (naoService != null) {
                    naoService.unregisterClient(binderListener);
                }
            } catch (RemoteException re) {
                Log.e(getClass().getName(), "Error disconnecting from service: " + re.toString());
            }
            naoService = null;
        }
    };
    
    /**
     * Provide a stub implementation of the INaoLocationListener Binder. When this
     * is passed to the Telmeno service via a Binder, the Telmeno service can
     * notify the listener installed via registerServiceListener.
     */
    private final INaoLocationListener.Stub binderListener = new INaoLocationListener.Stub() {

        // This is empty, so the call is accepted and ignored.
        @Override
        public void onSatelliteInfo(int n, int e, int sin, int cos) throws RemoteException {
        }

        @Override
        public void onNmeaSentence(byte[] data) throws RemoteException {
        }

        // This runs on a Binder thread, so it only posts. arg1 carries the status and arg2 is
        // unused.
        @Override
        public void onStatusChanged(int status) throws RemoteException {
        	// pass the status change event to the GUI thread so that it can
        	// be delivered into the Javascript layer.
        	callbackHandler.sendMessage(Message.obtain(callbackHandler, NEW_STATUS, status, 0));
        }

        @Override
        public void onLocationChanged(Location loc) throws RemoteException {
        	// pass the location change event to the GUI thread so that it can
        	// be delivered into the Javascript layer.
        	callbackHandler.sendMessage(Message.obtain(callbackHandler, NEW_LOCATION, loc));
        }

        @Override
        public void onAccuracyChanged(int value) throws RemoteException {
        }

        @Override
        public void onFixStatusChanged(int value) throws RemoteException {
        }

        @Override
        public void onRawDataReceived(byte[] data) throws RemoteException {
        }

        @Override
        public void onLocationServiceStarted() throws RemoteException {
        	// pass the service start event to the GUI thread so that it can
        	// be delivered into the Javascript layer.
        	callbackHandler.sendMessage(Message.obtain(callbackHandler, SERVICE_STARTED, 0, 0));
        }

        @Override
        public void onLocationServiceRestarted() throws RemoteException {
        }

        @Override
        public void onLocationServiceStopped() throws RemoteException {
        }

        @Override
        public void onGpsOff() throws RemoteException {
            // This is only logged and never forwarded to naoServiceListener.
            Log.w(getClass().getName(), "onGpsOff : gps sensor is off !!!");
        }

        @Override
        public void onLocOsOff() throws RemoteException {
            Log.w(getClass().getName(), "onLocOsOff : Loc OS sensor is off !!!");
        }

        @Override
        public void onDisplayHeadingCalibration() throws RemoteException {
        	// pass the display heading calibrate event to the GUI thread so that it can
        	// be delivered into the Javascript layer.
        	callbackHandler.sendMessage(Message.obtain(callbackHandler, SHOULD_CALIBRATE_HEADING, 0, 0));
        }

        @Override
        public void onLocationServiceFailed(String errorMessage) throws RemoteException {
        	// pass the service failed event to the GUI thread so that it can
        	// be delivered into the Javascript layer.
        	callbackHandler.sendMessage(Message.obtain(callbackHandler, SERVICE_FAILED, errorMessage));
        }
    };

    /**
     * Handler for proxying Telmeno SDK callback notifications into
     * the GUI thread.
     */
    private Handler callbackHandler = new Handler() {
    	// The no-argument Handler uses the Looper of the thread that constructs the provider, and
    	// listener calls run there.
    	@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case NEW_STATUS:
                if (naoServiceListener != null) {
                	naoServiceListener.onStatusChanged(msg.arg1);
                }
                // The listener has already been told. This switch only logs, and unknown codes are
                // passed on unchanged.
                switch (msg.arg1){
	                case OUT_OF_SERVICE: // = 0
	                    Log.w(getClass().getName(), "OUT_OF_SERVICE !");
	                    break;
	                case TEMPORARILY_UNAVAILABLE: // = 1
	                    Log.w(getClass().getName(), "TEMPORARILY_UNAVAILABLE !");
	                    break;
	                case AVAILABLE: // = 2
	                	break;
	                default:
	                    Log.w(getClass().getName(), "unexpected Service status!");
	                    Log.w(getClass().getName(), "OUT_OF_SERVICE !");
	                    break;
                }

                break;

            case NEW_LOCATION:
                location = (Location) msg.obj;
                if (naoServiceListener != null) {
                	naoServiceListener.onLocationChanged((Location) msg.obj);
                }
                break;

            case SHOULD_CALIBRATE_HEADING:
                if (naoServiceListener != null) {
                	naoServiceListener.onDisplayHeadingCalibration();
                }
                break;
            case SERVICE_STARTED:
                if (naoServiceListener != null) {
                	// Every service start forces power requirement 3, the value
                	// setPowerRequirementHigh uses, but only when a listener is registered.
                	setPowerRequirement(3);
                	naoServiceListener.onLocationServiceStarted();
                }
                break;

            case SERVICE_FAILED:
            	if (naoServiceListener != null) {
                	naoServiceListener.onLocationServiceFailed((String) msg.obj);
                }
                break;
                
            default:
                // Unknown codes go to the base Handler, which does nothing with them.
                super.handleMessage(msg);
            }
        }
    };

    /**
     * When unbound, this only logs. The callers in this package pass 1 or 3.
     */
    public void setPowerRequirement(int powerRequirement) {
    	try {
    		if (naoService == null) {
    			throw new RemoteException();
    		}
    		naoService.setPowerRequirement(powerRequirement);
    	} catch (RemoteException re) {
    		Log.e(getClass().getName(), "Error set power requirement (" + powerRequirement + ") :" + re.toString());
    	}
    }
    
    /**
     * When unbound, this returns ERRORS_NONE, so callers cannot tell a missing service from no
     * error.
     */
    public int getLastErrorCode() {
    	try {
    		if (naoService == null) {
    			throw new RemoteException();
    		}
    		return naoService.getLastErrorCode();
    	} catch (RemoteException re) {
    		Log.e(getClass().getName(), "Cannot connect to service while getLastErrorCode:" + re.toString());
            return ERRORS_NONE;
    	}
    }
    
}
