/*
 * Result of Cube01Codec.parseResponse: the command byte, the data field, and a copy of the whole
 * received buffer.
 */
package com.melnemex.sdk.cube01.protocol;

public final class BleResponse {
    public final int command;
    public final byte[] payload;
    public final byte[] raw;

    public BleResponse(int command, byte[] payload, byte[] raw) {
        this.command = command;
        this.payload = payload;
        this.raw = raw;
    }
}
