// Stand-in for a KT sound card (schemes 17/22 KT02H20, 19/23 KT0231, 30 KT0230H, 999 KT0210):
// the 11-byte register frames of com.melnemex.sdk.kt.*, which WPKTDataSender routes by scheme.
// Frame: 0x4B, register, 0, 0, 0, marker, 0, value (4 bytes, little-endian). Marker 0x52 ('R')
// reads the register; 0x53 (save) and 0x63 (KT0230H flush) save to flash; 0x43 / 0x44 (KT0230H)
// erase the flash, which drops every value the app set; any other marker (0x57, 0x58, 0x31,
// 0x59...) writes the value to the register under that marker. Every frame is answered by one
// 11-byte frame echoing bytes 0-6: a read carries the register's last written value (under any
// marker) in bytes 7-10, a 0x59 frame (the monitor command of KT0231/KT0210, whose read and
// "off" write are the same bytes) carries the value it set, and any other write carries 0x4F
// ("O", the acknowledgement KT0230H checks). The version registers (0x04-0x05 on KT02H20/KT0210,
// 0x06-0x09 on KT0231/KT0230H) read as the ASCII of version() ("1.0.0").
//
// Read back what the app set, decoded as this scheme's chip lays it out: eqBands(dac),
// eqIndex(dac), dacGainDb(), adcGainDb(), monitor(), monitorCmd59(), saves(), erases(); or raw
// registers with register(marker, address).
package hosts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KtDevice extends UsbStandIn {

    /** The chip the app's sender speaks to for this scheme. */
    public enum Chip { KT02H20, KT0231, KT0230H, KT0210 }

    private static final int READ = 0x52;
    private static final int SAVE = 0x53;
    private static final int FLUSH = 0x63;
    private static final int ERASE = 0x43;
    private static final int ERASE_0230H = 0x44;
    private static final int MONITOR_59 = 0x59;
    private static final int ACK = 0x4F;

    private static final float[] DAC_GAIN_STEPS = {
            Float.NEGATIVE_INFINITY, -18, -16.5f, -15, -13.5f, -12, -10.5f, -9,
            -7.5f, -6, -4.5f, -3, -1.5f, 0, 1.5f, 3};
    private static final int[] ADC_GAIN_STEPS = {0, 6, 12, 18, 24, 30};

    private final Chip chip;
    private final Map<Integer, Integer> byMarker = new HashMap<>();
    private final Map<Integer, Integer> byAddress = new HashMap<>();
    private int saves;
    private int erases;
    private String version = "1.0.0";

    public KtDevice(int scheme, int vid, int pid, String deviceName) {
        super(scheme, vid, pid, deviceName, "USB Audio KT");
        this.chip = chipOf(scheme);
    }

    public static Chip chipOf(int scheme) {
        switch (scheme) {
            case 17:
            case 22:
                return Chip.KT02H20;
            case 19:
            case 23:
                return Chip.KT0231;
            case 30:
                return Chip.KT0230H;
            case 999:
                return Chip.KT0210;
            default:
                throw new IllegalArgumentException("not a KT scheme: " + scheme);
        }
    }

    // ===== Read-back =====

    public Chip chip() {
        return chip;
    }

    /** The value last written to a register under a marker; null when never written. */
    public synchronized Integer register(int marker, int address) {
        return byMarker.get(key(marker, address));
    }

    /** The DAC (dac = true) or ADC EQ bands as the app last wrote them. */
    public synchronized List<Band> eqBands(boolean dac) {
        int[] layout = eqLayout(dac);
        int base = layout[0];
        int marker = layout[1];
        int freqScale = layout[2];
        List<Band> out = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            Integer low = byMarker.get(key(marker, base + i * 2));
            Integer high = byMarker.get(key(marker, base + i * 2 + 1));
            if (low == null || high == null) {
                break;
            }
            int gain = (short) (low & 0xFFFF);
            int freq = ((low >>> 16) & 0xFFFF) * freqScale;
            int q = high & 0xFFFF;
            int type = (high >>> 16) & 0x07;
            out.add(new Band(freq, gain / 10.0, q / 1000.0, type));
        }
        return out;
    }

    /** The EQ group index (tag) the app wrote with the DAC or ADC EQ; -1 when none. */
    public synchronized int eqIndex(boolean dac) {
        Integer v;
        switch (chip) {
            case KT02H20:
                v = byMarker.get(key(dac ? 0x57 : 0x58, 0x02));
                break;
            case KT0231:
                v = byMarker.get(key(dac ? 0x57 : 0x58, 0x16));
                break;
            case KT0230H:
                v = byMarker.get(key(0x57, dac ? 0x70 : 0x71));
                break;
            default:
                v = byMarker.get(key(dac ? 0x57 : 0x58, 0x02));
                break;
        }
        return v == null ? -1 : v & 0xFF;
    }

    /** The DAC output gain in dB as the chip stores it (a step index or tenths of attenuation). */
    public synchronized float dacGainDb() {
        switch (chip) {
            case KT0231:
                return -value(0x57, 0x57) / 10f;
            case KT0230H:
                return -value(0x57, 0x79) / 10f;
            default: {
                int step = value(0x57, 0x3B);
                return step >= 0 && step < DAC_GAIN_STEPS.length ? DAC_GAIN_STEPS[step] : 0f;
            }
        }
    }

    /** The microphone (ADC) gain in dB, from the chip's gain step. */
    public synchronized int adcGainDb() {
        int step;
        switch (chip) {
            case KT0231:
                step = value(0x57, 0x56);
                break;
            case KT0230H:
                step = value(0x57, 0x78);
                break;
            case KT0210:
                step = ADC_GAIN_STEPS.length - 1 - value(0x57, 0x3A);
                break;
            default:
                step = value(0x57, 0x3A);
                break;
        }
        return step >= 0 && step < ADC_GAIN_STEPS.length ? ADC_GAIN_STEPS[step] : 0;
    }

    /** The monitor (ear return) switch, 0 or 1. */
    public synchronized int monitor() {
        return chip == Chip.KT0230H ? value(0x58, 0x7B) : value(0x57, 0x60);
    }

    /** The monitor switch of the 0x59 command (schemes 19/23 and 999). */
    public synchronized int monitorCmd59() {
        return value(MONITOR_59, 0x00);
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
    protected void onFrame(byte[] frame) {
        if (frame.length < 11 || frame[0] != 0x4B) {
            return;
        }
        int address = frame[1] & 0xFF;
        int marker = frame[5] & 0xFF;
        int value = s32(frame, 7);
        byte[] r = new byte[11];
        System.arraycopy(frame, 0, r, 0, 7);
        if (marker == READ) {
            put32(r, 7, read(address));
        } else if (marker == SAVE || marker == FLUSH) {
            saves++;
            r[7] = ACK;
        } else if (marker == ERASE || marker == ERASE_0230H) {
            erases++;
            byMarker.clear();
            byAddress.clear();
            r[7] = ACK;
        } else {
            byMarker.put(key(marker, address), value);
            byAddress.put(address, value);
            if (marker == MONITOR_59) {
                put32(r, 7, value);
            } else {
                r[7] = ACK;
            }
        }
        reply(r);
    }

    private int read(int address) {
        int[] versionRegs = chip == Chip.KT0231 || chip == Chip.KT0230H
                ? new int[] {0x06, 0x07, 0x08, 0x09} : new int[] {0x04, 0x05};
        for (int i = 0; i < versionRegs.length; i++) {
            if (versionRegs[i] == address) {
                byte[] v = version.getBytes(StandardCharsets.US_ASCII);
                byte[] word = new byte[4];
                for (int j = 0; j < 4; j++) {
                    int at = i * 4 + j;
                    word[j] = at < v.length ? v[at] : 0;
                }
                // KT02H20 / KT0210 take four characters from 0x04 and the fifth from byte 7 of 0x05.
                if (versionRegs.length == 2 && i == 1) {
                    word = new byte[] {v.length > 4 ? v[4] : 0, 0, 0, 0};
                }
                return s32(word, 0);
            }
        }
        Integer v = byAddress.get(address);
        return v == null ? 0 : v;
    }

    /** {first register, marker, frequency scale} of the DAC or ADC EQ of this chip. */
    private int[] eqLayout(boolean dac) {
        switch (chip) {
            case KT02H20:
                return dac ? new int[] {0x26, 0x57, 2} : new int[] {0x1A, 0x58, 2};
            case KT0231:
                return dac ? new int[] {0x35, 0x57, 1} : new int[] {0x53, 0x58, 1};
            case KT0230H:
                return dac ? new int[] {0x3D, 0x57, 1} : new int[] {0x5C, 0x58, 1};
            default:
                return dac ? new int[] {0x35, 0x31, 1} : new int[] {0x42, 0x31, 1};
        }
    }

    private int value(int marker, int address) {
        Integer v = byMarker.get(key(marker, address));
        return v == null ? 0 : v;
    }

    private static int key(int marker, int address) {
        return (marker << 8) | address;
    }
}
