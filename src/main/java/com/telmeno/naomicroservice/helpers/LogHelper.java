/*
 * Thin wrappers over Android logging: debug always uses the NaoMicroService tag, while i takes the
 * caller's tag.
 */
package com.telmeno.naomicroservice.helpers;

import android.util.Log;

public class LogHelper
{
    private static final String TAG = "NaoMicroService";

    public static void i(String tag, String message) { Log.i(tag, message); }

    public static void debug(String message) { Log.d(TAG, message); }
}
