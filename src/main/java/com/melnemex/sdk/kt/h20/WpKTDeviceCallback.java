/*
 * Declares callbacks that report device write and read results as a command identifier, a result
 * code and, for reads, response bytes.
 */
package com.melnemex.sdk.kt.h20;

/**
 * KT02H20设备操作回调接口
 */
public interface WpKTDeviceCallback {
    void wpOnWriteResult(int cmdType, int resultCode);
    void wpOnReadResult(int cmdType, int resultCode, byte[] responseData);

    // 耳返等 MBData 类指令
    void onMBDataWriteResult(int cmdId, int resultCode);
    void onMBDataReadResult(int cmdId, int resultCode, byte[] responseData);
}
