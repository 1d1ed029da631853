/*
 * Pairs a reply's cmd, masked to 0..255, with its payload array, stored as passed.
 */
package com.melnemex.sdk.dah8972.transport;

/** 响应包:设备返回的完整响应（type=0x02 的帧） */
public final class Reply {
    /** 命令 */
    public final int cmd;
    /** 原始 payload */
    public final byte[] payload;

    public Reply(int cmd, byte[] payload) {
        this.cmd = cmd & 0xFF;
        this.payload = payload;
    }
}
