/*
 * Pairs a byte array with a count; both start out empty, never null.
 */
package ota.internal;

public final class ReadBuffer {
    public byte[] data;
    public int length;

    public ReadBuffer() {
        this.data = new byte[0];
        this.length = 0;
    }
}
