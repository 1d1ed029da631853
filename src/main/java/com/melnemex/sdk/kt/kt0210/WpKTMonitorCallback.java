/*
 * Callbacks for the monitor-status methods, reporting read bytes or write results by command.
 */
package com.melnemex.sdk.kt.kt0210;

public interface WpKTMonitorCallback {
    void onMBDataReadResult(int cmd, int result, byte[] data);
    void onMBDataWriteResult(int cmd, int result);
}
