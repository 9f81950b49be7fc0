/*
 * A static on/off switch for debug logging: every message goes to Log.d under one fixed tag, and
 * nothing is written until setDebug(true) is called.
 */
package com.renmevex.webserver.utils;

import android.util.Log;

/**
 * Writes to android.util.Log only while debug is on.
 */
public class Logger {
    private static final String TAG = "RenmevexWebServer";
    private static boolean debug = false;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }
}
