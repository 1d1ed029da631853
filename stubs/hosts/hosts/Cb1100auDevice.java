// Stand-in for a CB1100AU sound card (scheme 24): the 32-byte HID reports (report id 0xCB) of
// com.melnemex.sdk.cb1100au. The app sends its EQ as one "EQ1#" buffer split over 9 reports
// (byte 1 = packet index 0-8, 30 payload bytes each): total gain (Q23, little-endian), one biquad
// of five Q-format words per section and a CRC-16/CCITT-FALSE at the end; a buffer whose CRC does
// not match is dropped. Outside such a transfer, byte 1 is a command: 0x01 writes the EQ tag
// (byte 2, save-to-flash flag in byte 4), 0x02 is the factory EQ reset, 0x80 reads the tag and is
// answered [0xCB, 0x80, tag]. Writes get no acknowledgement (the transfer's byte count is the
// result). The CB1100AU front end shares the connection with the CB base sender (the app
// initialises both for scheme 24), so CB frames (0x4B ...) are kept as CbDevice keeps them.
//
// Read back: totalGainDb(), sections(), coefficients(section), eqTag(), savedEqTag(),
// eqWrites(), factoryResets(), plus CbDevice's read-back for CB frames.
package hosts;

import java.util.Arrays;

public class Cb1100auDevice extends CbDevice {

    private static final int REPORT_ID = 0xCB;
    private static final int PACKETS = 9;
    private static final int PAYLOAD = 30;

    private byte[] eqBuffer;
    private int expectPacket;
    private byte[] lastEq;
    private int eqWrites;
    private int tag;
    private int savedTag;
    private int factoryResets;

    public Cb1100auDevice(int scheme, int vid, int pid, String deviceName) {
        super(scheme, vid, pid, deviceName);
    }

    // ===== Read-back =====

    /** The total gain of the last EQ buffer, in whole dB; 0 when none came. */
    public synchronized int totalGainDb() {
        if (lastEq == null) {
            return 0;
        }
        double linear = (s32(lastEq, 14) & 0xFFFFFFFFL) / (double) (1 << 23);
        return (int) Math.round(20 * Math.log10(linear));
    }

    /** How many biquad sections the last EQ buffer carried. */
    public synchronized int sections() {
        return lastEq == null ? 0 : lastEq[7] & 0xFF;
    }

    /** The five coefficient words of one section of the last EQ buffer; null when none came. */
    public synchronized int[] coefficients(int section) {
        if (lastEq == null || section < 0 || section >= sections()) {
            return null;
        }
        int[] c = new int[5];
        for (int i = 0; i < 5; i++) {
            c[i] = s32(lastEq, 18 + section * 20 + i * 4);
        }
        return c;
    }

    /** The EQ tag in use (0xFF = none). */
    public synchronized int eqTag() {
        return tag;
    }

    /** The EQ tag last saved to flash. */
    public synchronized int savedEqTag() {
        return savedTag;
    }

    /** How many complete EQ buffers (matching CRC) arrived. */
    public synchronized int eqWrites() {
        return eqWrites;
    }

    public synchronized int factoryResets() {
        return factoryResets;
    }

    // ===== The protocol =====

    @Override
    protected void onFrame(byte[] frame) {
        if (frame.length < 6 || (frame[0] & 0xFF) != REPORT_ID) {
            super.onFrame(frame);
            return;
        }
        int b1 = frame[1] & 0xFF;
        if (expectPacket > 0 && b1 == expectPacket) {
            System.arraycopy(frame, 2, eqBuffer, b1 * PAYLOAD, Math.min(PAYLOAD, frame.length - 2));
            expectPacket++;
            if (expectPacket == PACKETS) {
                expectPacket = 0;
                takeEq(eqBuffer);
            }
            return;
        }
        expectPacket = 0;
        if (b1 == 0 && frame[2] == 'E' && frame[3] == 'Q' && frame[4] == '1' && frame[5] == '#') {
            eqBuffer = new byte[PACKETS * PAYLOAD];
            System.arraycopy(frame, 2, eqBuffer, 0, Math.min(PAYLOAD, frame.length - 2));
            expectPacket = 1;
        } else if (b1 == 0x01) {
            tag = frame[2] & 0xFF;
            if (frame[4] == 0x01) {
                savedTag = tag;
            }
        } else if (b1 == 0x02) {
            factoryResets++;
            lastEq = null;
            tag = 0;
            savedTag = 0;
        } else if (b1 == 0x80) {
            byte[] r = new byte[32];
            r[0] = (byte) REPORT_ID;
            r[1] = (byte) 0x80;
            r[2] = (byte) tag;
            r[5] = (byte) 0xFF;
            reply(r);
        }
    }

    private void takeEq(byte[] buf) {
        int size = u16(buf, 4);
        int end = 6 + size;
        if (end > buf.length || size < 2) {
            return;
        }
        int crc = crc16(buf, end - 2);
        if (crc != u16(buf, end - 2)) {
            return;
        }
        lastEq = Arrays.copyOf(buf, end);
        eqWrites++;
    }

    /** CRC-16/CCITT-FALSE: polynomial 0x1021, start 0xFFFF, most significant bit first. */
    private static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
