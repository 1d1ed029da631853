/*
 * Holds one decoded frame; value stays -1 unless a write ack sets it.
 */
package kt1213.protocol;

public final class Kt1213Response {
    public int type;
    public int length;
    public int address;
    public byte[] payload;
    public boolean valid;
    public int value = -1;
}
