// Stand-in for a CB sound card (CB base schemes 11/13/20, CB1300 scheme 21): the HID register
// protocol of com.melnemex.sdk.cb.base and .cb1300, as WPCBDataSender drives it over MBConnection.
// Every frame is 0x4B, then 0x01 (write) or 0x80 (read), the command, a length and the data from
// byte 4. A write is taken silently (the app reads no acknowledgement; the transfer's byte count
// is its result) and kept per command - per filter for the EQ commands (0x09 DAC, 0x1A base ADC,
// 0xDA CB1300 ADC; filter index in byte 5), per channel for the sound controls (0x16) and the
// sound-source positions (0x25; channel in byte 4). A read gets one 64-byte report: the last
// write of that command (of that channel or filter) echoed with 0x80 in byte 1 - so the EQ read
// (0x09) carries the band asked for, with its selected-EQ tag in byte 36 - or zeros where nothing
// was set; the firmware version (0x0C) answers "1.0" in bytes 4-6.
//
// Read back what the app set: eqBands(), adcEqBands(), eqTag(), dacOffset(), adcOffset(), enc(),
// monitor(), workMode(), outputMode(), filterMode(), soundControl(channel), reverbOn(),
// reverbLevel(), threeDOn(), threeDType(), threeDGain(), soundPosition(deviceChannel), and
// writes(cmd) for the commands that only act (0x01 save to flash, 0x05 reset EQ, 0x0A apply EQ,
// 0x17 clear device data).
package hosts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CbDevice extends UsbStandIn {

    public static final int CMD_SAVE_FLASH = 0x01;
    public static final int CMD_ADC_OFFSET = 0x02;
    public static final int CMD_DAC_OFFSET = 0x03;
    public static final int CMD_RESET_EQ = 0x05;
    public static final int CMD_EQ = 0x09;
    public static final int CMD_APPLY_EQ = 0x0A;
    public static final int CMD_VERSION = 0x0C;
    public static final int CMD_FILTER_MODE = 0x11;
    public static final int CMD_SOUND_CONTROL = 0x16;
    public static final int CMD_CLEAR = 0x17;
    public static final int CMD_OUTPUT_MODE = 0x19;
    public static final int CMD_ADC_EQ = 0x1A;
    public static final int CMD_ENC = 0x1B;
    public static final int CMD_WORK_MODE = 0x1D;
    public static final int CMD_3D_SWITCH = 0x22;
    public static final int CMD_3D_TYPE = 0x23;
    public static final int CMD_3D_GAIN = 0x24;
    public static final int CMD_SOUND_POSITION = 0x25;
    public static final int CMD_REVERB = 0x26;
    public static final int CMD_MONITOR = 0x60;
    public static final int CMD_CB1300_3D_TYPE = 0xD3;
    public static final int CMD_CB1300_ADC_EQ = 0xDA;

    private final Map<Integer, byte[]> kept = new HashMap<>();
    private final Map<Integer, byte[]> lastOf = new HashMap<>();
    private final Map<Integer, Integer> writes = new HashMap<>();
    private String version = "1.0";

    public CbDevice(int scheme, int vid, int pid, String deviceName) {
        super(scheme, vid, pid, deviceName, "USB Audio CB");
    }

    // ===== Read-back =====

    /** The DAC EQ bands the app wrote, by filter index. */
    public synchronized List<Band> eqBands() {
        return bands(CMD_EQ);
    }

    /** The ADC (microphone) EQ bands the app wrote, by filter index. */
    public synchronized List<Band> adcEqBands() {
        List<Band> cb1300 = bands(CMD_CB1300_ADC_EQ);
        return cb1300.isEmpty() ? bands(CMD_ADC_EQ) : cb1300;
    }

    /** Byte 36 (selected EQ tag) of the last DAC EQ band written; -1 when none. */
    public synchronized int eqTag() {
        byte[] f = lastOf.get(CMD_EQ);
        return f == null ? -1 : f[36] & 0xFF;
    }

    /** The DAC gain offset in dB (8.8 fixed point on the wire). */
    public synchronized int dacOffset() {
        return Math.round(s16(data(CMD_DAC_OFFSET, 0), 4) / 256f);
    }

    /** The ADC (microphone) gain offset in dB. */
    public synchronized float adcOffset() {
        return s16(data(CMD_ADC_OFFSET, 0), 4) / 256f;
    }

    public synchronized int enc() {
        return data(CMD_ENC, 0)[4] & 0xFF;
    }

    public synchronized int monitor() {
        return data(CMD_MONITOR, 0)[4] & 0xFF;
    }

    public synchronized int workMode() {
        return data(CMD_WORK_MODE, 0)[4] & 0xFF;
    }

    public synchronized int outputMode() {
        return data(CMD_OUTPUT_MODE, 0)[4] & 0xFF;
    }

    public synchronized int filterMode() {
        return data(CMD_FILTER_MODE, 0)[4] & 0xFF;
    }

    /** The raw level of a sound-control channel (0 left, 1 right), high byte first. */
    public synchronized int soundControl(int channel) {
        byte[] f = data(CMD_SOUND_CONTROL, channel);
        return ((f[6] & 0xFF) << 8) | (f[7] & 0xFF);
    }

    public synchronized boolean reverbOn() {
        return data(CMD_REVERB, 0)[4] == 1;
    }

    public synchronized int reverbLevel() {
        return data(CMD_REVERB, 0)[5] & 0xFF;
    }

    public synchronized boolean threeDOn() {
        return data(CMD_3D_SWITCH, 0)[4] == 1;
    }

    public synchronized int threeDType() {
        byte[] cb1300 = kept.get(key(CMD_CB1300_3D_TYPE, 0));
        return (cb1300 != null ? cb1300 : data(CMD_3D_TYPE, 0))[4] & 0xFF;
    }

    public synchronized int threeDGain() {
        return data(CMD_3D_GAIN, 0)[4];
    }

    /** The angle of a sound source, by the device's channel index 0-7. */
    public synchronized int soundPosition(int deviceChannel) {
        return u16(data(CMD_SOUND_POSITION, deviceChannel), 5);
    }

    /** How many write frames of this command the device received. */
    public synchronized int writes(int cmd) {
        Integer n = writes.get(cmd);
        return n == null ? 0 : n;
    }

    /** The version the device reports (3 ASCII bytes on the wire). */
    public synchronized void setVersion(String version) {
        this.version = version;
    }

    public synchronized String version() {
        return version;
    }

    // ===== The protocol =====

    @Override
    protected void onFrame(byte[] frame) {
        if (frame.length < 4 || frame[0] != 0x4B) {
            return;
        }
        int cmd = frame[2] & 0xFF;
        int selector = selector(cmd, frame);
        if ((frame[1] & 0xFF) == 0x01) {
            byte[] f = new byte[64];
            System.arraycopy(frame, 0, f, 0, Math.min(64, frame.length));
            kept.put(key(cmd, selector), f);
            lastOf.put(cmd, f);
            writes.merge(cmd, 1, Integer::sum);
        } else if ((frame[1] & 0xFF) == 0x80) {
            byte[] stored = kept.get(key(cmd, selector));
            byte[] r = new byte[64];
            if (stored != null) {
                System.arraycopy(stored, 0, r, 0, 64);
            } else {
                r[3] = frame[3];
                if (cmd == CMD_SOUND_CONTROL || cmd == CMD_SOUND_POSITION) {
                    r[4] = frame[4];
                }
                if (cmd == CMD_VERSION) {
                    byte[] v = version.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(v, 0, r, 4, Math.min(v.length, 56));
                }
            }
            r[0] = 0x4B;
            r[1] = (byte) 0x80;
            r[2] = (byte) cmd;
            reply(r);
        }
    }

    private static boolean isEq(int cmd) {
        return cmd == CMD_EQ || cmd == CMD_ADC_EQ || cmd == CMD_CB1300_ADC_EQ;
    }

    private static int selector(int cmd, byte[] frame) {
        if (cmd == CMD_SOUND_CONTROL || cmd == CMD_SOUND_POSITION) {
            return frame.length > 4 ? frame[4] & 0xFF : 0;
        }
        if (isEq(cmd)) {
            return frame.length > 5 ? frame[5] & 0xFF : 0;
        }
        return 0;
    }

    private static int key(int cmd, int selector) {
        return (cmd << 8) | selector;
    }

    private byte[] data(int cmd, int selector) {
        byte[] f = kept.get(key(cmd, selector));
        return f != null ? f : new byte[64];
    }

    private List<Band> bands(int cmd) {
        TreeMap<Integer, Band> byIndex = new TreeMap<>();
        for (Map.Entry<Integer, byte[]> e : kept.entrySet()) {
            if (e.getKey() >> 8 != cmd) {
                continue;
            }
            byte[] f = e.getValue();
            byIndex.put(e.getKey() & 0xFF, new Band(u16(f, 28), s16(f, 32) / 256.0, u16(f, 30) / 256.0, f[34] & 0xFF));
        }
        return new ArrayList<>(byIndex.values());
    }
}
