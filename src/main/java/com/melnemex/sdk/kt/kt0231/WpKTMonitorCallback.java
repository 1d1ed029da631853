package com.melnemex.sdk.kt.kt0231;

public interface WpKTMonitorCallback {
    /**
     * The sender always passes cmd 209. On failure result is -1 with an empty array; on success
     * it is 0 with a 64-byte buffer.
     */
    void onMBDataReadResult(int cmd, int result, byte[] data);

    void onMBDataWriteResult(int cmd, int result);
}
