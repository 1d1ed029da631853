/*
 * Builds outgoing frames: a 5-byte header of seq, cmd, type 1, a zero byte and the payload length,
 * followed by the payload.
 */
package com.melnemex.sdk.dah8972.transport;

/**
 * 帧编解码
 */
public abstract class PacketCodec {

    public static final byte[] EMPTY = new byte[0];

    /**
     * 将 payload 包装为帧格式。
     * @return 完整帧字节：[seq][cmd][0x01][0x00][payloadLen][payload...]
     */
    public static byte[] encode(int seq, int cmd, byte[] payload) {
        byte[] p = (payload != null) ? payload : EMPTY;
        // The length must fit in one header byte; for example, encode(3, 0x20, {0x00, 0x05}) gives
        // 03 20 01 00 02 00 05.
        if (p.length > 0xFF) {
            throw new IllegalArgumentException("payload too long: " + p.length);
        }
        int headerLen = 5;
        int total = headerLen + p.length;
        byte[] out = new byte[total];
        out[0] = (byte) seq;
        out[1] = (byte) cmd;
        out[2] = 1;
        out[3] = 0;
        out[4] = (byte) p.length;
        System.arraycopy(p, 0, out, 5, p.length);
        return out;
    }
}
