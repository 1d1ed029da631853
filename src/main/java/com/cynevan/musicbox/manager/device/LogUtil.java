/*
 * Writes messages to Android logcat under one fixed tag: e always logs, d only when isDebug is
 * set, and debug and error only when isInnerDebug is set.
 */
package com.cynevan.musicbox.manager.device;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "com.valrivan.sdk.musicbox";
    /**
     * Both flags default to false, so only e logs until a caller sets them.
     */
    public static boolean isDebug;
    public static boolean isInnerDebug;

    public static void d(String message) {
        if (isDebug) {
            Log.d(TAG, message);
        }
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void debug(String message) {
        if (isInnerDebug) {
            Log.d(TAG, message);
        }
    }

    public static void error(String message) {
        if (isInnerDebug) {
            Log.e(TAG, message);
        }
    }
}
