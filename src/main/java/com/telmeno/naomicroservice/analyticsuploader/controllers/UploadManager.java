/*
 * Runs one sync step for analytics. It walks every AnalyticsFile and PUTs each one that is to be
 * uploaded to the cloud URL built from its S3 key. While the attempt runs, the status is
 * UPLOADING. On success the file becomes UPLOADED, leaves the list and is deleted from disk;
 * otherwise it goes back to TO_BE_UPLOADED for the next run. needToSynchronize says whether there
 * is any work, and didSuccess turns the returned text into success or failure.
 */
package com.telmeno.naomicroservice.analyticsuploader.controllers;

import android.content.Context;
import android.util.Log;

import com.telmeno.naomicroservice.analyticsuploader.helpers.FileHelper;
import com.telmeno.naomicroservice.analyticsuploader.models.AnalyticsFile;
import com.telmeno.naomicroservice.analyticsuploader.models.Synchronizable;
import com.telmeno.naomicroservice.helpers.CloudUrlHelper;
import com.telmeno.naomicroservice.helpers.HTTPHelper;

import java.io.File;
import java.io.IOException;

/**
 * Uploads each AnalyticsFile that is to be uploaded to the cloud under its S3 key. An uploaded file
 * is marked so, leaves the list and its local copy is removed; a failed one stays to be uploaded.
 */
public class UploadManager extends Synchronizable
{
    private Context context;

    public void setContext( final Context context ) {
        this.context = context;
    }

    /** Returns "uploaded/tried", or null when a file could not be uploaded. */
    @Override
    public String sync() {
        int tried = 0;
        int uploaded = 0;
        for ( AnalyticsFile file : AnalyticsFile.all() ) {
            if ( !file.isToBeUploaded() ) {
                continue;
            }
            tried++;
            file.setStatus( AnalyticsFile.DetectionFileStatus.UPLOADING );
            try {
                if ( HTTPHelper.put( CloudUrlHelper.analyticsUrl( file.getS3Key() ), FileHelper.readFileAsString( file.getFilePath() ) ) ) {
                    file.setStatus( AnalyticsFile.DetectionFileStatus.UPLOADED );
                    AnalyticsFile.remove( file );
                    new File( file.getFilePath() ).delete();
                    uploaded++;
                    continue;
                }
            }
            catch ( IOException exception ) {
                Log.e( getClass().getName(), "Cannot read " + file.getFilePath() + ": " + exception.getMessage() );
            }
            // Reached on a non-2xx reply, an unreachable server or an unreadable local file, so
            // the file stays queued.
            file.setStatus( AnalyticsFile.DetectionFileStatus.TO_BE_UPLOADED );
        }
        // Example: 3 tried and 2 uploaded gives null, which didSuccess reports as failure; 0 tried
        // gives "0/0", which counts as success.
        return uploaded == tried ? uploaded + "/" + tried : null;
    }

    @Override
    public boolean needToSynchronize() {
        for ( AnalyticsFile file : AnalyticsFile.all() ) {
            if ( file.isToBeUploaded() ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean didSuccess( final String results ) {
        return results != null;
    }
}
