/*
 * Sends transport log lines to WpLog under one fixed tag; logError takes no message and always
 * reports a missing transport during a write.
 */
package com.melnemex.sdk.bp1532.transport;

import com.melnemex.sdk.common.WpLog;

/**
 * 日志工具
 */
public abstract class TransportLog {
    private static final String TAG = "BP1532";

    public static void logDebug(String message) {
        WpLog.wpD(TAG, message);
    }

    public static void logWarn(String message) {
        WpLog.wpW(TAG, message);
    }

    public static void logError() {
        WpLog.wpE(TAG, "WpBP1532Transport is null when trying to write");
    }
}
