package com.melnemex.sdk.cube01.protocol;

public final class Cube01Frame {
    /**
     * command is byte 2; payload excludes the 4-byte header and the last two bytes of the declared
     * length; raw is the whole buffer, padding included.
     */
    public final int command;
    public final byte[] payload;
    public final byte[] raw;

    public Cube01Frame(int command, byte[] payload, byte[] raw) {
        this.command = command;
        this.payload = payload;
        this.raw = raw;
    }
}
