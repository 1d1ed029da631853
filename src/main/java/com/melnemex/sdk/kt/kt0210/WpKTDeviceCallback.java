/*
 * Callbacks that report each read's result, data type and bytes, and each write's result.
 */
package com.melnemex.sdk.kt.kt0210;

public interface WpKTDeviceCallback {
    void wpOnReadResult(int result, int dataType, byte[] data);
    void wpOnWriteResult(int result, int dataType);
}
