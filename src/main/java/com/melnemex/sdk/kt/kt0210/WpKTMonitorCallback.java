package com.melnemex.sdk.kt.kt0210;

/**
 * Same shape as WpKTDeviceCallback, but used for monitor status reads and writes.
 */
public interface WpKTMonitorCallback {
    void onMBDataReadResult(int result, int dataType, byte[] data);
    void onMBDataWriteResult(int result, int dataType);
}
