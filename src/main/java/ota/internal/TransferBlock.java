/*
 * Holds a block of bytes together with its length and an address, all unset by default.
 */
package ota.internal;

public final class TransferBlock {
    public byte[] data;
    public int length;
    public int address;
}
