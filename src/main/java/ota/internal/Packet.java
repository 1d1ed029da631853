package ota.internal;

public final class Packet {

    /** Reads the little-endian 32-bit value at {@code off}. */
    public static int readIntLE(byte[] buf, int off) {
        return (buf[off] & 0xFF)
                | (buf[off + 1] & 0xFF) << 8
                | (buf[off + 2] & 0xFF) << 16
                | (buf[off + 3] & 0xFF) << 24;
    }
}
