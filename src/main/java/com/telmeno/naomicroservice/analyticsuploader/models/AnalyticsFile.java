/*
 * Keeps an in-memory registry of analytics text files, one per user, site, category and timestamp,
 * each tracked through a to-be-uploaded, uploading and uploaded status. Every constructed instance
 * joins the static registry, and getDetectionFileByCategory picks the newest pending match from
 * it. storeDataToFile appends CRLF-terminated lines to a local file whose path mirrors its upload
 * key. A two-line header is written when the file is first created.
 */
package com.telmeno.naomicroservice.analyticsuploader.models;

import android.util.Log;

import com.telmeno.naomicroservice.analyticsuploader.helpers.FileHelper;
import com.telmeno.naomicroservice.analyticsuploader.helpers.LocalPathHelper;
import com.telmeno.naomicroservice.helpers.PrefHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AnalyticsFile
{
    private static final String FORMAT_VERSION = "1";

    public enum DetectionFileStatus { TO_BE_UPLOADED, UPLOADING, UPLOADED };

    /**
     * Shared registry of every instance ever constructed; entries leave it only through remove or
     * clearAll.
     */
    private static List<AnalyticsFile> all = new ArrayList<AnalyticsFile>();

    private String category;
    private int siteId;
    private String appKey;
    private DetectionFileStatus status; 
    private String userId;
    private Date date;

    public AnalyticsFile( String category, int siteId, String userId , Date date ) {
        this.category = category; 
        this.siteId = siteId;
        // The app key comes from preferences, not from a parameter, so every file created while
        // that preference is unchanged shares one key.
        this.appKey = PrefHelper.instance().getString( "[logger]logs_app_key" );
         
        this.status = DetectionFileStatus.TO_BE_UPLOADED;

        this.userId = userId ;

        // A null date means "now"; the calendar is only used for that fallback.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        if ( date != null ) {
            this.date = date;
        }
        else {
            this.date = calendar.getTime();
        }

        all.add(this);
    }

    /**
     * Returns the pending file with the latest date that matches category, user ID and app key
     * (ignoring case) and siteId exactly, or null if there is none. userId, category and appKey
     * must be non-null on stored entries, or the comparison throws.
     */
    public static AnalyticsFile getDetectionFileByCategory( String category, String appKey , int siteId, String userId ) {
        AnalyticsFile newest = null;
        for (AnalyticsFile file : all) {
            if (file.status == DetectionFileStatus.TO_BE_UPLOADED && file.category.equalsIgnoreCase(category) && file.siteId == siteId && file.userId.equalsIgnoreCase( userId ) && file.appKey.equalsIgnoreCase( appKey ) ) {
                if ( newest == null ) {
                    newest = file;
                }
                else if (file.date.getTime() > newest.date.getTime() ) {
                    newest = file;
                }
            }
        }
        return newest;
    }

    public DetectionFileStatus getStatus() { return this.status; }

    public void setStatus( DetectionFileStatus status ) {
        this.status = status;
    }

    public static List<AnalyticsFile> all(){
        // Returns a copy, so callers may remove entries while looping over the result.
        return new ArrayList<AnalyticsFile>(all);
    }

    public static void remove (AnalyticsFile detectionFile ) { all.remove( detectionFile );  }

    public static void clearAll() { all.clear(); }

    public String getFileName()
    {
        // Formats the timestamp in UTC to the second, so two files for the same user, site and
        // category created within one second get the same name.
        final SimpleDateFormat ftime = new SimpleDateFormat("yyyyMMddHHmmss");
        ftime.setTimeZone(TimeZone.getTimeZone("UTC"));
        return userId + "_" + this.siteId + "_" + this.category + "_" + ftime.format(this.date) + ".txt";
    }

    public String getFilePath() {
        // The local path is the detections directory joined to the S3 key, so local layout and
        // upload key share one structure.
        return LocalPathHelper.detectionsDir() + getS3Key();
    }

    public String getS3Key()
    {
        final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

        final SimpleDateFormat fyear = new SimpleDateFormat("yyyy");
        fyear.setTimeZone( utcTimeZone );
        final SimpleDateFormat fmonth = new SimpleDateFormat("MM");
        fmonth.setTimeZone( utcTimeZone );
        final SimpleDateFormat fday = new SimpleDateFormat("dd");
        fday.setTimeZone( utcTimeZone );

        // Produces
        // raw/<appKey>/<siteId>/<category>/<yyyy>/<MM>/<dd>/<userId>_<siteId>_<category>_<yyyyMMddHHmmss>.txt,
        // with every date part in UTC so the folder day and the name timestamp always agree.
        return LocalPathHelper.ROOT_S3_KEY_DIR + this.appKey + "/" + this.siteId + "/" + this.category +
            "/" + fyear.format(this.date) + "/" + fmonth.format(this.date) + "/" + fday.format(this.date) + "/" + this.getFileName();
    }
  
    public boolean isToBeUploaded() {
        return status == DetectionFileStatus.TO_BE_UPLOADED;
    }

    public boolean storeDataToFile( String entry ) {
        boolean stored = false;

        // While a file is uploading, new entries are refused and false is returned, so the caller
        // must keep or retry the entry.
        if ( status != DetectionFileStatus.UPLOADING ) {
            String file = getFilePath();
            // The header goes in only when the file does not yet exist, so it appears once, at the
            // top.
            if ( !FileHelper.exist( file ) ) {
                writeFileHeader( file );
            }

            try {
                FileHelper.addStringToFile(entry+ "\r\n", file);
                // A successful write resets an UPLOADED file to TO_BE_UPLOADED, so appended data
                // is sent again.
                status = DetectionFileStatus.TO_BE_UPLOADED;
                stored = true;
            }
            catch (IOException exception) {
                Log.e("[Analytics] - " + DetectionDataModel.class, exception.getMessage());
            }
        }

        return stored;
    }

    private void writeFileHeader( String file ) {
        try {
            // Writes a format version line, then a user-agent line from the http.agent system
            // property. An IOException is logged and not rethrown, and the entry is still appended
            // afterwards.
            String version = "Version " + FORMAT_VERSION + "\r\n";
            FileHelper.addStringToFile(version, file);
            String ua = "ua: " + System.getProperty("http.agent") + "\r\n";
            FileHelper.addStringToFile(ua, file);
        }
        catch (IOException exception) {
            Log.e(this.getClass().getName(), exception.getMessage());
        }
    } 
}
