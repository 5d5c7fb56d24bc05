/*
 * Singleton that loads alert definitions and turns region events into alert callbacks and
 * analytics records. registerClient downloads the alerts JSON in the background. On success it
 * parses and caches the JSON to a local file; on failure it falls back to the cached file. Either
 * way it may start the periodic analytics UploadManager and notify the client. RegionWatcher then
 * calls the region and proximity methods. Each builds an event for every activated alert, fires
 * matching client-facing alerts, and sends entrance or exit detections for analytics-only alerts
 * of the near rule types.
 */
package com.telmeno.naomicroservice.controllers;

import android.content.Context;
import android.util.Log;

import com.telmeno.naomicroservice.NaoMicroServiceListener;
import com.telmeno.naomicroservice.NaoRegionWatcherListener;
import com.telmeno.naomicroservice.analyticsuploader.controllers.DetectionManager;
import com.telmeno.naomicroservice.analyticsuploader.controllers.UploadManager;
import com.telmeno.naomicroservice.enums.NRProximityEnum;
import com.telmeno.naomicroservice.helpers.CloudUrlHelper;
import com.telmeno.naomicroservice.analyticsuploader.helpers.FileHelper;
import com.telmeno.naomicroservice.helpers.HTTPHelper;
import com.telmeno.naomicroservice.helpers.JsonHelper;
import com.telmeno.naomicroservice.analyticsuploader.helpers.LocalPathHelper;
import com.telmeno.naomicroservice.helpers.LogHelper;
import com.telmeno.naomicroservice.helpers.PrefHelper;
import com.telmeno.naomicroservice.models.Beacon;
import com.telmeno.naomicroservice.models.GlobalAlgoParams;
import com.telmeno.naomicroservice.models.NaoAlert;
import com.telmeno.naomicroservice.models.NaoAlertEvent;
import com.telmeno.naomicroservice.models.NaoZone;
import com.telmeno.naomicroservice.models.Region;
import com.telmeno.naomicroservice.analyticsuploader.interfaces.ISynchronizableListener;
import com.telmeno.naomicroservice.analyticsuploader.models.Synchronizable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton which handles Alerts
 */
public class AlertWatcher implements NaoRegionWatcherListener
{
    /**
     * Created eagerly, so the constructor registers this object with RegionWatcher as soon as the
     * class is loaded.
     */
    private static final AlertWatcher instance = new AlertWatcher();
    
    private NaoMicroServiceListener listener;
    private UploadManager uploadManager;
    private Context context;
    private String serviceKey;

    private static final int NEAR_RULE_TYPE = 1;
    /**
     * Each analytics rule type maps to the rule name that records an entrance and the one that
     * records an exit; adding a type needs entries in both maps.
     */
    private List<Integer> analyticsRuleTypes = new ArrayList<Integer>();
    private Map<Integer,String> analyticsRuleTypeRuleMapping = new HashMap<Integer,String>();
    private Map<Integer,String> analyticsRuleTypeExitRuleMapping = new HashMap<Integer,String>();

    private boolean isStarted = false;

    public AlertWatcher() {
        RegionWatcher.instance().setRegionListener( this );

        // NEAR rule type is the only rule type used for analytics
        analyticsRuleTypes.add( NEAR_RULE_TYPE );         
        analyticsRuleTypeRuleMapping.put( NEAR_RULE_TYPE, "NearRule" );
        analyticsRuleTypeExitRuleMapping.put( NEAR_RULE_TYPE, "LeavingNearRule" );
    }

    public static final AlertWatcher instance() {
        return instance;
    }

    public void registerClient( final NaoMicroServiceListener servicelistener, final String serviceKey, final Context theContext )
    {
        // isStarted guards against a second download and listener swap until unregisterClient
        // resets it.
        if ( !isStarted ) {
            listener = servicelistener;
            this.serviceKey = serviceKey;
            this.context = theContext;
            downloadAlertsJsonInBackground( serviceKey );
            isStarted = true;
            LogHelper.i( getClass().getName(), "AlertWatcher : successfully started" );
        }
        else {
            LogHelper.i( getClass().getName(), "AlertWatcher : already started" );
        }
    }

    /**
     * Builds a one-off Synchronizable whose sync fetches the alerts JSON for this service key as
     * text. Its listener decides between fresh data, cached data and failure.
     */
    private void downloadAlertsJsonInBackground( final String serviceKey ) {
        Synchronizable synchronizable = new Synchronizable() {
            @Override
            public String sync() {
                return HTTPHelper.getText(CloudUrlHelper.alertsJsonUrl(serviceKey));
            }

            @Override
            public boolean needToSynchronize() {
                return true;
            }

            @Override
            public boolean didSuccess(final String results) {
                // Treats the text as a failure if it is null or contains "Error" or "<xml", so
                // such error bodies never reach the JSON parser.
                return results != null && !results.contains("Error") && !results.contains("<xml");
            }
        };

        ISynchronizableListener syncListener = new ISynchronizableListener() {
            @Override
            public void onSynchronizationStarted() { }

            @Override
            public void onSynchronizationSuccess(final String message) {
                // Alerts are rebuilt in memory before the file is written, so a failed write still
                // leaves them loaded before the failure path reloads from disk.
                if ( JsonHelper.validateJsonFormat(message) ) {
                    JsonHelper.buildDataFromAlertsJson(message);
                    String filePath = LocalPathHelper.alertsJsonPath(serviceKey);
                    try {
                        // Overwrites the cached copy used by the failure path on a later start.
                        FileHelper.writeStringAsFile(message, filePath);
                        // Without a client listener the JSON is cached but no UploadManager is
                        // started and nobody is told.
                        if ( listener != null ) {
                            initializeUploadManagerIfNeeded();
                            listener.didStartNaoMicroService();
                        }
                    }
                    catch (IOException exception) {
                        // A failed write falls back to any earlier cached file rather than
                        // reporting failure at once.
                        onSynchronizationFailure(message);
                        exception.printStackTrace();
                    }
                }
                else {
                    onSynchronizationFailure( message );
                }
            }

            @Override
            public void onSynchronizationFailure(final String message) {
                // Fallback order: if a cached file exists and holds valid JSON, start as normal
                // from it; otherwise, or on a read error, report the original message through
                // didFail.
                if ( listener != null ) {
                    String filePath = LocalPathHelper.alertsJsonPath( serviceKey );
                    // If the alert json file is found and valid, alerts are regarded as initialized
                    if ( FileHelper.exist(filePath)) {

                        try {
                            String json = FileHelper.readFileAsString(filePath);
                            if ( JsonHelper.validateJsonFormat(json) ) {
                                JsonHelper.buildDataFromAlertsJson(json);
                                if ( listener != null ) {
                                    initializeUploadManagerIfNeeded();
                                    listener.didStartNaoMicroService();
                                }
                            }
                            else {
                                listener.didFail(message);
                            }
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            listener.didFail(message);
                        }

                    }
                    else {
                        listener.didFail(message);
                    }
                }
            }

            protected void initializeUploadManagerIfNeeded() {
                // Creates at most one UploadManager while analytics are enabled, because
                // unregisterClient is the only place that clears it.
                if ( PrefHelper.instance().areAnalyticsEnabled() && uploadManager == null ) {
                    // Start auto-upload
                    uploadManager = new UploadManager();
                    uploadManager.setContext( context );
                    // The parameter is in minutes and enableAutoSync takes seconds; a value of 5
                    // gives 300 seconds between uploads.
                    int delaySec = GlobalAlgoParams.instance().getInt( "ANALYTICS_UPLOAD_PERIOD" ) * 60;
                    uploadManager.enableAutoSync( delaySec );
                    // Don't wait for the first upload
                    uploadManager.synchronizeInBackground();
                    Log.i(getClass().getName(), String.format("Analytics are enabled : upload every %1$s minutes", delaySec));                    
                }
                else {
                    Log.w(getClass().getName(), "Analytics are disabled");     
                }
            }
        };

        synchronizable.setListener( syncListener );
        synchronizable.synchronizeInBackground();
    }

    /**
     * Undoes registerClient so it can run again. Uploads stop after any run already in flight,
     * alerts are cleared, and the BLE sensor loses its listener. The client listener and service
     * key are kept until the next registration replaces them.
     */
    public void unregisterClient() {
        if ( uploadManager != null ) {
            // Stops auto upload
            uploadManager.disableAutoSync();
            uploadManager = null;
        }

        this.context = null;
        // Clearing the shared list means later region events find no alerts until a new download
        // rebuilds them.
        NaoAlert.list.clear();

        BeaconWatcher.instance().unregisterFromBleSensor();
        isStarted = false;
    }

    private void fireAlert(final NaoAlert alert) {
        // Only alerts still in the shared list and not marked for analytics reach the client;
        // analytics alerts are recorded through DetectionManager instead.
        if (NaoAlert.list.contains(alert) && !alert.isForAnalytics() ) {
            LogHelper.i( getClass().getName(), "NaoMicroService: fire alert: " + alert.getName() );
            if ( listener != null ) listener.didFireNaoAlert(alert);
        }
    }

    // RegionWatcher delegate
    @Override
    public void didEnterRegion(final Region region) {

        LogHelper.i( getClass().getName(), "NaoMicroService: didEnterRegion : " + region.getName() );


        for (NaoAlert alert : NaoAlert.list) {
            if ( alert.isActivated() ) {
                // Each activated alert receives its own entry event with value 0, then check
                // decides whether its rule is now satisfied.
                NaoAlertEvent event = new NaoAlertEvent( region, "EnterRule", 0 );
                alert.onEvent(event);
                if (alert.check()) {
                    this.fireAlert(alert);
                }
            }
        }
    }

    @Override
    public void didExitRegion(final Region region) {

        LogHelper.i(getClass().getName(), "NaoMicroService: didExitRegion : " + region.getName());


        for (NaoAlert alert : NaoAlert.list) {
            if ( alert.isActivated() ) {
                NaoAlertEvent event = new NaoAlertEvent( region, "ExitRule", 0 );
                alert.onEvent(event);
                if (alert.check()) {
                    this.fireAlert(alert);
                    if ( alert.isForAnalytics() ) {
                        // Scans the analytics rule types and records one exit for the first whose
                        // exit rule name the alert matches; break stops a second record for the
                        // same alert.
                        for ( int analyticsRuleType : this.analyticsRuleTypes ) {
                            if ( alert.isTypeOf( this.analyticsRuleTypeExitRuleMapping.get( analyticsRuleType ) ) ) {
                                // Keep data for analytics
                                DetectionManager.instance().sendDetectionExit(this.serviceKey, region.getSiteId(), region.getName());
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void didProximityChange(NRProximityEnum proximity, final Region region) {
        LogHelper.i( getClass().getName(), "NaoMicroService: didProximityChangeRegion : " + region.getName() + " " + NRProximityEnum.proximityString(proximity) );


        // The client hears about every proximity change, even when no alert reacts to it.
        NaoZone zone = new NaoZone(region);
        if ( listener != null ) listener.didProximityChange( zone );

        for (NaoAlert alert : NaoAlert.list) {
            if ( alert.isActivated() ) {
                // Carries the numeric proximity value so alert rules can compare distances.
                NaoAlertEvent event = new NaoAlertEvent( region, "Proximity", proximity.getValue() );
                alert.onEvent(event);
                if (alert.check()) {
                    this.fireAlert(alert);
                    if ( alert.isForAnalytics() ) {
                        for ( int analyticsRuleType : this.analyticsRuleTypes ) {
                            // An entrance rule match takes priority; the exit rule name is tested
                            // only when the entrance name does not match.
                            if ( alert.isTypeOf( this.analyticsRuleTypeRuleMapping.get( analyticsRuleType ) ) ) {
                                // Keep data for analytics
                                DetectionManager.instance().sendDetectionEntrance(this.serviceKey, region.getSiteId(), region.getName());
                                break;
                            }
                            else if ( alert.isTypeOf( this.analyticsRuleTypeExitRuleMapping.get( analyticsRuleType ) ) ) {
                                // Keep data for analytics
                                DetectionManager.instance().sendDetectionExit(this.serviceKey, region.getSiteId(), region.getName());
                                break;
                            }
                        }
                    }
                }
            }
        }

    }


    /**
     * Returns the shared list itself, not a copy, so changes by the caller affect which alerts are
     * evaluated.
     */
    public List<NaoAlert> getAlerts() {
        return NaoAlert.list;
    }

    @Override
    public void onRangeBeacon( final Beacon beacon)
    {
        // Ranging updates pass straight through to the client when a listener is set.
        if (listener != null) {
            listener.onRangeBeacon( beacon );
        }
    }

    @Override
    public void didFail(final String error) {
        if ( listener != null ) listener.didFail( error );
    }
}
