/*
 * Writes info and error messages to the Android log under one shared tag for filtering.
 */
package com.mibevo.vidyocore.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "MibevoCore";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
