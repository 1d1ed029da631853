package com.melnemex.sdk.kt.h20;

public interface WpKTMonitorCallback {
    /**
     * The sender passes 209 as cmd; result 0 means success and -1 means failure.
     */
    void onMBDataWriteResult(int cmd, int result);
    /**
     * data is empty on failure, otherwise the 64-byte reply built in readMonitorStatus.
     */
    void onMBDataReadResult(int cmd, int result, byte[] data);
}
