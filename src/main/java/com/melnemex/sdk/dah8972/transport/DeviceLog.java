/*
 * Thin static helpers that forward messages to WpLog under the fixed tag "DAH8972". logError takes
 * no argument and always writes the same transport-is-null message.
 */
package com.melnemex.sdk.dah8972.transport;

import com.melnemex.sdk.common.WpLog;

/**
 * 设备通信日志输出，统一委托到 {@link WpLog}。
 */
public abstract class DeviceLog {
    private static final String TAG = "DAH8972";

    public static void logDebug(String msg) {
        WpLog.wpD(TAG, msg);
    }

    public static void logWarn(String msg) {
        WpLog.wpW(TAG, msg);
    }

    public static void logError() {
        WpLog.wpE(TAG, "WpDah8972Transport is null when trying to write");
    }
}
