package com.melnemex.sdk.kt.kt0230h;

/**
 * KT0230H 耳返读写回调。
 */
public interface WpKTMonitorCallback {
    /**
     * This class always passes 209 as cmd, with result 0 on success and -1 on failure.
     */
    void onMBDataWriteResult(int cmd, int result);

    /**
     * On failure data is empty; on success it is 64 bytes with the status at index 4.
     */
    void onMBDataReadResult(int cmd, int result, byte[] data);
}
