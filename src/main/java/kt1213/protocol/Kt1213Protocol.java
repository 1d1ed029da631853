/*
 * Drives the device over a WpDeviceConnection: each outgoing frame is logged as hex and sent, then
 * one reply is read, and the request is resent up to MAX_RETRIES times when that reply is missing
 * or unusable. writeParam sends checksummed register writes and returns the acknowledged value,
 * and setEqParams chains five such writes per EQ band. readData fetches a page and may reassemble
 * it through the shared assembler, while readFirmwareVersion goes through requestInfo and
 * Kt1213Framer.parseReply. The connection field must be set before any call, and streaming writes
 * advance the shared txSequence counter.
 */
package kt1213.protocol;

import android.util.Log;

import com.melnemex.sdk.common.WpDeviceConnection;
import com.melnemex.sdk.kt1213mt2000.WpKT1213MT2000DeviceCallback;
import com.melnemex.sdk.kt1213mt2000.model.WpEqParams;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Device commands sent over the WpDeviceConnection transport.
 */
public final class Kt1213Protocol {

    private static final String TAG = "KT1213MT2000";
    private static final int MAX_RETRIES = 2;

    private static final int ERR_WRITE_ACK_MISSING = -1;
    private static final int ERR_POST_WRITE_FAILED = -2;
    private static final int ERR_EQ_PARAMETERS_INVALID = -4;
    private static final int ERR_EQ_PARAMETERS_EMPTY = -4;
    private static final int ERR_PROTOCOL_REASON = -1;
    private static final int ERR_EMPTY_VERSION = -3;

    /**
     * The same page number is used for EQ writes and for the read request in readData.
     */
    private static final int PARAM_TAB = 128;

    /**
     * While this is null, writes return false and reads return null, each after logging an error.
     */
    public WpDeviceConnection connection;
    /**
     * This two-bit counter for streaming writes goes into the top bits of the control byte;
     * setEqParams resets it to 0.
     */
    public int txSequence = 0;
    public final PayloadAssembler assembler = new PayloadAssembler();

    // ── Transport ─────────────────────────────────────────────────────────────

    public final boolean writeBytes(byte[] bytes) {
        if (connection == null) {
            Log.e(TAG, "WpDeviceConnection is null when trying to write");
            return false;
        }
        StringBuilder hex = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) hex.append(String.format("%02X ", b));
        Log.d(TAG, "TX: " + hex.toString().trim());
        // The second argument is a fixed 300, whatever read timeout the caller uses.
        return connection.wpWrite(bytes, 300);
    }

    public final byte[] readResponse(int timeoutMs) {
        if (connection == null) {
            Log.e(TAG, "WpDeviceConnection is null when trying to read");
            return null;
        }
        // Each call makes one wpRead call; readData makes further calls to collect the fragments
        // of a long payload.
        byte[] resp = connection.wpRead(64, timeoutMs);
        String hex;
        if (resp == null) {
            hex = "null";
        } else {
            StringBuilder sb = new StringBuilder(resp.length * 3);
            for (byte b : resp) sb.append(String.format("%02X ", b));
            hex = sb.toString().trim();
        }
        Log.d(TAG, "RX: " + hex);
        return resp;
    }

    // ── Write params ──────────────────────────────────────────────────────────

    public final int writeParam(int deviceId, int page, int offset, byte[] valueBytes, boolean streaming) {
        // Non-streaming writes always use sequence 0 and leave the counter alone. A streaming
        // write takes the counter and advances it modulo 4 once per call, not once per retry, so
        // sequence 2 gives control byte (2 << 6) | 1 = 0x81.
        int seq = streaming ? txSequence : 0;
        if (streaming) txSequence = (seq + 1) % 4;
        int controlByte = (seq & 0x03) << 6 | 0x01;

        // payloadSize counts the address, page, two offset bytes and the value, and it serves as
        // both the length byte and the checksum span; a one-byte value gives payloadSize 5 and a
        // 13-byte frame with the checksum at indices 11 and 12.
        int payloadSize = 4 + valueBytes.length; // meta(4) + value
        byte[] frame = new byte[2 + 4 + payloadSize + 2]; // prefix + header + payload + CRC

        frame[0] = Kt1213Framer.FRAME_PREFIX_0;
        frame[1] = Kt1213Framer.FRAME_PREFIX_1;
        frame[2] = Kt1213Framer.FRAME_HDR_0;
        frame[3] = Kt1213Framer.FRAME_HDR_1;
        frame[4] = (byte) controlByte;
        frame[5] = (byte) payloadSize;
        frame[6] = (byte) deviceId;
        frame[7] = (byte) page;
        // The register offset is sent little-endian: offset 266 goes out as 0x0A, 0x01.
        frame[8] = (byte) (offset & 0xFF);
        frame[9] = (byte) ((offset >> 8) & 0xFF);
        if (valueBytes.length > 0) {
            System.arraycopy(valueBytes, 0, frame, 10, valueBytes.length);
        }

        // CRC over address..value, written little-endian after the payload.
        int crc = Kt1213Framer.calculateChecksum(frame, 6, payloadSize);
        frame[6 + payloadSize] = (byte) (crc & 0xFF);
        frame[7 + payloadSize] = (byte) (((crc & 0xFFFF) >> 8) & 0xFF);

        // A failed send returns -2 at once without a retry. An ack that is missing, malformed, for
        // another address or failing its checksum causes a resend, and -1 follows after
        // MAX_RETRIES attempts.
        for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
            if (!writeBytes(frame)) return ERR_POST_WRITE_FAILED;
            byte[] resp = readResponse(300);
            if (resp == null || Kt1213Framer.frameType(resp) != Kt1213Framer.RESPONSE) continue;
            Kt1213Response parsed = Kt1213Framer.parseResponse(resp);
            if (parsed != null && parsed.type == Kt1213Framer.RESP_WRITE_ACK
                    && parsed.address == deviceId && parsed.valid) {
                // This is the status byte from the ack, 0 to 255; setEqParams treats any value but
                // 0 as failure.
                return parsed.value;
            }
        }
        return ERR_WRITE_ACK_MISSING;
    }

    // ── Read data ─────────────────────────────────────────────────────────────

    public final byte[] readData(int deviceId) {
        // The request uses type 3 and length 8, then the address, page PARAM_TAB and offset 0,
        // with no checksum bytes.
        byte[] request = {Kt1213Framer.FRAME_PREFIX_0, Kt1213Framer.FRAME_PREFIX_1,
                Kt1213Framer.FRAME_HDR_0, Kt1213Framer.FRAME_HDR_1, 3, 8,
                (byte) deviceId, (byte) PARAM_TAB, 0x00, 0x00};

        for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
            if (!writeBytes(request)) return null;
            byte[] resp = readResponse(500);
            if (resp == null || Kt1213Framer.frameType(resp) != Kt1213Framer.RESPONSE) continue;
            Kt1213Response parsed = Kt1213Framer.parseResponse(resp);
            if (parsed == null || parsed.type != Kt1213Framer.RESP_DATA_RESP || parsed.address != deviceId) continue;

            // The data length leaves out the four meta bytes; a reply with length 4 or less
            // carries no data, so the request is sent again.
            int totalLength = parsed.length - 4;
            if (totalLength <= 0) continue;

            // A reply that holds the whole payload in one read is returned only when its checksum
            // matches, cut to exactly totalLength bytes; a bad checksum sends the request again.
            if (parsed.payload.length >= totalLength) {
                if (parsed.valid) {
                    return Arrays.copyOf(parsed.payload, totalLength);
                }
                continue;
            }

            // Payload spans several reads — assemble fragments until complete.
            assembler.expectedSize = totalLength;
            assembler.buffer = new ByteArrayOutputStream(totalLength);
            byte[] complete = assembler.append(parsed.payload);
            int idleCount = 0;
            // Up to 16 further reads are appended as raw bytes; a read that returns null ends the
            // wait, and the attempt loop then sends the request again.
            while (complete == null && idleCount < 16) {
                byte[] chunkResp = readResponse(500);
                if (chunkResp == null) break;
                complete = assembler.append(chunkResp);
                idleCount++;
            }
            // This clears the buffer when assembly fails; append clears it itself when the payload
            // completes.
            assembler.buffer = null;
            if (complete != null) return complete;
        }
        return null;
    }

    // ── Set EQ ────────────────────────────────────────────────────────────────

    public final void setEqParams(int deviceId, WpEqParams params, WpKT1213MT2000DeviceCallback callback) {
        // The callback is called on every path, so it must not be null.
        if (params == null || params.freqs == null || params.qs == null
                || params.gains == null || params.filterTypes == null) {
            callback.onWriteResult(deviceId, ERR_EQ_PARAMETERS_INVALID);
            return;
        }

        // Only as many bands as the shortest list holds are written; extra entries in longer lists
        // are ignored.
        int count = Math.min(Math.min(params.freqs.size(), params.qs.size()),
                             Math.min(params.gains.size(), params.filterTypes.size()));
        if (count <= 0) {
            callback.onWriteResult(deviceId, ERR_EQ_PARAMETERS_EMPTY);
            return;
        }

        // After the reset the writes use sequences 0, 1, 2, 3, 0 and so on, running on across the
        // five writes of each band.
        txSequence = 0;
        int resultCode = 0;
        for (int i = 0; i < count; i++) {
            // Each band takes ten bytes of the page: a 4-byte frequency at +0, Q at +4, gain at
            // +6, filter type at +8 and the byte 0x01 at +9.
            int base = i * 10;
            // The casts truncate toward zero: 1000.5 Hz becomes 10005, Q 0.707 becomes 707, and
            // gain -3.5 dB becomes -35, which is sent as 0xDD 0xFF.
            long freqDecihz  = (long) (params.freqs.get(i).doubleValue() * 10.0);
            int qMilli       = (int) (params.qs.get(i).doubleValue() * 1000.0);
            int gainDecidb   = (int) (params.gains.get(i).doubleValue() * 10.0);
            int filterTypeVal = params.filterTypes.get(i).intValue();

            resultCode = writeParam(deviceId, PARAM_TAB, base,
                    new byte[]{(byte)(freqDecihz), (byte)(freqDecihz >> 8),
                               (byte)(freqDecihz >> 16), (byte)(freqDecihz >> 24)}, true);
            // The first non-zero result, whether a device status or a negative error, stops the
            // batch, and later bands are not written.
            if (resultCode != 0) break;

            resultCode = writeParam(deviceId, PARAM_TAB, base + 4, encodeInt16(qMilli), true);
            if (resultCode != 0) break;

            resultCode = writeParam(deviceId, PARAM_TAB, base + 6, encodeInt16(gainDecidb), true);
            if (resultCode != 0) break;

            resultCode = writeParam(deviceId, PARAM_TAB, base + 8, new byte[]{(byte) filterTypeVal}, true);
            if (resultCode != 0) break;

            resultCode = writeParam(deviceId, PARAM_TAB, base + 9, new byte[]{0x01}, true);
            if (resultCode != 0) break;
        }

        // The callback gets 0 only when every write was acknowledged with 0.
        callback.onWriteResult(deviceId, resultCode);
    }

    // ── Read firmware version ─────────────────────────────────────────────────

    /**
     * Sends a KT-style info request and returns the first reply classified as a KT reply,
     * or null when writing fails or no such reply arrives.
     */
    public final byte[] requestInfo(int address, int infoType) {
        for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
            // Zero bytes, infoType of them, sit between the address and the 0xFF end marker, and
            // the length byte counts every byte after the prefix: requestInfo(6, 4) sends ['K', 8,
            // 0x80, 6, 0, 0, 0, 0, 0xFF].
            byte[] cmd = new byte[5 + infoType];
            cmd[0] = Kt1213Framer.KT_COMMAND_PREFIX;
            cmd[1] = (byte)(4 + infoType);
            cmd[2] = (byte) 0x80;
            cmd[3] = (byte) address;
            cmd[4 + infoType] = (byte) 0xFF; // end marker
            if (!writeBytes(cmd)) return null;
            byte[] resp = readResponse(500);
            // A reply of any other frame type is dropped, and the command is sent again.
            if (resp != null && Kt1213Framer.frameType(resp) == Kt1213Framer.KT_REPLY) return resp;
        }
        return null;
    }

    /**
     * Reads the firmware version as trimmed ASCII; reports -3 when the version is empty
     * and -1 when no usable reply arrives.
     */
    public final synchronized void readFirmwareVersion(WpKT1213MT2000DeviceCallback callback) {
        byte[] resp = requestInfo(6, 4);
        // parseReply returns null for a null array, so a failed request ends in the -1 report
        // below.
        Kt1213Reply reply = Kt1213Framer.parseReply(resp);
        // A usable reply must carry status 6 and at least one data byte.
        if (reply == null || reply.status != 6 || reply.data.length < 1) {
            callback.onFirmwareVersionRead(ERR_PROTOCOL_REASON, null);
            return;
        }
        // trim removes spaces and control characters at both ends, so a version made only of
        // spaces reports -3.
        String version = new String(reply.data, StandardCharsets.US_ASCII).trim();
        if (version.isEmpty()) {
            callback.onFirmwareVersionRead(ERR_EMPTY_VERSION, null);
            return;
        }
        callback.onFirmwareVersionRead(0, version);
    }

    // ── Encoding helpers ──────────────────────────────────────────────────────

    public static int readInt16(int offset, byte[] data) {
        // Bytes are read little-endian and sign-extended: 0xFE 0xFF gives 65534, which is returned
        // as -2.
        int v = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
        return v > 32767 ? v - 65536 : v;
    }

    public static int readUInt16(int offset, byte[] data) {
        // This is the same little-endian read without the sign step, giving a range of 0 to 65535.
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    public static byte[] encodeInt16(int value) {
        // The low byte comes first, and only the low 16 bits survive, so 70000 is sent as 0x70
        // 0x11.
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }
}
