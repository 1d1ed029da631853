/*
 * Wraps android.util.Log under one fixed tag: d logs only when isDebug is set, debug and error log
 * only when isInnerDebug is set, and e always logs; both flags start false.
 */
package com.melnemex.sdk.cb1100au.internal;

import android.util.Log;

class WpCB1100AULogUtil {
    public static final String TAG = "com.example.sdk.musicbox";
    public static boolean isInnerDebug;
    public static boolean isDebug;

    public static void d(String content) {
        if (isDebug) {
            Log.d(TAG, content);
        }
    }

    public static void e(String content) {
        Log.e(TAG, content);
    }

    public static void debug(String content) {
        if (isInnerDebug) {
            Log.d(TAG, content);
        }
    }

    public static void error(String content) {
        if (isInnerDebug) {
            Log.e(TAG, content);
        }
    }
}
