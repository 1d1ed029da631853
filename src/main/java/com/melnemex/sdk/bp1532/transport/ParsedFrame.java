/*
 * Holds a decoded frame's sequence, command and payload; both numbers are masked to 0-255, and a
 * null payload becomes the shared empty array.
 */
package com.melnemex.sdk.bp1532.transport;

/**
 * 解析后的数据帧
 */
public final class ParsedFrame {
    public final int sequence;
    /** 命令 */
    public final int command;
    /** 实际PAYLOAD数据 */
    public final byte[] payload;

    public ParsedFrame(byte[] payload, int sequence, int command) {
        this.sequence = sequence & 0xFF;
        this.command = command & 0xFF;
        this.payload = payload != null ? payload : FrameCodec.EMPTY_BYTES;
    }
}
