/*
 * Encodes and decodes the device's fixed-layout frames and EQ payloads. buildFrame writes header
 * 0x4B, a type, a command and a length byte, then zero-pads to at least 64 bytes. parseResponse
 * checks the same header and type and slices out the data field. The EQ helpers convert between
 * doubles and little-endian Q8.8 fields at offsets 24 to 29, and toHex formats bytes for the TX
 * and RX debug log.
 */
package com.melnemex.sdk.cube01.protocol;

import com.melnemex.sdk.cube01.model.WpCube01EqGroup;

import java.util.Arrays;

public abstract class Cube01Codec {
    /** 帧头 */
    public static final int FRAME_HEADER = 0x4B;
    public static final int TYPE_COMMAND = 0x01;
    public static final int TYPE_RESPONSE = 0x80;
    /** 最小帧长 */
    public static final int FRAME_LEN = 64;

    /** BUILD frame. */
    public static byte[] buildFrame(int type, int cmd, byte[] data) {
        int dataLen = data != null ? data.length : 0;
        // The length byte counts the data plus two more bytes, which are left zero; parseResponse
        // drops those two again. For 3 data bytes, payloadLen is 5 and the frame is max(9, 64) =
        // 64 bytes.
        int payloadLen = 2 + dataLen;
        int frameLen = Math.max(4 + payloadLen, FRAME_LEN);
        byte[] frame = new byte[frameLen];

        frame[0] = (byte) FRAME_HEADER;
        frame[1] = (byte) type;
        frame[2] = (byte) cmd;
        // Only the low 8 bits are stored, so data longer than 253 bytes wraps the length byte.
        frame[3] = (byte) (payloadLen & 0xFF);
        if (dataLen > 0) {
            System.arraycopy(data, 0, frame, 4, dataLen);
        }
        return frame;
    }

    /** PARSE frame. */
    public static BleResponse parseResponse(byte[] buf) {
        if (buf == null) {
            return null;
        }
        int bufLen = buf.length;
        // Six bytes is the least a frame can be: four header bytes plus the two trailing bytes
        // that the length always counts.
        if (bufLen < 6) {
            return null;
        }
        if ((buf[0] & 0xFF) != FRAME_HEADER) {
            return null;
        }
        int type = buf[1] & 0xFF;
        if (type != TYPE_COMMAND && type != TYPE_RESPONSE) {
            return null;
        }
        int cmd = buf[2] & 0xFF;
        int payloadLen = buf[3] & 0xFF;
        if (payloadLen < 2) {
            return null;
        }
        // The declared length is cut back to what was received. For example, length byte 10 in a
        // 64-byte buffer gives frameLen 14 and data bytes 4 to 11 (8 bytes).
        int frameLen = Math.min(4 + payloadLen, bufLen);
        if (frameLen - 4 < 2) {
            return null;
        }
        int dataFieldLen = frameLen - 6;
        byte[] data = dataFieldLen > 0 ? Arrays.copyOfRange(buf, 4, frameLen - 2) : new byte[0];
        // raw copies the whole buffer, padding included, not only the declared frame.
        return new BleResponse(cmd, data, Arrays.copyOf(buf, buf.length));
    }

    /** TO_Q_8_8. */
    public static short toFixed(double value) {
        // Multiplies by 256, rounds, then clamps to the signed 16-bit range: 1.5 gives 384, and
        // 200.0 gives 51200, which clamps to 32767.
        double scaled = Math.round(value * 256.0);
        if (scaled > 32767.0) scaled = 32767.0;
        if (scaled < -32768.0) scaled = -32768.0;
        return (short) scaled;
    }

    /** PARSE eq group. */
    public static WpCube01EqGroup parseEqGroup(byte[] data, boolean isMicEq) {
        // 33 bytes covers offsets 0 to 32; bytes 0, 2 and 3 are never read.
        if (data == null || data.length < 33) {
            return null;
        }

        WpCube01EqGroup g = new WpCube01EqGroup();
        g.adc = isMicEq;
        g.filterIdx = data[1] & 0xFF;
        g.coeff = Arrays.copyOfRange(data, 4, 24);

        g.freq = readUnsigned16(24, data);
        // q is read as unsigned, but gain is signed 16-bit: bytes 00 FD give -768, which is -3.0
        // dB.
        g.q = readUnsigned16(26, data) / 256.0;
        short gainRaw = (short) ((data[28] & 0xFF) | ((data[29] & 0xFF) << 8));
        g.gain = gainRaw / 256.0;
        g.filterType = data[30] & 0xFF;
        // Unlike its neighbours, offset is not masked, so byte 0xFF becomes -1.
        g.offset = data[31];
        g.eqNum = data[32] & 0xFF;

        g.rawPayload = Arrays.copyOf(data, data.length);
        return g;
    }

    public static int readUnsigned16(int offset, byte[] data) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * 构建 EQ_GROUP 写入帧
     *
     * <pre>
     * [0x00] [eqIdx] [0x00 0x00] [coeff0..coeff19(20B)] [freqL freqH] [qL qH] [gainL gainH] [filterType] [offset] [eqNum]
     * </pre>
     */
    public static byte[] buildEqPacket(int eqIdx, byte[] coeff, int freq, double q, double gain,
                                      int filterType, int offset, int eqNum) {
        // Only bytes 0 to 32 of the 58 are set and the rest stay zero. Coefficient bytes past 20
        // are ignored, and a shorter array leaves zeros.
        byte[] data = new byte[58];
        data[0] = 0;
        data[1] = (byte) (eqIdx & 0xFF);
        data[2] = 0;
        data[3] = 0;
        if (coeff != null) {
            System.arraycopy(coeff, 0, data, 4, Math.min(coeff.length, 20));
        }
        // Same Q8.8 scaling as toFixed but without clamping; only the low 16 bits are written,
        // little-endian. q 0.707 gives 181, written as B5 00, and parseEqGroup reads it back.
        int qFixed = (int) Math.round(q * 256.0);
        int gainFixed = (int) Math.round(gain * 256.0);
        // freq is written as its low 16 bits, little-endian: 1000 Hz gives E8 03.
        data[24] = (byte) (freq & 0xFF);
        data[25] = (byte) ((freq >> 8) & 0xFF);
        data[26] = (byte) (qFixed & 0xFF);
        data[27] = (byte) ((qFixed >> 8) & 0xFF);
        data[28] = (byte) (gainFixed & 0xFF);
        data[29] = (byte) ((gainFixed >> 8) & 0xFF);
        // filterType and offset are cast to a byte with no range check.
        data[30] = (byte) filterType;
        data[31] = (byte) offset;
        data[32] = (byte) (eqNum & 0xFF);
        return data;
    }

    /** TO_HEX. */
    public static String toHex(byte[] buf) {
        // Each byte becomes two uppercase hex digits and a space, and trim drops the last space,
        // so {0x4B, 0x01} gives "4B 01".
        StringBuilder sb = new StringBuilder(buf.length * 3);
        for (byte b : buf) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }
}
