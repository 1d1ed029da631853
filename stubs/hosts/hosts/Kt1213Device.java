// Stand-in for a KT1213 / MT2000 sound card (schemes 26, 28, 2801): the two frame kinds of
// kt1213.protocol, which WpKT1213MT2000DeviceApi writes through MBConnection.
//  - Parameter frames: 'W' '?' 0x5A 0xA5, control byte (low bits 1 = write, 3 = read), size,
//    parameter tag (0x48 DAC EQ, 0x42 mic EQ, 0x53 mic gain, 0x55 AINS, 0x44/0x45 volume, 0x46
//    surround/reverb, 0x4A virtual bass, 0x4C compressor, 0x50 limiter), page, offset (2 bytes),
//    value bytes, then a CRC-16/ARC over tag..value. A write with a matching CRC is kept at its
//    offset in the tag's parameter block and acknowledged 0x5A 0xA5 0x02 (write ack), 4, tag,
//    page, 0 (status ok), 0, CRC; a bad CRC gets no answer (the app resends). A write with no
//    value bytes is counted as a commit of that tag. A read is answered 0x5A 0xA5 0x04 (data),
//    4 + n, tag, page, 0, 0, the block's n bytes (zeros where nothing was set), CRC; a block
//    longer than one 64-byte report continues in the following reads.
//  - KT commands: 'K', length, 0x01, id, parameters, 0xFF - 0 effect index, 1 save to flash,
//    2 erase EQ flash (0xFF = all: EQ blocks, tags and effect index go back to zero), 3 EQ tag,
//    5 mic EQ tag; no answer. KT requests 'K', length, 0x80, address, zeros, 0xFF are answered
//    'K', length, 0x80, address, data, 0xFF: address 6 the firmware version ("1.0.0"), 0 and 4
//    the effect index, 3 and 5 [0, tag].
//
// Read back: effectIndex(), eqTag(), adcEqTag(), eqBands(dac), adcGain(), params(tag),
// commits(tag), saves(), erases().
package hosts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Kt1213Device extends UsbStandIn {

    public static final int TAG_EQ = 0x48;
    public static final int TAG_ADC_EQ = 0x42;
    public static final int TAG_ADC_GAIN = 0x53;
    public static final int TAG_AINS = 0x55;

    /** Block sizes the app's readers expect, for blocks nothing was written to. */
    private static final Map<Integer, Integer> BLOCK_SIZES = new HashMap<>();

    static {
        BLOCK_SIZES.put(TAG_EQ, 150);
        BLOCK_SIZES.put(TAG_ADC_EQ, 150);
        BLOCK_SIZES.put(TAG_ADC_GAIN, 2);
        BLOCK_SIZES.put(TAG_AINS, 1);
        BLOCK_SIZES.put(0x44, 2);
        BLOCK_SIZES.put(0x45, 2);
        BLOCK_SIZES.put(0x46, 24);
        BLOCK_SIZES.put(0x4A, 7);
        BLOCK_SIZES.put(0x4C, 13);
        BLOCK_SIZES.put(0x50, 18);
    }

    private final Map<Integer, byte[]> blocks = new HashMap<>();
    private final Map<Integer, Integer> commits = new HashMap<>();
    private int effectIndex;
    private int eqTag;
    private int adcEqTag;
    private int saves;
    private int erases;
    private String version = "1.0.0";

    public Kt1213Device(int scheme, int vid, int pid, String deviceName) {
        super(scheme, vid, pid, deviceName, "USB Audio KT1213");
    }

    // ===== Read-back =====

    public synchronized int effectIndex() {
        return effectIndex;
    }

    public synchronized int eqTag() {
        return eqTag;
    }

    public synchronized int adcEqTag() {
        return adcEqTag;
    }

    /** The DAC (0x48) or mic (0x42) EQ bands written, 10 bytes each: freq, Q, gain, type, 1. */
    public synchronized List<Band> eqBands(boolean dac) {
        byte[] b = blocks.get(dac ? TAG_EQ : TAG_ADC_EQ);
        List<Band> out = new ArrayList<>();
        for (int i = 0; b != null && (i + 1) * 10 <= b.length && b[i * 10 + 9] == 1; i++) {
            int base = i * 10;
            out.add(new Band(s32(b, base) / 10, s16(b, base + 6) / 10.0, u16(b, base + 4) / 1000.0, b[base + 8] & 0xFF));
        }
        return out;
    }

    /** The mic gain the app wrote (signed byte at offset 0 of tag 0x53). */
    public synchronized int adcGain() {
        byte[] b = blocks.get(TAG_ADC_GAIN);
        return b == null ? 0 : b[0];
    }

    /** A copy of a parameter block as written; null when nothing was written to it. */
    public synchronized byte[] params(int tag) {
        byte[] b = blocks.get(tag);
        return b == null ? null : b.clone();
    }

    /** How many value-less writes (commits) a tag received. */
    public synchronized int commits(int tag) {
        Integer n = commits.get(tag);
        return n == null ? 0 : n;
    }

    public synchronized int saves() {
        return saves;
    }

    public synchronized int erases() {
        return erases;
    }

    public synchronized void setVersion(String version) {
        this.version = version;
    }

    public synchronized String version() {
        return version;
    }

    // ===== The protocol =====

    @Override
    protected void onFrame(byte[] f) {
        int h = f.length >= 4 && (f[0] & 0xFF) == 0x57 && f[1] == 0x3F ? 2 : 0;
        if (f.length >= h + 8 && (f[h] & 0xFF) == 0x5A && (f[h + 1] & 0xFF) == 0xA5) {
            int control = f[h + 2] & 0x3F;
            if (control == 1) {
                write(f, h);
            } else if (control == 3) {
                read(f[h + 4] & 0xFF, f[h + 5] & 0xFF);
            }
        } else if (f.length >= 4 && f[0] == 'K') {
            if ((f[2] & 0xFF) == 0x01) {
                command(f[3] & 0xFF, Arrays.copyOfRange(f, 4, Math.max(4, f.length - 1)));
            } else if ((f[2] & 0xFF) == 0x80) {
                info(f[3] & 0xFF);
            }
        }
    }

    private void write(byte[] f, int h) {
        int size = f[h + 3] & 0xFF;
        if (size < 4 || f.length < h + 4 + size + 2) {
            return;
        }
        if (crc(f, h + 4, size) != u16(f, h + 4 + size)) {
            return;
        }
        int tag = f[h + 4] & 0xFF;
        int page = f[h + 5] & 0xFF;
        int offset = u16(f, h + 6);
        int n = size - 4;
        if (n == 0) {
            commits.merge(tag, 1, Integer::sum);
        } else {
            byte[] b = blocks.get(tag);
            if (b == null || b.length < offset + n) {
                b = Arrays.copyOf(b == null ? new byte[0] : b, Math.max(offset + n, size(tag)));
                blocks.put(tag, b);
            }
            System.arraycopy(f, h + 8, b, offset, n);
        }
        byte[] ack = {0x5A, (byte) 0xA5, 0x02, 4, (byte) tag, (byte) page, 0, 0, 0, 0};
        put16(ack, 8, crc(ack, 4, 4));
        reply(ack);
    }

    private void read(int tag, int page) {
        byte[] b = blocks.get(tag);
        byte[] payload = b != null ? Arrays.copyOf(b, Math.max(b.length, size(tag))) : new byte[size(tag)];
        byte[] frame = new byte[8 + payload.length + 2];
        frame[0] = 0x5A;
        frame[1] = (byte) 0xA5;
        frame[2] = 0x04;
        frame[3] = (byte) (4 + payload.length);
        frame[4] = (byte) tag;
        frame[5] = (byte) page;
        System.arraycopy(payload, 0, frame, 8, payload.length);
        put16(frame, 8 + payload.length, crc(frame, 4, 4 + payload.length));
        List<byte[]> chunks = new ArrayList<>();
        for (int at = 0; at < frame.length; at += 64) {
            chunks.add(Arrays.copyOfRange(frame, at, Math.min(frame.length, at + 64)));
        }
        reply(chunks.toArray(new byte[0][]));
    }

    private void command(int id, byte[] params) {
        int p0 = params.length > 0 ? params[0] & 0xFF : 0;
        int p1 = params.length > 1 ? params[1] & 0xFF : 0;
        switch (id) {
            case 0x00:
                effectIndex = p0;
                break;
            case 0x01:
                saves++;
                break;
            case 0x02:
                erases++;
                if (p0 == 0xFF) {
                    blocks.remove(TAG_EQ);
                    blocks.remove(TAG_ADC_EQ);
                    eqTag = 0;
                    adcEqTag = 0;
                    effectIndex = 0;
                }
                break;
            case 0x03:
                eqTag = p1;
                break;
            case 0x05:
                adcEqTag = p1;
                break;
            default:
                break;
        }
    }

    private void info(int address) {
        byte[] data;
        switch (address) {
            case 0x06:
                data = version.getBytes(StandardCharsets.US_ASCII);
                break;
            case 0x00:
            case 0x04:
                data = new byte[] {(byte) effectIndex};
                break;
            case 0x03:
                data = new byte[] {0, (byte) eqTag};
                break;
            case 0x05:
                data = new byte[] {0, (byte) adcEqTag};
                break;
            default:
                data = new byte[0];
                break;
        }
        byte[] r = new byte[5 + data.length];
        r[0] = 'K';
        r[1] = (byte) (4 + data.length);
        r[2] = (byte) 0x80;
        r[3] = (byte) address;
        System.arraycopy(data, 0, r, 4, data.length);
        r[r.length - 1] = (byte) 0xFF;
        reply(r);
    }

    private static int size(int tag) {
        Integer n = BLOCK_SIZES.get(tag);
        return n == null ? 4 : n;
    }

    /** CRC-16/ARC: polynomial 0x8005 taken least significant bit first (0xA001), start 0. */
    private static int crc(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc & 0xFFFF;
    }
}
