/*
 * Starts the Cordova web view, asks ResolutionLoader for the start page that matches this device's
 * screen, fixes the web view's text scaling and then loads that page.
 */
package com.ixlaren.siae;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.ixlaren.resolutionloader.ResolutionLoader;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init();       
        
        ResolutionLoader resolutionLoader = new ResolutionLoader();
        String startingPage = resolutionLoader.getStartingPage(super.getResources());
        
        // A minimum font size of 1 and a 100 percent text zoom keep the WebView from rescaling the
        // page's own font sizes. setTextZoom needs API 14, so older systems fall back to the
        // NORMAL text size setting.
        super.appView.getSettings().setMinimumFontSize(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	super.appView.getSettings().setTextZoom(100);
        }
        else {
        	super.appView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        }        

        super.loadUrl(startingPage);
    }    
}
