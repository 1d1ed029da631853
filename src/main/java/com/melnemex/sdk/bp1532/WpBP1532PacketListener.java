package com.melnemex.sdk.bp1532;

/**
 * The device API registers this listener on the transport when it is constructed.
 */
public interface WpBP1532PacketListener {
    /**
     * 收到一帧完整数据。
     *
     * @param packet 以 0x55 0xAA 开头的帧
     * @param isRed  true 来自红色通道，false 来自蓝色通道
     */
    void onBp1532Packet(byte[] packet, boolean isRed);
}
