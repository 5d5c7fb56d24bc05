/*
 * One detection line, stamped when the model is built; toString gives, for example,
 * "12345;entrance;Hall" for an entrance into region Hall.
 */
package com.telmeno.naomicroservice.analyticsuploader.models;

import java.util.Date;

/**
 * One detection entry of an AnalyticsFile: "<time in ms>;<entrance|exit>;<region name>".
 */
public class DetectionDataModel
{
    public static final String ENTRANCE = "entrance";
    public static final String EXIT = "exit";

    /**
     * Taken at construction, not at the moment the line is written to the file.
     */
    private final Date date = new Date();
    private final String type;
    private final String regionName;

    public DetectionDataModel( String type, String regionName ) {
        this.type = type;
        this.regionName = regionName;
    }

    @Override
    public String toString() {
        return date.getTime() + ";" + type + ";" + regionName;
    }
}
