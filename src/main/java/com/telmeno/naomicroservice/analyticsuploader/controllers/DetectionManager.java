/*
 * Appends one line per region entrance or exit to the detections AnalyticsFile for an app key, a
 * site and this installation's id, and creates that file when the lookup finds none. The singleton
 * keeps no state of its own; the installation id lives in PrefHelper. PrefHelper must already have
 * its preferences set, because on the first call put writes the new id and dereferences them.
 */
package com.telmeno.naomicroservice.analyticsuploader.controllers;

import com.telmeno.naomicroservice.analyticsuploader.models.AnalyticsFile;
import com.telmeno.naomicroservice.analyticsuploader.models.DetectionDataModel;
import com.telmeno.naomicroservice.helpers.PrefHelper;

import java.util.UUID;

/**
 * Records region entrances and exits into the site's AnalyticsFile of detections, which
 * UploadManager sends to the cloud.
 */
public class DetectionManager
{
    public static final String CATEGORY = "detections";
    private static final String USER_ID_KEY = "[analytics]user_id";
    private static final DetectionManager instance = new DetectionManager();

    public static DetectionManager instance() { return instance; }

    public void sendDetectionEntrance( String appKey, int siteId, String regionName ) {
        store( appKey, siteId, new DetectionDataModel( DetectionDataModel.ENTRANCE, regionName ) );
    }

    public void sendDetectionExit( String appKey, int siteId, String regionName ) {
        store( appKey, siteId, new DetectionDataModel( DetectionDataModel.EXIT, regionName ) );
    }

    private void store( String appKey, int siteId, DetectionDataModel detection ) {
        AnalyticsFile file = AnalyticsFile.getDetectionFileByCategory( CATEGORY, appKey, siteId, userId() );
        if ( file == null ) {
            // userId() is called again here; by now it returns the id that the lookup call stored.
            file = new AnalyticsFile( CATEGORY, siteId, userId(), null );
        }
        file.storeDataToFile( detection.toString() );
    }

    /** An anonymous id for this installation, made once and kept in the preferences. */
    private String userId() {
        // The first call generates a random UUID and stores it, and later calls read back the same
        // string, so all detections from one installation share it.
        String userId = PrefHelper.instance().getString( USER_ID_KEY );
        if ( userId == null ) {
            userId = UUID.randomUUID().toString();
            PrefHelper.instance().put( USER_ID_KEY, userId );
        }
        return userId;
    }
}
