package com.melnemex.sdk.kt.kt0231;

public interface WpKTMonitorCallback {
    /**
     * The sender always passes deviceID 209. On failure retCode is -1 with an empty array; on
     * success it is 0 with a 64-byte buffer.
     */
    void onMBDataReadResult(int deviceID, int retCode, byte[] data);

    void onMBDataWriteResult(int deviceID, int retCode);
}
