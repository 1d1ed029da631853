// Stand-in for a Cube01 Bluetooth DAC (CB commands over BLE; schemes 11, 13, 16, 18), a
// BlePeripheral: advertises 0xFFF0 and exposes service 0xFFF0 with the notify characteristic 0xFFF1
// and the write characteristic 0xFFF2. The app writes 64-byte frames [0x4B][type][cmd][length][data]
// [0 0]; type 0x01 sets a value, type 0x80 asks for one, answered in the same layout with type 0x80.
// Commands: 2 / 3 ADC / DAC gain offset (Q8.8), 9 / 25 DAC / ADC EQ group, 10 apply EQ, 1 / 4 save
// to flash, 5 erase flash, 12 firmware version, 14 chip id [VID lo, VID hi, PID lo, PID hi], 17 DAC
// filter, 22 channel balance, 23 factory defaults, 24 DAC gain level, 32 work mode, 33 UAC mode,
// 49 ENC (0 = on); the firmware version is three ASCII characters. It keeps what the app sets;
// flash is what survives.
package hosts;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class Cube01Peripheral extends BlePeripheral {

    public static final String ADDRESS = "C0:CB:01:00:00:11";

    private static final UUID NOTIFY = uuid16(0xFFF1);
    private static final UUID WRITE = uuid16(0xFFF2);

    private static final int SET = 0x01;
    private static final int ASK = 0x80;

    /** The device's settings. */
    public static final class Settings {
        /** Q8.8 dB. */
        public int dacOffset;
        public int adcOffset;
        /** 58-byte EQ group records by band index. */
        public final Map<Integer, byte[]> dacEq = new HashMap<>();
        public final Map<Integer, byte[]> adcEq = new HashMap<>();
        public boolean encOn = true;
        public int workMode;
        public int dacGainLevel;
        public int dacFilter;
        public int uacMode;
        /** Raw 14-bit channel attenuation, left and right. */
        public final int[] balance = {0x2000, 0x2000};

        Settings copy() {
            Settings s = new Settings();
            s.dacOffset = dacOffset;
            s.adcOffset = adcOffset;
            for (Map.Entry<Integer, byte[]> e : dacEq.entrySet()) {
                s.dacEq.put(e.getKey(), e.getValue().clone());
            }
            for (Map.Entry<Integer, byte[]> e : adcEq.entrySet()) {
                s.adcEq.put(e.getKey(), e.getValue().clone());
            }
            s.encOn = encOn;
            s.workMode = workMode;
            s.dacGainLevel = dacGainLevel;
            s.dacFilter = dacFilter;
            s.uacMode = uacMode;
            s.balance[0] = balance[0];
            s.balance[1] = balance[1];
            return s;
        }

        public double dacOffsetDb() {
            return (short) dacOffset / 256.0;
        }

        public double adcOffsetDb() {
            return (short) adcOffset / 256.0;
        }

        /** Frequency (Hz) and gain (dB) of a DAC EQ band, or null when never written. */
        public double[] dacBand(int index) {
            byte[] g = dacEq.get(index);
            if (g == null) {
                return null;
            }
            int freq = (g[24] & 0xFF) | ((g[25] & 0xFF) << 8);
            short gain = (short) ((g[28] & 0xFF) | ((g[29] & 0xFF) << 8));
            return new double[]{freq, gain / 256.0};
        }
    }

    public volatile int vendorId = 0x2FE0;
    public volatile int productId = 0x0B11;
    /** Three ASCII characters. */
    public volatile String firmwareVersion = "1.2";

    private Settings live = new Settings();
    private Settings flash = new Settings();
    private int registerApplies;
    private int flashSaves;
    private int factoryResets;

    public Cube01Peripheral() {
        super(ADDRESS, "Cube01 DAC", 0xFFF0);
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

    public synchronized int registerApplies() {
        return registerApplies;
    }

    public synchronized int flashSaves() {
        return flashSaves;
    }

    public synchronized int factoryResets() {
        return factoryResets;
    }

    @Override
    protected synchronized void onPowerOn() {
        live = flash.copy();
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Collections.singletonList(service(0xFFF0,
                characteristic(0xFFF1, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                characteristic(0xFFF2, BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)));
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] f) {
        if (!WRITE.equals(characteristic) || f.length < 6 || (f[0] & 0xFF) != 0x4B) {
            return;
        }
        int type = f[1] & 0xFF;
        int cmd = f[2] & 0xFF;
        int len = f[3] & 0xFF;
        if (len < 2 || 4 + len > f.length || (type != SET && type != ASK)) {
            return;
        }
        byte[] data = Arrays.copyOfRange(f, 4, 4 + len - 2);
        byte[] answer;
        synchronized (this) {
            answer = type == SET ? set(cmd, data) : ask(cmd, data);
        }
        if (answer != null) {
            notify(NOTIFY, frame(cmd, answer));
        }
    }

    /** A set command; the device answers none. */
    private byte[] set(int cmd, byte[] d) {
        int v = d.length > 0 ? d[0] & 0xFF : 0;
        switch (cmd) {
            case 2:
                live.adcOffset = le16(d, 0);
                break;
            case 3:
                live.dacOffset = le16(d, 0);
                break;
            case 9:
                if (d.length >= 33) {
                    live.dacEq.put(d[1] & 0xFF, d.clone());
                }
                break;
            case 25:
                if (d.length >= 33) {
                    live.adcEq.put(d[1] & 0xFF, d.clone());
                }
                break;
            case 10:
                registerApplies++;
                break;
            case 1:
            case 4:
                flash = live.copy();
                flashSaves++;
                break;
            case 5:
                flash = new Settings();
                break;
            case 17:
                live.dacFilter = v;
                break;
            case 22:
                if (d.length >= 3 && v <= 1) {
                    live.balance[v] = le16(d, 1);
                }
                break;
            case 23:
                live = new Settings();
                flash = new Settings();
                factoryResets++;
                break;
            case 24:
                live.dacGainLevel = v;
                break;
            case 32:
                live.workMode = v;
                break;
            case 33:
                live.uacMode = v;
                break;
            case 49:
                live.encOn = v == 0;
                break;
            default:
                break;
        }
        return null;
    }

    /** A question; the answer's data, or null for one the device does not know. */
    private byte[] ask(int cmd, byte[] d) {
        switch (cmd) {
            case 2:
                return new byte[]{(byte) live.adcOffset, (byte) (live.adcOffset >> 8)};
            case 3:
                return new byte[]{(byte) live.dacOffset, (byte) (live.dacOffset >> 8)};
            case 9:
            case 25: {
                int index = d.length > 1 ? d[1] & 0xFF : 0;
                byte[] g = (cmd == 9 ? live.dacEq : live.adcEq).get(index);
                if (g == null) {
                    g = new byte[58];
                    g[1] = (byte) index;
                }
                return g;
            }
            case 12:
                return firmwareVersion.getBytes(StandardCharsets.US_ASCII);
            case 14:
                return new byte[]{(byte) vendorId, (byte) (vendorId >> 8), (byte) productId, (byte) (productId >> 8)};
            case 17:
                return new byte[]{(byte) live.dacFilter};
            case 22: {
                // The question names no channel; the device answers for the left one then.
                int ch = d.length > 0 && (d[0] & 0xFF) <= 1 ? d[0] & 0xFF : 0;
                return new byte[]{(byte) ch, (byte) live.balance[ch], (byte) (live.balance[ch] >> 8)};
            }
            case 24:
                return new byte[]{(byte) live.dacGainLevel};
            case 32:
                return new byte[]{(byte) live.workMode};
            case 49:
                return new byte[]{(byte) (live.encOn ? 0 : 1)};
            default:
                return null;
        }
    }

    private static int le16(byte[] d, int off) {
        return d.length >= off + 2 ? (d[off] & 0xFF) | ((d[off + 1] & 0xFF) << 8) : 0;
    }

    private static byte[] frame(int cmd, byte[] data) {
        byte[] f = new byte[Math.max(64, 6 + data.length)];
        f[0] = 0x4B;
        f[1] = (byte) ASK;
        f[2] = (byte) cmd;
        f[3] = (byte) (data.length + 2);
        System.arraycopy(data, 0, f, 4, data.length);
        return f;
    }
}
