// Stand-in for a BP1532 Bluetooth microphone (scheme 25), a BlePeripheral: advertises service 0x001F,
// exposes service 0xAB00 with the red (0xAB01) and blue (0xAB02) channels, each written to and
// notifying. It reads the frames the app writes (55 AA seq len cmd payload checksum FE) and answers
// each on the same channel with [error][data]: 0x01 device info (VID, PID, version, high byte
// first), 0x02 status, 0x04 EQ bands of a slot (red channel), 0x05 sound mode, 0x06 EQ slot, 0x07 mic
// gain, 0x11 set sound mode, 0x12 EQ gain, 0x13 virtual bass, 0x14 game mode, 0x15 spatial audio,
// 0x16 mic gain, 0x20 save everything to flash. It keeps what the app sets; flash is what survives.
package hosts;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class Bp1532Peripheral extends BlePeripheral {

    public static final String ADDRESS = "C0:15:32:00:00:25";

    private static final UUID RED = uuid16(0xAB01);
    private static final UUID BLUE = uuid16(0xAB02);

    private static final int OK = 0x00;
    private static final int UNKNOWN_COMMAND = 0x01;
    private static final int BAD_PARAMETER = 0x02;

    /** The device's sound settings. */
    public static final class Settings {
        /** Current sound mode / EQ slot: 0..3 are the sound modes, higher slots custom EQs. */
        public int slot;
        /** Ten bands of 10 bytes (on, type, frequency, Q x1024, gain x256; little-endian) per slot. */
        public final Map<Integer, byte[]> eqBands = new HashMap<>();
        public int eqGainDb;
        public int micGainDb;
        public boolean virtualBassOn;
        public int virtualBassFrequency = 100;
        public int virtualBassDensity = 35;
        public boolean gameModeOn;
        public int gameModeLevel = 2;
        public boolean spatialAudioOn;
        public int spatialAudioDensity = 50;

        Settings copy() {
            Settings s = new Settings();
            s.slot = slot;
            for (Map.Entry<Integer, byte[]> e : eqBands.entrySet()) {
                s.eqBands.put(e.getKey(), e.getValue().clone());
            }
            s.eqGainDb = eqGainDb;
            s.micGainDb = micGainDb;
            s.virtualBassOn = virtualBassOn;
            s.virtualBassFrequency = virtualBassFrequency;
            s.virtualBassDensity = virtualBassDensity;
            s.gameModeOn = gameModeOn;
            s.gameModeLevel = gameModeLevel;
            s.spatialAudioOn = spatialAudioOn;
            s.spatialAudioDensity = spatialAudioDensity;
            return s;
        }

        /** The gain of one band of a slot in dB, or NaN when the slot holds no bands. */
        public double bandGainDb(int slot, int band) {
            byte[] b = eqBands.get(slot);
            if (b == null) {
                return Double.NaN;
            }
            return (short) ((b[band * 10 + 8] & 0xFF) | (b[band * 10 + 9] << 8)) / 256.0;
        }
    }

    public volatile int vendorId = 0x3302;
    public volatile int productId = 0x5319;
    /** Decimal digits are major, minor, patch: 548 is V5.4.8. */
    public volatile int version = 548;

    private Settings live = new Settings();
    private Settings flash = new Settings();
    private int flashSaves;

    public Bp1532Peripheral() {
        super(ADDRESS, "BP1532 Mic", 0x001F);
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

    public synchronized int flashSaves() {
        return flashSaves;
    }

    @Override
    protected synchronized void onPowerOn() {
        live = flash.copy();
    }

    @Override
    protected List<BluetoothGattService> services() {
        int props = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        return Collections.singletonList(service(0xAB00, characteristic(0xAB01, props), characteristic(0xAB02, props)));
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] f) {
        boolean red = RED.equals(characteristic);
        if (!red && !BLUE.equals(characteristic)) {
            return;
        }
        // 55 AA seq len cmd payload checksum FE
        if (f.length < 7 || (f[0] & 0xFF) != 0x55 || (f[1] & 0xFF) != 0xAA || (f[f.length - 1] & 0xFF) != 0xFE) {
            return;
        }
        int seq = f[2] & 0xFF;
        int len = f[3] & 0xFF;
        int cmd = f[4] & 0xFF;
        byte[] p = Arrays.copyOfRange(f, 5, f.length - 2);
        if ((f[f.length - 2] & 0xFF) != checksum(seq, len, cmd, p)) {
            return;
        }
        // EQ bands travel on the red channel only.
        byte[] reply = cmd == 0x04 && !red ? new byte[]{UNKNOWN_COMMAND} : handle(cmd, p);
        if (reply != null) {
            notify(red ? RED : BLUE, frame(seq, cmd, reply));
        }
    }

    /** Returns [error][data], or null for a frame the device does not answer. */
    private synchronized byte[] handle(int cmd, byte[] p) {
        switch (cmd) {
            case 0x01:
                return new byte[]{OK, (byte) (vendorId >> 8), (byte) vendorId, (byte) (productId >> 8),
                        (byte) productId, (byte) (version >> 8), (byte) version};
            case 0x02:
                return new byte[]{OK, (byte) (live.virtualBassOn ? 1 : 0), (byte) (live.virtualBassFrequency >> 8),
                        (byte) live.virtualBassFrequency, (byte) live.virtualBassDensity,
                        (byte) (live.gameModeOn ? 1 : 0), (byte) live.gameModeLevel,
                        (byte) (live.spatialAudioOn ? 1 : 0), (byte) live.spatialAudioDensity};
            case 0x04:
                if (p.length != 101) {
                    return new byte[]{BAD_PARAMETER};
                }
                live.slot = p[0] & 0xFF;
                live.eqBands.put(live.slot, Arrays.copyOfRange(p, 1, 101));
                return new byte[]{OK};
            case 0x05:
            case 0x06:
                return new byte[]{OK, (byte) live.slot};
            case 0x07:
                return new byte[]{OK, (byte) live.micGainDb};
            case 0x11:
                if (p.length < 1) {
                    return new byte[]{BAD_PARAMETER};
                }
                live.slot = p[0] & 0xFF;
                return new byte[]{OK};
            case 0x12:
                if (p.length < 1) {
                    return new byte[]{BAD_PARAMETER};
                }
                live.eqGainDb = p[0];
                return new byte[]{OK};
            case 0x13:
                if (p.length < 4) {
                    return new byte[]{BAD_PARAMETER};
                }
                live.virtualBassOn = p[0] != 0;
                live.virtualBassFrequency = ((p[1] & 0xFF) << 8) | (p[2] & 0xFF);
                live.virtualBassDensity = p[3] & 0xFF;
                return new byte[]{OK};
            case 0x14:
                if (p.length < 2 || (p[1] & 0xFF) < 1 || (p[1] & 0xFF) > 3) {
                    return new byte[]{BAD_PARAMETER};
                }
                live.gameModeOn = p[0] != 0;
                live.gameModeLevel = p[1] & 0xFF;
                return new byte[]{OK};
            case 0x15:
                if (p.length < 2) {
                    return new byte[]{BAD_PARAMETER};
                }
                live.spatialAudioOn = p[0] != 0;
                live.spatialAudioDensity = p[1] & 0xFF;
                return new byte[]{OK};
            case 0x16:
                if (p.length < 1) {
                    return new byte[]{BAD_PARAMETER};
                }
                live.micGainDb = p[0];
                return new byte[]{OK};
            case 0x20:
                flash = live.copy();
                flashSaves++;
                return new byte[]{OK};
            case 0xFF:
                // The app's echo of a keep-alive.
                return null;
            default:
                return new byte[]{UNKNOWN_COMMAND};
        }
    }

    private static byte[] frame(int seq, int cmd, byte[] payload) {
        int len = payload.length + 1;
        byte[] f = new byte[payload.length + 7];
        f[0] = 0x55;
        f[1] = (byte) 0xAA;
        f[2] = (byte) seq;
        f[3] = (byte) len;
        f[4] = (byte) cmd;
        System.arraycopy(payload, 0, f, 5, payload.length);
        f[5 + payload.length] = (byte) checksum(seq, len, cmd, payload);
        f[6 + payload.length] = (byte) 0xFE;
        return f;
    }

    private static int checksum(int seq, int len, int cmd, byte[] payload) {
        int sum = seq + 0xFF + len + cmd;
        for (byte b : payload) {
            sum += b & 0xFF;
        }
        return sum & 0xFF;
    }
}
