/*
 * Static log helpers that share one tag. d logs only when isDebug is set, e logs with no
 * condition, and debug and error log only when isInnerDebug is set; both flags start false.
 */
package com.melnemex.sdk.cb1300.internal;

import android.util.Log;

class WpCB1300LogUtil {
    public static final String TAG = "com.valrivan.sdk.musicbox";

    public static boolean isDebug;

    public static void d(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {

        Log.e(TAG, msg);

    }

    public static boolean isInnerDebug;

    public static void debug(String msg) {
        if (isInnerDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void error(String msg) {
        if (isInnerDebug) {
            Log.e(TAG, msg);
        }
    }

}
