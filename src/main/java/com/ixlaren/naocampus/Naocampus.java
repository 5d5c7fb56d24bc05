/*
 * Bridges the Telmeno location SDK to JavaScript in a Cordova WebView. execute maps action strings
 * to calls on a static NaoLocationProvider, and that provider's events come back through the
 * INaoLocationProvider callbacks implemented here. Every result reaches JavaScript as a
 * WebApp.PubSub.publish call built by sendJavascript, not through the CallbackContext. initialize
 * must run first, since it registers this plugin and the API key that the provider uses once its
 * service connects. After that, startLocation binds the service and stopLocation unbinds it, with
 * isNaoStarted tracking which of the two ran last.
 */
package com.ixlaren.naocampus;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.ionic.keyboard.IonicKeyboard;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The NaocampusPlugin is a simple Java class that provides a wrapper around the 
 * android Telmeno SDK and forwards its location notifications to the
 * JavaScript layer of the WebView.
 */
public class Naocampus extends CordovaPlugin implements INaoLocationProvider {
	private static final String LOG_TAG = "NaoCampus";
	public static final String NAO_LOCATION_SERVICE_API_KEY = "YOUR_NAO_API_KEY";
	/**
	 * Static, so every Naocampus object shares one provider; it holds a single listener, so the
	 * plugin that ran initialize last receives the events.
	 */
	private static NaoLocationProvider naoLocationProvider = new NaoLocationProvider();

	/**
	 * Whether WiFi was on when last checked; onStopLocation turns WiFi off only when this is false
	 * and checkWifi is set.
	 */
	private boolean isWifiStarted = false;
	private boolean isNaoStarted = false;
	/**
	 * Gates all WiFi handling; while false, WiFi is neither checked on start nor turned off on
	 * stop.
	 */
	private boolean checkWifi = false;
	/**
	 * Last status from onStatusChanged; -1 matches none of the provider's status constants, so
	 * positions are withheld until the first AVAILABLE status arrives.
	 */
	private int _status = -1;

	/**
	 * imm and ionicKeyboard are read only by sendJavascript's keyboard check on pre-KitKat
	 * devices.
	 */
	public InputMethodManager imm;
  public IonicKeyboard ionicKeyboard;

	/**
	 * Constructor.
	 */
	public Naocampus() {}

	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 *
	 * @param cordova The context of the main Activity.
	 * @param webView The CordovaWebView Cordova is running in.
	 */
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    Log.d(LOG_TAG, "initialize !");

    imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

    ionicKeyboard = new IonicKeyboard();
    ionicKeyboard.initialize(cordova, webView);

 		try {
			if (checkWifi) {
				isWifiStarted = isWifiOn();
			}
		} catch (Exception err) {
			Log.e(LOG_TAG, "ERROR: could not get Wifi status ["+err.toString()+"] \n");
			// Treating WiFi as on keeps onStopLocation from turning it off when its earlier state
			// is unknown.
			isWifiStarted = true; // we will not touch the wifi !
		}
		// Must precede startLocation, because the provider passes this key to the service when the
		// service connects.
		naoLocationProvider.registerServiceListener(this, NAO_LOCATION_SERVICE_API_KEY);
	}


	/**
	 * Executes some action.
	 *
	 * @param action		The action to execute.
	 * @param args			The exec() arguments.
	 * @param callbackContext	The callback context used when calling back into JavaScript.
	 * @return 				Whether the action was valid.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		// Unknown actions fail through callbackContext.error and return false; every other branch
		// falls through to success.
		if (action.equals("startLocation")) {
			onStartLocation(args);
		} else if (action.equals("stopLocation")) {
			onStopLocation();
		} else if (action.equals("supportsIndoorGeoloc")) {
			this.sendJavascript("WebApp.PubSub.publish('naoCampus.setSupport', true)", false);
		} else if (action.equals("getSoftwareVersion")) {
			String swVersion = naoLocationProvider.getSoftwareVersion();
			// getSoftwareVersion returns null when the service is not bound, and string
			// concatenation turns that into the text 'null' here.
			this.sendJavascript("WebApp.PubSub.publish('naoCampus.setSoftwareVersion', '" +swVersion+ "')", false);
		} else if (action.equals("getDatabaseVersion")) {
      String dbVersion = "unknown";
			this.sendJavascript("WebApp.PubSub.publish('naoCampus.setDatabaseVersion', '" +dbVersion+ "')", false);
		} else if (action.equals("setPowerRequirementLow")) {
			// Power levels 1 and 3 are passed to the service unchanged; the provider also requests
			// 3 itself when the service reports it has started.
			naoLocationProvider.setPowerRequirement(1);
		} else if (action.equals("setPowerRequirementHigh")) {
			naoLocationProvider.setPowerRequirement(3);
		} else if (action.equals("getLastError")) {
			// An unbound service yields ERRORS_NONE, so JavaScript then receives {error: 0}.
			int errorCode = naoLocationProvider.getLastErrorCode();
			this.sendJavascript("WebApp.PubSub.publish('naoCampus.setError', {error: " +errorCode+"})", false);
		} else {
      callbackContext.error("Invalid action");
      return false;
    }

		// Success only means the action was accepted; any result has already been queued as a
		// PubSub publish.
		callbackContext.success();
		return true;
	}


	private void onStartLocation(JSONArray args) {
		Log.d(LOG_TAG, "startLocation !");
		Boolean isForced = false;

    if (naoLocationProvider == null) {
      Log.e(LOG_TAG, "ERROR setting up the service!");
    }
    else {
      try {
        if (checkWifi) {
					isWifiStarted = isWifiOn();
				}
      } catch (Exception err) {
        Log.e(LOG_TAG, "ERROR: could not get Wifi status [" + err.toString() + "]");
        isWifiStarted = true; // we will not touch the wifi !
      }

      // With WiFi off and checking enabled, JavaScript is asked to get the user's consent and the
      // service is not connected.
      if ( (!isForced) && checkWifi && (isWifiStarted == false) ) {
				Log.e(LOG_TAG, "Wifi is OFF, so we need to ask the user to confirm the activation.");
        this.sendJavascript("WebApp.PubSub.publish('naoCampus.onWifiOff')", false);
      }
      else {
        try {
					// force a disconnection if needed
          if (isNaoStarted) {
            // Disconnecting first keeps a second startLocation from binding the service again over
            // a live connection.
            this.onStopLocation();
          }

          // connect to the service
          isNaoStarted = true;
          Log.d(LOG_TAG, "=> connect!");
          // This only binds; the started signal reaches JavaScript later through
          // onLocationServiceStarted.
          naoLocationProvider.connect(webView.getContext());
        } catch (Exception err) {
          Log.e(LOG_TAG, "ERROR registering to service : " + err.toString() + "!");
        }
      }
    } // send javascript start signal in the callback!
		
	} // end JS2Java location start

    private void onStopLocation() {
		Log.d(LOG_TAG, "stopLocation!");
		
        if (naoLocationProvider == null) {
        	Log.e(LOG_TAG, "ERROR setting up the service!");
        }
        else{
        	try {
		        // disconnect runs only after a start, since unbinding a connection that was never
		        // bound would throw.
		        if (isNaoStarted) {
		        	naoLocationProvider.disconnect(webView.getContext());
		        	isNaoStarted=false;
		        }
        	}
        	catch(Exception err) {
        		Log.e(LOG_TAG, "ERROR disconnecting from service : " + err.toString() + "!");
        	}
        	// force the wifi off if it was off before
	        if (checkWifi && (isWifiStarted==false) ) {
	        	// WiFi is turned off only if checking is enabled and WiFi was found off before the
	        	// service started.
	        	Log.d(LOG_TAG, "Force stopping Wifi because it was ON before we started Telmeno.");
	        	stopWifi();
	        }
        }
        // send java script stop signal in the callback!
    }

    /**
     * @return is Wifi currently enabled ?
     */
    public boolean isWifiOn() {
      WifiManager wifi = (WifiManager) webView.getContext().getSystemService(Context.WIFI_SERVICE);
      return (wifi.isWifiEnabled());
    }
    /**
     * @return is WiFi deactivation successful ?
     */
    public boolean stopWifi() {
        WifiManager wifi = (WifiManager) webView.getContext().getSystemService(Context.WIFI_SERVICE);
        // Returns whether WifiManager accepted the request to turn WiFi off.
        return wifi.setWifiEnabled(false);
    }
    
    /**
     * Execute some JavaScript in the WebView content.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void sendJavascript(final String javascript, final boolean checkKeyboard) {
        // WebView methods must run on its UI thread, so the script is posted rather than run in
        // place.
        webView.post(new Runnable() {
            public void run() {
                // evaluateJavascript exists from KitKat onward; older devices fall back to loading
                // a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(javascript, null);
                }
                else {
                  // Position updates, the only caller passing true, are dropped rather than queued
                  // while the keyboard is open and accepting text.
                  if(checkKeyboard && ionicKeyboard.isOpened && imm.isAcceptingText()) {
                    Log.i(LOG_TAG, "Do not want to send JS to webview because the keyboard is opened");
                  } else {
                    webView.loadUrl("javascript:" + javascript);
                  }
                }
            }
        });
    }

    public void onGpsOff(){
    	// Codes 10 to 12 lie past the provider's ERRORS_ constants, which stop at 9, so JavaScript
    	// can tell these events apart from getLastErrorCode values.
    	this.sendJavascript("WebApp.PubSub.publish('naoCampus.setError', {error: 10, err: 'GPS is Off'})", false);
    }
    
    public void onLocOsOff(){
    	this.sendJavascript("WebApp.PubSub.publish('naoCampus.setError', {error: 11, err: 'Network localisation is Off'})", false);
    }
    
	public void onLocationServiceFailed(String message){
		Log.e(LOG_TAG, "onLocationServiceFailed!");
    	// JSONObject.quote escapes the message into a string literal, so quotes or newlines in it
    	// cannot break the script.
    	this.sendJavascript("WebApp.PubSub.publish('naoCampus.setError', {error: 12, err: " + JSONObject.quote(message) + "})", false);
	}

	public void onLocationServiceStarted(){
		Log.d(LOG_TAG, "onLocationServiceStarted!");
		this.sendJavascript("WebApp.PubSub.publish('naoCampus.setStarted', true)", false);
	}
	public void onLocationChanged(Location location) {
    // Fixes are published only while the last reported status is AVAILABLE; any others are
    // dropped, not buffered.
    if (_status == NaoLocationProvider.AVAILABLE) {
  		// Builds a JavaScript object literal in which vAccuracy is always 0 and course becomes
  		// null when the fix has no bearing, e.g. {..., speed:1.2, course:null}.
  		this.sendJavascript("WebApp.PubSub.publish('naoCampus.updatePosition', {" + 
  				"latitude:" + location.getLatitude() + "," +
  				"longitude:" + location.getLongitude() + "," +
  				"altitude:" + location.getAltitude() + "," +
  				"hAccuracy:" + location.getAccuracy() + "," +
  				"vAccuracy: 0" + "," +
  				"speed:" + location.getSpeed() + "," + 
  				"course:" + (location.hasBearing() ? location.getBearing() : "null") +
  				"})", true);
    }
	}

    public void onStatusChanged(int status)
    {
      // short text
      String statusName = "";
       
      // An unlisted status leaves statusName empty, so '' is published and the status is still
      // handled as not AVAILABLE.
      switch (status) {
	      case NaoLocationProvider.OUT_OF_SERVICE:
	          statusName = "OUT_OF_SERVICE";
	          break;
	      case NaoLocationProvider.TEMPORARILY_UNAVAILABLE:
	          statusName = "TEMPORARILY_UNAVAILABLE";
	          break;
	      case NaoLocationProvider.AVAILABLE:
	          statusName = "AVAILABLE";
	          break;
	      default:
	          break;
      }
      // Stored before publishing so that onLocationChanged filters on the new status.
      _status = status;
	     // update naocampus geolocation option 'status'
			 this.sendJavascript("WebApp.PubSub.publish('naoCampus.updateStatus', '" + statusName + "')", false);
	     // Any status other than AVAILABLE also publishes the service's last error code; e.g.
	     // status 1 publishes updateStatus 'TEMPORARILY_UNAVAILABLE' and then setError.
	     if (statusName != "AVAILABLE") {
				 int errorCode = naoLocationProvider.getLastErrorCode();
				 this.sendJavascript("WebApp.PubSub.publish('naoCampus.setError', {error: " +errorCode+"})", false);
	     }
	     if (statusName == "OUT_OF_SERVICE") {
	        // isDeviceCompatible returns false when the service is unbound, so JavaScript then
	        // learns that the device is unsupported.
	        boolean isCompatible = naoLocationProvider.isDeviceCompatible();
	        this.sendJavascript("WebApp.PubSub.publish('naoCampus.setSupport', " + (isCompatible ? "true" : "false") + ")", false);
	    }
     }
    public void onDisplayHeadingCalibration(){
    	this.sendJavascript("WebApp.PubSub.publish('naoCampus.displayCalibration')", false);
    }
}
