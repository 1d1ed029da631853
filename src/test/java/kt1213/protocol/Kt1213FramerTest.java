/*
 * Checks Kt1213Framer's checksum and response parsing against a CRC-16/ARC written here bit by
 * bit. The response helper builds frames with the checksum over the body only. Each test compares
 * the framer with this separate reference.
 */
package kt1213.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class Kt1213FramerTest {

    /** CRC-16/ARC computed bit by bit, independent of the table. */
    private static int crcArc(byte[] data, int offset, int count) {
        // CRC-16/ARC starts from zero, uses the reflected polynomial 0xA001 and takes each byte's
        // low bit first.
        int crc = 0;
        for (int i = offset; i < offset + count; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // Shift right, and when the bit shifted out was 1, fold in the polynomial.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** Response frame: [0x57] 5A A5 type len body.. crcLo crcHi, CRC over body (len bytes). */
    private static byte[] response(int type, int... body) {
        // One prefix byte, four header bytes (two magic bytes, type, length), the body and two CRC
        // bytes, so a 4-byte body gives 11 bytes.
        byte[] f = new byte[1 + 4 + body.length + 2];
        f[0] = Kt1213Framer.FRAME_PREFIX_0;
        f[1] = Kt1213Framer.FRAME_HDR_0;
        f[2] = Kt1213Framer.FRAME_HDR_1;
        f[3] = (byte) type;
        f[4] = (byte) body.length;
        for (int i = 0; i < body.length; i++) {
            f[5 + i] = (byte) body[i];
        }
        // The CRC covers only the body from offset 5, not the prefix or header, and is stored low
        // byte first.
        int crc = crcArc(f, 5, body.length);
        f[5 + body.length] = (byte) crc;
        f[6 + body.length] = (byte) (crc >> 8);
        return f;
    }

    @Test
    public void checksumIsCrc16Arc() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // 0xBB3D is the standard CRC-16/ARC check value for the ASCII digits 123456789; the mask
        // drops any sign bits of the returned int.
        assertEquals(0xBB3D, Kt1213Framer.calculateChecksum(check, 0, check.length) & 0xFFFF);
        byte[] one = new byte[1];
        // Every possible single byte value is compared with the bit-by-bit reference.
        for (int b = 0; b < 256; b++) {
            one[0] = (byte) b;
            assertEquals(crcArc(one, 0, 1), Kt1213Framer.calculateChecksum(one, 0, 1) & 0xFFFF);
        }
    }

    @Test
    public void responsesParseAndAreValidOnlyWithMatchingCrc() {
        // Write ACK (type 2, sequence bits set): address 0x21, value 0.
        byte[] ack = response(0xC2, 0x21, 0x80, 0x00, 0x00);
        assertEquals(Kt1213Framer.RESPONSE, Kt1213Framer.frameType(ack));
        Kt1213Response r = Kt1213Framer.parseResponse(ack);
        assertEquals(Kt1213Framer.RESP_WRITE_ACK, r.type);
        assertEquals(0x21, r.address);
        assertEquals(0, r.value);
        assertTrue(r.valid);

        // Index 7 is the third body byte, so changing it leaves the stored CRC stale and the frame
        // must parse as invalid.
        ack[7] = 5;
        assertFalse(Kt1213Framer.parseResponse(ack).valid);

        // Data response (type 4): 4 meta bytes, then the payload.
        byte[] data = response(4, 0x21, 0x80, 0x00, 0x00, 0x11, 0x22, 0x33);
        // The parser must skip the four meta bytes, leaving only the last three body bytes as the
        // payload.
        Kt1213Response d = Kt1213Framer.parseResponse(data);
        assertEquals(Kt1213Framer.RESP_DATA_RESP, d.type);
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33}, d.payload);
        assertTrue(d.valid);
    }
}
