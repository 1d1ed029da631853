/*
 * Immutable decoded frame: seq, cmd and type are each masked to one unsigned byte, and a null
 * payload is replaced by the shared empty array.
 */
package com.melnemex.sdk.dah8972.transport;

/** 一帧数据 */
public final class Frame {
    /** 帧序号 */
    public final int seq;
    /** 0..255 */
    public final int cmd;
    /** 帧类型，2 为响应帧 */
    public final int type;
    /** 负载 */
    public final byte[] payload;

    public Frame(int seq, int cmd, int type, byte[] payload) {
        this.seq = (seq & 0xFF);
        this.cmd = (cmd & 0xFF);
        this.type = (type & 0xFF);
        this.payload = payload != null ? payload : PacketCodec.EMPTY;
    }
}
