/*
 * Gates Android logcat output behind one flag that starts off. Each level method builds the tag as
 * the prefix, a pipe and the caller's tag. When the flag is off, the message is dropped without
 * any call to Log.
 */
package com.melnemex.sdk.common;

import android.util.Log;

/**
 * SDK 内部日志；默认关闭，可调 {@link #wpSetEnabled(boolean)} 开启。
 */
public final class WpLog {
    private static final String WP_LOG_TAG_PREFIX = "WpSDK";
    /**
     * Volatile, so a switch made on one thread is seen by logging calls on any other thread.
     */
    private static volatile boolean wpEnabled = false;

    private WpLog() {}

    /** 开关 SDK 内部日志。 */
    public static void wpSetEnabled(boolean enabled) {
        wpEnabled = enabled;
    }

    public static boolean wpIsEnabled() {
        return wpEnabled;
    }

    public static void wpD(String tag, String msg) {
        if (wpEnabled) {
            // For example, tag "Ble" is logged under "WpSDK|Ble".
            Log.d(WP_LOG_TAG_PREFIX + "|" + tag, msg);
        }
    }

    public static void wpI(String tag, String msg) {
        if (wpEnabled) {
            Log.i(WP_LOG_TAG_PREFIX + "|" + tag, msg);
        }
    }

    public static void wpW(String tag, String msg) {
        if (wpEnabled) {
            Log.w(WP_LOG_TAG_PREFIX + "|" + tag, msg);
        }
    }

    public static void wpE(String tag, String msg) {
        if (wpEnabled) {
            Log.e(WP_LOG_TAG_PREFIX + "|" + tag, msg);
        }
    }

    public static void wpE(String tag, String msg, Throwable tr) {
        if (wpEnabled) {
            Log.e(WP_LOG_TAG_PREFIX + "|" + tag, msg, tr);
        }
    }
}
