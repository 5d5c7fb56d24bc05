/*
 * Builds absolute storage paths for analytics data. Every path starts from the external storage
 * root plus the hidden NAOMICRO_ROOT_DIR. The pieces are public static fields, so changing one
 * changes every path built after it.
 */
package com.telmeno.naomicroservice.analyticsuploader.helpers;

import android.os.Environment;

public class LocalPathHelper
{
    /**
     * Evaluated once, when the class is first loaded.
     */
    public static String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String NAOMICRO_ROOT_DIR = "/.nao/";
    public static String DETECTIONS_DIR = "naoanalytics/";
    public static String DETECTIONS_UPLOADING_DIR = "detections/processing/";

    public static String ALERTS_JSON_FILENAME = "alerts.json";
    public static String ROOT_S3_KEY_DIR = "raw/";
    
    public static String logFilePath() {
		return SDCARD_PATH + NAOMICRO_ROOT_DIR +  "log.txt";
    }

    public static String applicationDir(String appKey) {
        // Uses only the first seven characters of appKey, so appKey must have at least seven
        // characters or substring throws StringIndexOutOfBoundsException.
        return SDCARD_PATH + NAOMICRO_ROOT_DIR +  appKey.substring( 0, 7 ) + "/";
    }

    public static String alertsJsonPath(String appKey) {
        return applicationDir(appKey) + ALERTS_JSON_FILENAME ;
    }

    public static String detectionsDir() {
		return SDCARD_PATH + NAOMICRO_ROOT_DIR + DETECTIONS_DIR;
    }

    public static String rootDir() {
    	// Detections directory plus "raw/", matching the first segment of every AnalyticsFile S3
    	// key.
    	return detectionsDir() + ROOT_S3_KEY_DIR;
    }
    
}
