/*
 * Receives device write and read results, each tagged with command and result codes.
 */
package com.melnemex.sdk.kt.kt0230h;

/**
 * KT0230H 设备读写结果回调。
 */
public interface WpKTDeviceCallback {
    void wpOnWriteResult(int cmd, int result);
    void wpOnReadResult(int cmd, int result, byte[] parameter);
}
