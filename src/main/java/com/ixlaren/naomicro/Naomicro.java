package com.ixlaren.naomicro;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.telmeno.naomicroservice.models.NaoAlert;
import com.telmeno.naomicroservice.models.NaoZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges NAO service events to the web view as WebApp.PubSub topics. Only the start and stop
 * actions are handled.
 */
public class Naomicro extends CordovaPlugin implements INaoMicroServiceProvider {
	private static final String LOG_TAG = "NaoMicro";
	private static final String CLOUD_API_KEY = "YOUR_NAO_API_KEY";
    /**
     * Static, so all plugin instances share one provider and therefore one connection.
     */
    private static NaoMicroServiceProvider naoServiceProvider = new NaoMicroServiceProvider();
    private boolean isNaoStarted = false;
	/**
	 *  Constructor.
	 */
	public Naomicro() {
	}	

	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);        
    }
	
	/**
	 * Executes the request and returns PluginResult.
	 *  
	 * @param action		The action to execute.
	 * @param args			JSONArray of arguments for the plugin.
	 * @param callbackContext	The callback id used to know the result
	 * @return			True if the action was valid, or false if not.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		if (action.equals("start")) {
        	onStart(args);
        } else if (action.equals("stop")) {
        	onStop();
        } else {
			return false;
		}		
		// Success is reported before the service connects. The real outcome arrives later as a
		// naoMicro.onService publish.
		callbackContext.success();		
		return true;
	}

	private void onStart(JSONArray args) {
		Log.d(LOG_TAG, "start !");
		if (naoServiceProvider == null) {
     		Log.e(LOG_TAG, "ERROR setting up the service!");
     	} else {
     		try {
     			// Calling start twice disconnects first, so a second bindService is never stacked
     			// on the first.
     			if (isNaoStarted) {
     				onStop(); // stop it then start it again
     			}     			
     			// Set before connect, so a later stop will still unbind.
     			isNaoStarted = true;
     			Log.d(LOG_TAG, "register to the nao micro service");
     			naoServiceProvider.registerServiceListener(this, CLOUD_API_KEY);
     			Log.d(LOG_TAG, "connect");
     			naoServiceProvider.connect(webView.getContext());   
     		} catch(Exception ex){
     			Log.e(LOG_TAG, "ERROR registering to service : " + ex.toString() + "!");
     		}
     	}
	}
	
	private void onStop() {
		Log.d(LOG_TAG, "stopLocation!");
		if (naoServiceProvider == null) {
			Log.e(LOG_TAG, "ERROR setting up the service!");
		} else {
			try {
				if (isNaoStarted) {
					// Runs before disconnect because it needs the live binding. Once disconnected
					// it would only log.
					naoServiceProvider.stopWatchingForAllAlerts();
	        		naoServiceProvider.disconnect(webView.getContext());
	        		isNaoStarted = false;
	        	}
			} catch(Exception ex){
     			Log.e(LOG_TAG, "ERROR disconnecting from service : " + ex.toString() + "!");
     		}
     	}		
	}
	
	
	/**
	 * The host activity is destroyed: unbinds and releases this plugin from the shared provider.
	 * The alerts stay watched, so the recovery service takes over once the service goes away.
	 */
	@Override
	public void onDestroy() {
		if (isNaoStarted) {
			naoServiceProvider.disconnect(webView.getContext());
			naoServiceProvider.registerServiceListener(null, CLOUD_API_KEY);
			isNaoStarted = false;
		}
	}

	/**
	 * Private method to send the javascript to the webview.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void sendJavascript(final String javascript) {
		// Posted so the web view is only touched on its UI thread, whichever thread raised the
		// event.
		webView.post(new Runnable() {
			@Override
			public void run() {
				// evaluateJavascript exists from API 19 (KITKAT). Older versions run the script
				// through a javascript: URL.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					webView.evaluateJavascript(javascript, null);
				} else {
					webView.loadUrl("javascript:" + javascript);
				}
			}
		});
	}

	@Override
	public void onServiceStarted() {
		Log.d(LOG_TAG, "onServiceStarted => watchforAllAlerts");
		// Alerts only fire once they are watched, so all of them are watched as soon as the
		// service reports it has started.
		naoServiceProvider.watchforAllAlerts();
		sendJavascript("WebApp.PubSub.publish('naoMicro.onService', 'STARTED')");
	}

	@Override
	public void onServiceStopped() {
		Log.d(LOG_TAG, "onServiceStopped");
		sendJavascript("WebApp.PubSub.publish('naoMicro.onService', 'STOPPED')");
	}

	@Override
	public void onServiceFailed(String message) {
		Log.e(LOG_TAG, "onServiceFailed");
		sendJavascript("WebApp.PubSub.publish('naoMicro.onService', 'FAILED')");
	}

	@Override
	public void onFireNaoAlert(NaoAlert naoAlert) {	
		Log.d(LOG_TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		Log.d(LOG_TAG, "onFireNaoAlert: alert.name" + naoAlert.getName());
		// Values are emitted as escaped JS string literals
		sendJavascript("WebApp.PubSub.publish('naoMicro.sendNotification', {name: " + JSONObject.quote(String.valueOf(naoAlert.getName())) + ", content: " + JSONObject.quote(naoAlert.getContent()) + ", id: " + JSONObject.quote(String.valueOf(naoAlert.getId())) + "})");
	}

	@Override
	public void onProximityChangeWithZone(NaoZone naoZone) {		
		Log.d(LOG_TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		Log.d(LOG_TAG, "onProximityChangeWithZone" + naoZone.getName());
		sendJavascript("WebApp.PubSub.publish('naoMicro.onProximityChangeWithZone', {name: " + JSONObject.quote(String.valueOf(naoZone.getName())) + "})");
	}
}
