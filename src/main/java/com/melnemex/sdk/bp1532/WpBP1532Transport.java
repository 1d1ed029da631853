package com.melnemex.sdk.bp1532;

/**
 * BP1532 的 BLE 双通道传输：命令 0x04 走红色通道，其余命令走蓝色通道。
 * The API registers its listener on construction and passes null on release, so
 * wpSetPacketListener must accept null.
 */
public interface WpBP1532Transport {

    /**
     * 经蓝色通道发送一帧。
     *
     * @return true 表示已交给底层发送
     */
    boolean wpSendBlue(byte[] frame);

    /**
     * 经红色通道发送一帧。
     *
     * @return true 表示已交给底层发送
     */
    boolean wpSendRed(byte[] frame);

    /**
     * 注册接收回调。
     *
     * @param listener 接收完整帧的回调，null 表示注销
     */
    void wpSetPacketListener(WpBP1532PacketListener listener);
}
