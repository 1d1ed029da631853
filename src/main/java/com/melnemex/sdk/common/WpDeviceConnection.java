package com.melnemex.sdk.common;

/**
 * 产品层设备通道。
 */
public interface WpDeviceConnection {

    /** 通道是否可用。 */
    boolean wpIsConnected();

    /** 同步发送。 */
    boolean wpWrite(byte[] frame, int timeoutMs);

    /** 同步读。 */
    byte[] wpRead(int length, int timeoutMs);

    /** 异步读。 */
    void wpReadAsync(Runnable runnable);

    /** 异步写命令，结果经 callback 回调。 */
    void wpWriteAsync(int writeSeq, byte[] frame, WpWriteCallback callback);

    /** 会话结束：释放底层资源。 */
    void wpRelease();
}
