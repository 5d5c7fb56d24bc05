/*
 * Builds cloud endpoint URLs from a base that is read from preferences on every call, with the
 * local default as fallback.
 */
package com.telmeno.naomicroservice.helpers;

/**
 * The cloud's addresses. Its base URL is the setting "[cloud]url", by default the cloud stand-in
 * on this machine (stubs/cloud).
 */
public class CloudUrlHelper
{
    public static final String DEFAULT_URL = "http://127.0.0.1:8642";

    public static String alertsJsonUrl( String key ) {
        return baseUrl() + "/alerts/" + key + ".json";
    }

    public static String analyticsUrl( String s3Key ) {
        // The key is appended after "/analytics/" as it is, with no escaping.
        return baseUrl() + "/analytics/" + s3Key;
    }

    private static String baseUrl() {
        String url = PrefHelper.instance().getString( "[cloud]url" );
        // If preferences are not yet set, getString returns null, so the default is used.
        return url != null ? url : DEFAULT_URL;
    }
}
