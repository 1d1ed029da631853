/*
 * Turns device settings into tagged commands and hands them to a DeviceSession, which holds the
 * transport, pending requests, timeout, chunk size and ack state. The constructor stores the
 * transport in the session and registers a PacketDispatcher built on this API, so incoming packets
 * reach it; release unregisters it and resets the session. Apart from setEqMode's own check,
 * setters pass a command number, a value and a bound to session writers. Results come back through
 * WpDah8972DeviceCallback. Only switchEqModeAndWait blocks, waiting on the session's lock field
 * for ackCount to move on.
 */
package com.melnemex.sdk.dah8972;

import com.melnemex.sdk.dah8972.model.WpDah8972EqBand;
import com.melnemex.sdk.dah8972.transport.DeviceSession;

import java.util.List;

public class WpDah8972DeviceApi  {
    /** Default timeout. */
    public static final int DEFAULT_TIMEOUT_MS = 1500;
    public static final int EQ_BAND_COUNT = 10;
    public static final int AUDIO_EQ_MAX_BANDS = EQ_BAND_COUNT;
    public static final int MIC_EQ_MAX_BANDS = 8;
    /**
     * Also used as a read tag: queryMaxPacketLength requests tag 0xFF.
     */
    public static final int TLV_MAX_PACKET_LENGTH = 0xFF;

    /**
     * getAllDeviceInfo requests all thirteen tags from 0x25 to 0x31, in this order.
     */
    public static final int TLV_EQ_MODE = 0x25;
    public static final int TLV_DAC_GAIN = 0x26;
    public static final int TLV_MIC_GAIN = 0x27;
    public static final int TLV_EFFECT_ALGORITHM = 0x28;
    public static final int TLV_MIC_MUTE = 0x29;
    public static final int TLV_ENC = 0x2A;
    public static final int TLV_DAC_TAG = 0x2B;
    public static final int TLV_ADC_TAG = 0x2C;
    public static final int TLV_BATTERY = 0x2D;
    public static final int TLV_MODE = 0x2E;
    public static final int TLV_VID_PID = 0x2F;
    public static final int TLV_BLUETOOTH_LATENCY = 0x30;
    public static final int TLV_MONITOR = 0x31;

    public static final int EQ_MODE_DAC = 0;
    public static final int EQ_MODE_POP = 1;
    public static final int EQ_MODE_ROCK = 2;
    public static final int EQ_MODE_JAZZ = 3;
    public static final int EQ_MODE_CLASS = 4;
    public static final int EQ_MODE_COUNTY = 5;

    /**
     * EFFECT_ALGO_DRC2 (4) is the bound that setEffectAlgorithm passes to writeBoundedByte.
     */
    public static final int EFFECT_ALGO_OFF = 0;
    public static final int EFFECT_ALGO_VIRTUAL_BASS = 1;
    public static final int EFFECT_ALGO_DRC = 2;
    public static final int EFFECT_ALGO_SPATIAL_71 = 3;
    public static final int EFFECT_ALGO_DRC2 = 4;

    /**
     * Setters synchronize on this object itself, while switchEqModeAndWait waits on its separate
     * lock field.
     */
    final DeviceSession commandSender = new DeviceSession();

    public WpDah8972DeviceApi(WpDah8972Transport transport) {
        // The transport is stored under the session monitor, and release reads it under the same
        // monitor.
        synchronized (commandSender) {
            commandSender.transport = transport;
        }
        // With a null transport no listener is registered, so this API receives no packets.
        if (transport != null) {
            transport.wpSetPacketListener(new PacketDispatcher(this));
        }
    }

    /**
     * Releases the API and clears the callback.
     */
    public void release() {
        WpDah8972Transport transport;
        synchronized (commandSender) {
            transport = commandSender.transport;
        }
        // The listener is cleared before reset, so the transport stops delivering packets to this
        // API before the session state is wiped.
        if (transport != null) {
            transport.wpSetPacketListener(null);
        }
        commandSender.reset();
    }

    /**
     * Sets a command timeout, defaulting when value <= 0.
     */
    public void setCommandTimeoutMs(int timeoutMs) {
        // Zero or a negative value falls back to 1500 ms.
        commandSender.timeoutMillis = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;
    }

    /**
     * 查看是否还有在途命令等待设备回包。
     */
    public boolean hasPendingResponses() {
        return commandSender.requests.hasPending();
    }

    /**
     * 清空所有在途命令的内部状态。
     */
    public void clearPendingResponses() {
        commandSender.requests.clear();
    }

    public int getMaxPacketLength() {
        return commandSender.maxChunkSize;
    }

    public void setMaxPacketLength(int maxPacketLength) {
        // A negative length is stored as 0.
        commandSender.maxChunkSize = Math.max(maxPacketLength, 0);
    }

    public void setEqMode(int mode, int[] params, WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            // Input is rejected when mode is outside 0 to 255 or params does not hold exactly 10
            // values. Then nothing is sent, and the callback gets tag 32 with result code -4.
            if (mode < 0 || mode > 0xFF || params == null || params.length != EQ_BAND_COUNT) {
                if (callback != null) {
                    callback.onWriteResult(32, -4);
                }
                return;
            }
            // The payload is the band count 10, then the mode, then the ten params, each cut to
            // one byte. For example, mode 2 with every param at -3 gives 0A 02 followed by FD ten
            // times.
            byte[] payload = new byte[EQ_BAND_COUNT + 2];
            payload[0] = (byte) EQ_BAND_COUNT;
            payload[1] = (byte) mode;
            for (int index = 0; index < EQ_BAND_COUNT; index++) {
                payload[index + 2] = (byte) params[index];
            }
            commandSender.writeBytes(32, payload, callback);
        }
    }

    public boolean switchEqModeAndWait(int mode, long timeoutMillis) {
        long expectedAckCount;
        // The target is read before the write, so the wait ends once ackCount has risen by at
        // least one since then.
        synchronized (commandSender.lock) {
            expectedAckCount = commandSender.ackCount + 1;
        }
        commandSender.writeByteValue(mode, null);

        // A timeout of 0 or less becomes 1 ms. The remaining time is worked out again after each
        // wakeup, because wait can return early on notify or spuriously.
        long remainingTimeoutMillis = Math.max(1L, timeoutMillis);
        long endTimeMillis = System.currentTimeMillis() + remainingTimeoutMillis;
        synchronized (commandSender.lock) {
            while (commandSender.ackCount < expectedAckCount && remainingTimeoutMillis > 0L) {
                try {
                    commandSender.lock.wait(remainingTimeoutMillis);
                } catch (InterruptedException ignored) {
                    // On interrupt the flag is set again and the method reports failure at once.
                    Thread.currentThread().interrupt();
                    return false;
                }
                remainingTimeoutMillis = endTimeMillis - System.currentTimeMillis();
            }
            // This is true only if an ack arrived and the last acked value equals mode; an ack of
            // 3 after asking for 2 gives false.
            return commandSender.ackCount >= expectedAckCount && commandSender.lastAckValue == mode;
        }
    }

    public void queryMaxPacketLength(WpDah8972DeviceCallback callback) {
        commandSender.readDeviceInfo(new int[]{TLV_MAX_PACKET_LENGTH}, callback);
    }

    public void switchEqMode(int mode, WpDah8972DeviceCallback callback) {
        // Returns at once, unlike switchEqModeAndWait, and does not take the commandSender
        // monitor.
        commandSender.writeByteValue(mode, callback);
    }

    public void setCustomAudioEq(float globalGain, List<WpDah8972EqBand> bands, WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            // Audio EQ uses command 61 with a band limit of 10; mic EQ uses command 66 with a
            // limit of 8.
            commandSender.writeEqBands(61, AUDIO_EQ_MAX_BANDS, globalGain, bands, callback);
        }
    }

    public void setCustomMicEq(float globalGain, List<WpDah8972EqBand> bands, WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            commandSender.writeEqBands(66, MIC_EQ_MAX_BANDS, globalGain, bands, callback);
        }
    }

    public void setDacGain(int gain, WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            // DAC gain is bounded by 0x0F (15), while mic gain below uses 0x1E (30).
            commandSender.writeBoundedByte(62, gain, 0x0F, callback);
        }
    }

    public void setMicGain(int gain, WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            commandSender.writeBoundedByte(63, gain, 0x1E, callback);
        }
    }

    public void setEffectAlgorithm(int algorithm, WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            commandSender.writeBoundedByte(64, algorithm, EFFECT_ALGO_DRC2, callback);
        }
    }

    public void setAmbientLightEnabled(boolean enabled, WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            // Boolean toggles are sent as 0 or 1 with bound 1.
            commandSender.writeBoundedByte(65, enabled ? 1 : 0, 1, callback);
        }
    }

    public void setEncEnabled(boolean enabled, WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            commandSender.writeBoundedByte(67, enabled ? 1 : 0, 1, callback);
        }
    }

    public void setMicMute(boolean enabled, WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            commandSender.writeBoundedByte(68, enabled ? 1 : 0, 1, callback);
        }
    }

    public void setDacTag(int tag, WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            // DAC and ADC tags use the full one-byte bound 0xFF.
            commandSender.writeBoundedByte(69, tag, 0xFF, callback);
        }
    }

    public void setAdcTag(int tag, WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            commandSender.writeBoundedByte(70, tag, 0xFF, callback);
        }
    }

    public void setBluetoothLatencyMode(int mode, WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            // The latency mode is bounded by 1, so only 0 or 1 fit.
            commandSender.writeBoundedByte(75, mode, 1, callback);
        }
    }

    public void setMonitorEnabled(boolean enabled, WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            commandSender.writeBoundedByte(76, enabled ? 1 : 0, 1, callback);
        }
    }

    public void saveDacParams(WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            // Command 71 takes a one-byte selector: 0x00 here for DAC, 0x01 in saveAdcParams.
            commandSender.writeBytes(71, new byte[]{0x00}, callback);
        }
    }

    public void saveAdcParams(WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            commandSender.writeBytes(71, new byte[]{0x01}, callback);
        }
    }

    public void factoryReset(WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            // Command 72 with a single zero byte.
            commandSender.writeBytes(72, new byte[]{0x00}, callback);
        }
    }

    public void setBleName(String name, WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            // The BLE name goes with command 73 and the classic Bluetooth name with command 74.
            commandSender.writeString(73, name, callback);
        }
    }

    public void setClassicBtName(String name, WpDah8972DeviceCallback callback) {
        synchronized (commandSender) {
            commandSender.writeString(74, name, callback);
        }
    }

    public void getDeviceInfo(int[] tags, WpDah8972DeviceCallback callback) {
        // The tags are passed through as given; like the other read paths, this does not take the
        // commandSender monitor.
        commandSender.readDeviceInfo(tags, callback);
    }

    public void getAllDeviceInfo(WpDah8972DeviceCallback callback) {
        // Requests tags 0x25 to 0x31 in one call; the packet-length tag 0xFF is not among them.
        commandSender.readDeviceInfo(new int[]{
                TLV_EQ_MODE, TLV_DAC_GAIN, TLV_MIC_GAIN, TLV_EFFECT_ALGORITHM, TLV_MIC_MUTE,
                TLV_ENC, TLV_DAC_TAG, TLV_ADC_TAG, TLV_BATTERY, TLV_MODE,
                TLV_VID_PID, TLV_BLUETOOTH_LATENCY, TLV_MONITOR
        }, callback);
    }
}
