/*
 * Builds KT-style command frames, sorts incoming byte arrays into header-framed responses and KT
 * replies, and decodes each kind into Kt1213Response or Kt1213Reply. A response frame has a type
 * byte and a length byte, then length bytes starting at the address byte, then a little-endian
 * 16-bit checksum over exactly those bytes. Every method is static and keeps no state, so a caller
 * uses frameType to choose a parser and then passes the same array to parseResponse or parseReply.
 */
package kt1213.protocol;

import java.util.Arrays;

/**
 * Device framing and response parsing.
 * Pure byte arithmetic, no Android dependencies.
 */
public abstract class Kt1213Framer {

    /**
     * The parsers skip this byte when it leads a frame; writeParam and readData send both prefix
     * bytes before the header.
     */
    static final byte FRAME_PREFIX_0 = 87;
    static final byte FRAME_PREFIX_1 = 63;
    static final byte FRAME_HDR_0 = 0x5A;
    static final byte FRAME_HDR_1 = (byte) 0xA5;
    static final byte KT_COMMAND_PREFIX = 75; // 'K'

    static final int RESPONSE = 1;
    static final int KT_REPLY = 2;
    static final int FRAME_UNKNOWN = 3;

    /**
     * These are type values after the 0x3F mask; parseResponse handles any type other than
     * RESP_WRITE_ACK as a data frame.
     */
    static final int RESP_WRITE_ACK = 2;
    static final int RESP_DATA_RESP = 4;

    // Offsets relative to the frame header.
    private static final int OFFSET_TYPE = 2;
    private static final int OFFSET_LENGTH = 3;
    private static final int OFFSET_ADDRESS = 4;
    private static final int OFFSET_VALUE = 6;
    private static final int OFFSET_PAYLOAD = 8;
    /**
     * A data frame's payload follows the address, the page and two offset bytes, so the payload
     * size is length minus four.
     */
    private static final int DATA_META_SIZE = 4;

    // ── Command framing ───────────────────────────────────────────────────────

    /**
     * Builds a KT command frame.
     * Format: ['K'] [length] [0x01] [cmdId] [params...] [0xFF]
     */
    public static byte[] buildCommand(int cmdId, byte... params) {
        // The array is one byte longer than the stored length, so the length counts every byte
        // after the prefix; buildCommand(0x10, (byte) 5) gives ['K', 5, 0x01, 0x10, 5, 0xFF].
        byte[] cmd = new byte[4 + 1 + params.length];
        cmd[0] = KT_COMMAND_PREFIX;
        cmd[1] = (byte) (4 + params.length);
        cmd[2] = 0x01;
        cmd[3] = (byte) cmdId;
        if (params.length > 0) {
            System.arraycopy(params, 0, cmd, 4, params.length);
        }
        cmd[4 + params.length] = (byte) 0xFF;
        return cmd;
    }

    // ── Response classification ───────────────────────────────────────────────

    /** Classifies a frame: RESPONSE, KT_REPLY or FRAME_UNKNOWN. */
    public static int frameType(byte[] data) {
        if (data.length < 2) return FRAME_UNKNOWN;
        int i = 0;
        // One leading byte equal to FRAME_PREFIX_0 or the KT prefix is skipped, so the header or
        // the 0x80 marker may start at index 0 or 1.
        if (data[0] == FRAME_PREFIX_0 || data[0] == KT_COMMAND_PREFIX) i += 1;
        if (data.length - i >= 2
                && data[i]     == FRAME_HDR_0
                && data[i + 1] == FRAME_HDR_1) return RESPONSE;
        // A KT reply is recognised only by 0x80 in the second byte after the optional prefix,
        // which is where requestInfo places 0x80 in its request.
        if (data.length - i >= 2 && (data[i + 1] & 0xFF) == 0x80) return KT_REPLY;
        return FRAME_UNKNOWN;
    }

    // ── Response parsing ──────────────────────────────────────────────────────

    public static Kt1213Response parseResponse(byte[] data) {
        int offset = 0;
        // Only FRAME_PREFIX_0 is skipped here, not the KT prefix; the header, type, length,
        // address and value fields need at least eight bytes from the header.
        if (data.length > 0 && data[0] == FRAME_PREFIX_0) offset = 1;
        if (data.length - offset < 8) return null;
        if (data[offset] != FRAME_HDR_0 || data[offset + 1] != FRAME_HDR_1) return null;

        Kt1213Response r = new Kt1213Response();
        // The top two bits of the type byte hold the sequence number that writeParam puts there,
        // so the mask leaves the bare type: 0x81 reads as 1.
        r.type    = data[offset + OFFSET_TYPE]    & 0x3F;
        r.length  = data[offset + OFFSET_LENGTH]  & 0xFF;
        r.address = data[offset + OFFSET_ADDRESS]  & 0xFF;

        if (r.type == RESP_WRITE_ACK) {
            r.value = data[offset + OFFSET_VALUE] & 0xFF;
            // The checksum sits right after length bytes counted from the address; a frame too
            // short to hold both checksum bytes is returned marked invalid instead of as null.
            int crcOffset = offset + OFFSET_ADDRESS + r.length;
            if (data.length < crcOffset + 2) { r.valid = false; }
            else {
                int calc = calculateChecksum(data, offset + OFFSET_ADDRESS, r.length);
                r.valid = (calc & 0xFFFF) == ((data[crcOffset] & 0xFF) | ((data[crcOffset + 1] & 0xFF) << 8));
            }
            return r;
        } else {
            // data frame: payload = bytes after meta(4) up to (not including) CRC.
            int expectedPayload = Math.max(0, r.length - DATA_META_SIZE);
            int available = Math.max(0, data.length - offset - OFFSET_PAYLOAD);
            r.payload = Arrays.copyOfRange(data,
                    offset + OFFSET_PAYLOAD,
                    offset + OFFSET_PAYLOAD + Math.min(expectedPayload, available));
            int crcOffset = offset + OFFSET_ADDRESS + r.length;
            if (data.length < crcOffset + 2) { r.valid = false; }
            else {
                int calc = calculateChecksum(data, offset + OFFSET_ADDRESS, r.length);
                r.valid = (calc & 0xFFFF) == ((data[crcOffset] & 0xFF) | ((data[crcOffset + 1] & 0xFF) << 8));
            }
            return r;
        }
    }

    // ── CRC ───────────────────────────────────────────────────────────────────
    // Table-driven 16-bit checksum over Crc16Table.

    static int calculateChecksum(byte[] data, int offset, int byteCount) {
        // Each byte is XORed with the low byte of the running value to pick a table entry, which
        // is XORed into the value shifted right by eight; the result is not masked, so callers
        // compare only its low 16 bits.
        int crc = 0;
        for (int i = 0; i < byteCount; i++) {
            int index = (data[offset + i] ^ crc) & 0xFF;
            crc = ((crc >> 8) & 0xFF) ^ Crc16Table.TABLE[index];
        }
        return crc;
    }

    // ── KT-style reply parser (used by requestInfo/readFirmwareVersion path) ──

    /**
     * Parses a KT-style reply: status byte then data bytes, optionally trailed by
     * a 0xFF byte, which is dropped.
     */
    public static Kt1213Reply parseReply(byte[] buf) {
        if (buf == null || buf.length < 3) return null;
        int i = 0;
        // After the optional 'K' prefix, the status is the third byte, following the length byte
        // and the 0x80 marker that frameType checks.
        if (buf[0] == KT_COMMAND_PREFIX) i += 1;
        if (buf.length - i < 3) return null;
        Kt1213Reply reply = new Kt1213Reply();
        reply.status = buf[i + 2] & 0xFF;
        int dataEnd = buf.length;
        // The trailing 0xFF is dropped only when at least one byte follows the status; [K, len,
        // 0x80, 6, '1', '.', '0', 0xFF] yields status 6 and data "1.0".
        if (buf.length > i + 3 && buf[buf.length - 1] == (byte) 0xFF) dataEnd -= 1;
        reply.data = Arrays.copyOfRange(buf, i + 3, dataEnd);
        return reply;
    }
}
