/*
 * Mutable holder for packet header fields, all zeroed by the constructor; nothing here converts
 * them to or from bytes.
 */
package ota.internal;

public final class PacketHeader {
    public short type;
    public int size;
    public byte flags;
    public byte reserved;
    public short checksum;
    public int offset;

    public PacketHeader() {
        this.size = 0;
        this.type = 0;
        this.flags = 0;
        this.reserved = 0;
        this.checksum = 0;
        this.offset = 0;
    }
}
