package com.melnemex.sdk.dah8972;

/**
 * The API registers its listener on construction and passes null on release, so
 * wpSetPacketListener must accept null.
 */
public interface WpDah8972Transport {
    /**
     * Sends a packet over the BLE write characteristic.
     *
     * @param packet TLV packet payload.
     * @return true if the packet was accepted for transmit.
     */
    boolean wpSend(byte[] packet);

    /**
     * Registers a listener for packets from the BLE notify characteristic.
     *
     * @param listener callback to receive notifications, or null to unregister.
     */
    void wpSetPacketListener(WpDah8972PacketListener listener);
}
