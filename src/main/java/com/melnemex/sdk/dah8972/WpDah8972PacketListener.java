package com.melnemex.sdk.dah8972;

/**
 * The device API registers its PacketDispatcher through this interface when it is constructed.
 */
public interface WpDah8972PacketListener {
    /**
     * Called when a TLV packet is received from one of the BLE notify channels.
     *
     * @param packet TLV packet payload.
     */
    void onDah8972Packet(byte[] packet);
}
