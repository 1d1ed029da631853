/*
 * A device reply with the leading error code byte already split off. sequence and errorCode are
 * masked to 0-255, a null payload becomes empty, and isSuccess tests for error code 0.
 */
package com.melnemex.sdk.bp1532.transport;

/**
 * 设备响应的数据帧
 */
public final class ResponseFrame {
    /** 序列号 */
    public final int sequence;
    /** 回复负载首字节中的错误码 */
    public final int errorCode;
    /** 实际的 PAYLOAD 数据 */
    public final byte[] payload;

    public ResponseFrame(byte[] payload, int sequence, int errorCode) {
        this.sequence = sequence & 0xFF;
        this.errorCode = errorCode & 0xFF;
        this.payload = payload != null ? payload : new byte[0];
    }

    /**
     * 错误码是否为 0
     *
     * @return 错误码为 0 返回 true
     */
    public boolean isSuccess() {
        return errorCode == 0;
    }
}
