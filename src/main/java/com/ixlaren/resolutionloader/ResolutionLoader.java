/*
 * Picks which bundled HTML start page to load, based on the screen's size class and density.
 * getStartingPage tests for large and xlarge screens first, then density, and logs the display
 * metrics and the chosen URL before returning it. The two private helpers read only the size bits
 * of the configuration's screenLayout.
 */
package com.ixlaren.resolutionloader;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class ResolutionLoader extends CordovaPlugin {
	
	private static final String LOG_TAG = "ResolutionLoader";
	
    @SuppressLint("NewApi")
	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }
    
    @SuppressLint("NewApi")
	public String getStartingPage(Resources ressources) {
    	
    	String startingPage = "file:///android_asset/www/index_android.html";
    	
    	// Below API 14 none of the checks run, and the default index_android.html page is
    	// returned.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		
    		// Large and xlarge screens both get the tablet page, so density decides only for
    		// smaller size classes.
    		if ( this.isTabletSmallDevice(ressources) ) {
    			startingPage = "file:///android_asset/www/index_android-tablet.html";
    		}
    		else if ( this.isTabletDevice(ressources) ) {
    			startingPage = "file:///android_asset/www/index_android-tablet.html";
    		} 
    		else if ( ressources.getDisplayMetrics().density == 1.5 ) {
    			startingPage = "file:///android_asset/www/index_android-x1.5.html";
    		}
    		else if ( ressources.getDisplayMetrics().density >= 2 ) {
    			startingPage = "file:///android_asset/www/index_android-x2.html";
    		} 
    		else {
    			startingPage = "file:///android_asset/www/index_android4.html";
    		}
    	}
    	
    	Log.d(LOG_TAG, "Metrics: " + ressources.getDisplayMetrics().toString());
    	Log.d(LOG_TAG, "Loading: " + startingPage);
    	
    	return startingPage;
    }
    
    private boolean isTabletSmallDevice(Resources ressources) {
        // Masking keeps only the size class bits, so other layout flags in screenLayout cannot
        // change the comparison.
        return (ressources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
    				== Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    private boolean isTabletDevice(Resources ressources) {
        return (ressources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
    				== Configuration.SCREENLAYOUT_SIZE_XLARGE;
    	
    }
}
