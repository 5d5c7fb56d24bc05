/*
 * Holds, in a lazily created single instance, the last four characters of the telephony device id
 * and the device model with spaces turned into hyphens, both computed once in the constructor.
 */
package com.telmeno;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public final class DeviceInfo {

    private String deviceId;
    
    private String model;

    static DeviceInfo instance; 
    
    private DeviceInfo(Context context)
    {
        if (context == null)
        {
            Logger.log(getClass().getName(), "DeviceInfo : Context null :(");
        }
        else
        {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId =  manager.getDeviceId();
            
            // Ids that are null or shorter than four characters are replaced first, so the
            // substring below always gets a valid start; for example, an id ending in "WXYZ" keeps
            // "WXYZ".
            if(deviceId == null || deviceId.length() < 4){
            	// fall back to a placeholder id
            	Logger.dumpState();
            	deviceId = "0000";
            }
            
            deviceId = deviceId.substring(deviceId.length()-4, deviceId.length());
            
            if(Build.MODEL.contains(" ")) {
            	model = Build.MODEL.replace(' ', '-');
            } else {
            	model =  Build.MODEL;
            }
            
            Logger.log(getClass().getName(), "Device model : \"" + model  + "\"");    
        }
    }
    
    /**
     * Only the first call's context is used; if that context is null, both fields stay null for
     * the life of the instance.
     */
    public static DeviceInfo getInstance (Context context) {
    	Logger.log("DeviceInfo", "DeviceInfo : initInstance");
    	if (instance == null)
    		instance = new DeviceInfo(context);
		return instance;
    }
    
    
    public final String getDeviceId2() {
        return deviceId;    	
    }
    
    public final String getModel() {
        return model;    	
    }
}
