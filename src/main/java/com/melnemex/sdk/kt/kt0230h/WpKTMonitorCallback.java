package com.melnemex.sdk.kt.kt0230h;

/**
 * KT0230H 耳返读写回调。
 */
public interface WpKTMonitorCallback {
    /**
     * This class always passes 209 here, with error 0 on success and -1 on failure.
     */
    void onMBDataWriteResult(int packetLength, int error);

    /**
     * On failure data is empty; on success it is 64 bytes with the status at index 4.
     */
    void onMBDataReadResult(int packetLength, int error, byte[] data);
}
