// Stand-in for a DAH8972 Bluetooth microphone (scheme 29), a BlePeripheral: advertises 0xFF18,
// exposes service 0xFDB3 with the write characteristic 0xFF16 and the notify characteristic 0xFF18.
// It reads the frames the app writes ([seq][cmd][type 1][0][length][payload], possibly split in
// chunks), answers a read (cmd 0x27: [tag 0] pairs) with a type-2 frame of [tag][length][value]
// entries, takes the writes (0x20 EQ mode, 0x3D audio EQ, 0x3E DAC gain, 0x3F mic gain, 0x40 effect,
// 0x41 light, 0x42 mic EQ, 0x43 ENC, 0x44 mute, 0x45 DAC tag, 0x46 ADC tag, 0x47 save DAC / ADC
// params, 0x48 factory reset, 0x49 / 0x4A names, 0x4B latency, 0x4C monitor) without a reply, and
// reports each EQ-mode change in a type-3 frame of command 0x28. Flash keeps what was saved.
package hosts;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Emulates a Bluetooth peripheral that reassembles framed writes on one characteristic and answers
 * on a notify characteristic. onWrite appends each write to the leftover bytes in pending, then
 * takes off every complete frame whose five-byte header and declared payload length fit, hands it
 * to handle and keeps any partial tail for the next write; notifications go out only after the
 * lock is released. handle updates the live Settings for write commands, builds a tag-value reply
 * for reads, and sends a mode report when the EQ mode changes. A save copies the playback or
 * microphone half of live into flash, and a reset replaces both with defaults. onPowerOn reloads
 * live from flash and drops partial input, so only saved values survive a power cycle, while
 * change() applies one edit to both live and flash.
 */
public class Dah8972Peripheral extends BlePeripheral {

    public static final String ADDRESS = "C0:89:72:00:00:29";

    private static final UUID WRITE = uuid16(0xFF16);
    private static final UUID NOTIFY = uuid16(0xFF18);

    /** One EQ band as the app sends it: frequency Hz, Q, gain dB, filter type. */
    public static final class Band {
        public final float frequency;
        public final float q;
        public final float gainDb;
        public final int filterType;

        Band(float frequency, float q, float gainDb, int filterType) {
            this.frequency = frequency;
            this.q = q;
            this.gainDb = gainDb;
            this.filterType = filterType;
        }
    }

    /** The device's settings. */
    public static final class Settings {
        public int eqMode = 1;
        public int dacGain = 8;
        /** 0..30, 15 is 0 dB. */
        public int micGain = 15;
        public int effectAlgorithm;
        public int micMute;
        public int enc;
        public int dacTag;
        public int adcTag;
        public int ambientLight = 1;
        public int latencyMode;
        public int monitor;
        public float audioEqMarginDb;
        public List<Band> audioEq = new ArrayList<>();
        public float micEqMarginDb;
        public List<Band> micEq = new ArrayList<>();
        public String bleName = "";
        public String classicName = "";

        Settings copy() {
            Settings s = new Settings();
            s.eqMode = eqMode;
            s.dacGain = dacGain;
            s.micGain = micGain;
            s.effectAlgorithm = effectAlgorithm;
            s.micMute = micMute;
            s.enc = enc;
            s.dacTag = dacTag;
            s.adcTag = adcTag;
            s.ambientLight = ambientLight;
            s.latencyMode = latencyMode;
            s.monitor = monitor;
            s.audioEqMarginDb = audioEqMarginDb;
            s.audioEq = new ArrayList<>(audioEq);
            s.micEqMarginDb = micEqMarginDb;
            s.micEq = new ArrayList<>(micEq);
            s.bleName = bleName;
            s.classicName = classicName;
            return s;
        }

        /** The playback side, kept by "save DAC params". */
        void copyDacFrom(Settings s) {
            eqMode = s.eqMode;
            dacGain = s.dacGain;
            effectAlgorithm = s.effectAlgorithm;
            dacTag = s.dacTag;
            latencyMode = s.latencyMode;
            audioEqMarginDb = s.audioEqMarginDb;
            audioEq = new ArrayList<>(s.audioEq);
        }

        /** The microphone side, kept by "save ADC params". */
        void copyAdcFrom(Settings s) {
            micGain = s.micGain;
            micMute = s.micMute;
            enc = s.enc;
            adcTag = s.adcTag;
            monitor = s.monitor;
            micEqMarginDb = s.micEqMarginDb;
            micEq = new ArrayList<>(s.micEq);
        }
    }

    public volatile int vendorId = 0x3302;
    public volatile int productId = 0x89A1;
    public volatile int battery = 76;
    /** Link mode: 0 PC, 1 Bluetooth, 2 2.4G. */
    public volatile int connectionMode = 1;
    /** The largest frame the device takes in one write. */
    public volatile int maxPacketLength = 244;

    private Settings live = new Settings();
    private Settings flash = new Settings();
    private int dacSaves;
    private int adcSaves;
    private int factoryResets;
    private int reportSeq;
    private byte[] pending = new byte[0];

    public Dah8972Peripheral() {
        super(ADDRESS, "DAH8972 Mic", 0xFF18);
    }

    public synchronized Settings settings() {
        return live.copy();
    }

    public synchronized Settings flash() {
        return flash.copy();
    }

    /** Sets what the device holds before the app comes (what an earlier session left in flash). */
    public synchronized void change(Consumer<Settings> change) {
        change.accept(live);
        change.accept(flash);
    }

    public synchronized int dacSaves() {
        return dacSaves;
    }

    public synchronized int adcSaves() {
        return adcSaves;
    }

    public synchronized int factoryResets() {
        return factoryResets;
    }

    @Override
    protected synchronized void onPowerOn() {
        live = flash.copy();
        pending = new byte[0];
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Collections.singletonList(service(0xFDB3,
                characteristic(0xFF16, BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
                characteristic(0xFF18, BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (!WRITE.equals(characteristic)) {
            return;
        }
        List<byte[]> answers = new ArrayList<>();
        synchronized (this) {
            byte[] buf = Arrays.copyOf(pending, pending.length + value.length);
            System.arraycopy(value, 0, buf, pending.length, value.length);
            int off = 0;
            // [seq][cmd][type][0][length][payload]
            while (buf.length - off >= 5 && buf.length - off >= 5 + (buf[off + 4] & 0xFF)) {
                int seq = buf[off] & 0xFF;
                int cmd = buf[off + 1] & 0xFF;
                int len = buf[off + 4] & 0xFF;
                byte[] p = Arrays.copyOfRange(buf, off + 5, off + 5 + len);
                off += 5 + len;
                handle(seq, cmd, p, answers);
            }
            pending = Arrays.copyOfRange(buf, off, buf.length);
        }
        for (byte[] answer : answers) {
            notify(NOTIFY, answer);
        }
    }

    private void handle(int seq, int cmd, byte[] p, List<byte[]> answers) {
        int v = p.length > 0 ? p[0] & 0xFF : 0;
        switch (cmd) {
            case 0x27:
                answers.add(frame(seq, 0x27, 2, readTags(p)));
                break;
            case 0x20:
                // [0][mode], or [10][mode][10 params]
                if (p.length >= 2) {
                    live.eqMode = p[1] & 0xFF;
                    answers.add(frame(++reportSeq & 0x0F, 0x28, 3, new byte[]{0x25, 1, (byte) live.eqMode}));
                }
                break;
            case 0x3D:
                live.audioEqMarginDb = margin(p);
                live.audioEq = bands(p);
                break;
            case 0x3E:
                live.dacGain = v;
                break;
            case 0x3F:
                live.micGain = v;
                break;
            case 0x40:
                live.effectAlgorithm = v;
                break;
            case 0x41:
                live.ambientLight = v;
                break;
            case 0x42:
                live.micEqMarginDb = margin(p);
                live.micEq = bands(p);
                break;
            case 0x43:
                live.enc = v;
                break;
            case 0x44:
                live.micMute = v;
                break;
            case 0x45:
                live.dacTag = v;
                break;
            case 0x46:
                live.adcTag = v;
                break;
            case 0x47:
                if (v == 0) {
                    flash.copyDacFrom(live);
                    dacSaves++;
                } else {
                    flash.copyAdcFrom(live);
                    adcSaves++;
                }
                break;
            case 0x48:
                live = new Settings();
                flash = new Settings();
                factoryResets++;
                break;
            case 0x49:
                live.bleName = new String(p, StandardCharsets.US_ASCII);
                break;
            case 0x4A:
                live.classicName = new String(p, StandardCharsets.US_ASCII);
                break;
            case 0x4B:
                live.latencyMode = v;
                break;
            case 0x4C:
                live.monitor = v;
                break;
            default:
                break;
        }
    }

    /** [tag 0] pairs in, [tag][length][value] entries out; an unknown tag comes back empty. */
    private byte[] readTags(byte[] p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < p.length; i += 2) {
            int tag = p[i] & 0xFF;
            byte[] value;
            switch (tag) {
                case 0x25: value = new byte[]{(byte) live.eqMode}; break;
                case 0x26: value = new byte[]{(byte) live.dacGain}; break;
                case 0x27: value = new byte[]{(byte) live.micGain}; break;
                case 0x28: value = new byte[]{(byte) live.effectAlgorithm}; break;
                case 0x29: value = new byte[]{(byte) live.micMute}; break;
                case 0x2A: value = new byte[]{(byte) live.enc}; break;
                case 0x2B: value = new byte[]{(byte) live.dacTag}; break;
                case 0x2C: value = new byte[]{(byte) live.adcTag}; break;
                case 0x2D: value = new byte[]{(byte) battery}; break;
                case 0x2E: value = new byte[]{(byte) connectionMode}; break;
                case 0x2F: value = new byte[]{(byte) vendorId, (byte) (vendorId >> 8),
                        (byte) productId, (byte) (productId >> 8)}; break;
                case 0x30: value = new byte[]{(byte) live.latencyMode}; break;
                case 0x31: value = new byte[]{(byte) live.monitor}; break;
                case 0xFF: value = new byte[]{(byte) maxPacketLength, (byte) (maxPacketLength >> 8)}; break;
                default: value = new byte[0]; break;
            }
            out.write(tag);
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    /** [count][margin float32][count x (frequency, Q, gain float32, type)], little-endian. */
    private static float margin(byte[] p) {
        return p.length >= 5 ? ByteBuffer.wrap(p, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat() : 0f;
    }

    private static List<Band> bands(byte[] p) {
        List<Band> out = new ArrayList<>();
        if (p.length < 5) {
            return out;
        }
        int n = p[0] & 0xFF;
        ByteBuffer bb = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n && 5 + (i + 1) * 13 <= p.length; i++) {
            int o = 5 + i * 13;
            out.add(new Band(bb.getFloat(o), bb.getFloat(o + 4), bb.getFloat(o + 8), p[o + 12] & 0xFF));
        }
        return out;
    }

    private static byte[] frame(int seq, int cmd, int type, byte[] payload) {
        byte[] f = new byte[5 + payload.length];
        f[0] = (byte) seq;
        f[1] = (byte) cmd;
        f[2] = (byte) type;
        f[3] = 0;
        f[4] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 5, payload.length);
        return f;
    }
}
