/*
 * Process-wide settings store over one SharedPreferences file. setActivity must run before put,
 * because put dereferences the preferences; getString returns null until then.
 */
package com.telmeno.naomicroservice.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The service's settings, kept in the app's SharedPreferences under "[section]name" keys.
 */
public class PrefHelper
{
    private static final String PREFS_NAME = "naomicroservice";
    private static PrefHelper instance = new PrefHelper();

    private SharedPreferences prefs;

    public static PrefHelper instance() { return instance; }

    public void setActivity(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        // commit writes synchronously, so the value is on disk when put returns.
        prefs.edit().putString(key, value).commit();
    }

    public String getString(String key) {
        return prefs == null ? null : prefs.getString(key, null);
    }

    /** Set from the alert definitions' "analyticsEnabled" by JsonHelper. */
    public boolean areAnalyticsEnabled() {
        // Any stored value other than "true", or no value at all, counts as disabled.
        return "true".equals(getString("[analytics]enabled"));
    }
}
