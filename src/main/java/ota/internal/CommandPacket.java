package ota.internal;

import java.nio.ByteBuffer;

/**
 * Builds an OTA command frame.
 *
 * <p>Frame layout:
 * <pre>
 *   [0]      0xBE              -- header byte
 *   [1]      commandType       -- command category
 *   [2]      commandSubType    -- sub-command / action code
 *   [3]      payloadLength     -- number of payload bytes (0 if payload is null)
 *   [4..]    payload           -- optional payload bytes
 * </pre>
 *
 * <p>The frame is kept in {@link #frame}, the payload length in {@link #length}.
 */
public final class CommandPacket {

    /** Length of the payload in bytes (0 if no payload). */
    public byte length;

    /** The whole frame: the four header bytes followed by the payload. */
    public byte[] frame;

    /**
     * Build the command frame.
     *
     * @param commandType    command category
     * @param commandSubType sub-command code
     * @param payload        optional payload bytes; {@code null} is treated as zero-length
     */
    public CommandPacket(byte commandType, byte commandSubType, byte[] payload) {
        this.length = 0;
        if (payload != null) {
            // The count is narrowed to a byte, so payloads longer than 127 bytes give a negative
            // length.
            this.length = (byte) payload.length;
        }

        // The capacity is exactly the four header bytes plus the payload, so every put fits with
        // no spare room.
        ByteBuffer buf = ByteBuffer.allocate((payload != null ? payload.length : 0) + 4);
        buf.put((byte) 0xBE);
        buf.put(commandType);
        buf.put(commandSubType);
        buf.put(length);
        if (payload != null && payload.length > 0) {
            buf.put(payload);
        }
        this.frame = buf.array();
    }
}
