/*
 * Turns Cube01 settings and queries into command codes with small byte payloads and runs them
 * through a BleSession. Every public call goes through runWhenSessionOpen. With a live session the
 * work is queued on session.executor; with no session, or a closed one, the matching callback
 * fires at once with RESULT_NOT_CONNECTED. Setters call session.send and report through
 * onWriteResult only whether that call succeeded. Readers call session.request with timeoutMs,
 * decode the reply with Cube01Codec.parseResponse and hand the value to a command-specific
 * callback, so each public method returns before the device answers.
 */
package com.melnemex.sdk.cube01;

import com.melnemex.sdk.cb.base.internal.WpCBBaseDataSender;
import com.melnemex.sdk.cube01.protocol.BleResponse;
import com.melnemex.sdk.cube01.protocol.BleSession;
import com.melnemex.sdk.cube01.protocol.Cube01Codec;
import com.melnemex.sdk.cube01.model.WpCube01EqGroup;

/**
 * Cube01 BLE 产品层 API；
 * 命令在会话工作线程上异步执行，结果经 {@link WpCube01BleCallback} 回调。
 */
public class WpCube01BleDeviceApi {

    /**
     * Status values handed to every callback; RESULT_NOT_CONNECTED means no task was queued for
     * the command.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_NOT_CONNECTED = -1;

    public static final int CHANNEL_LEFT = 0;
    public static final int CHANNEL_RIGHT =  1;

    public static final int FILTER_LOW_SHELF = 1;
    public static final int FILTER_PEAK = 2;
    public static final int FILTER_HIGH_SHELF = 3;
    public static final int FILTER_LOW_PASS = 4;
    public static final int FILTER_HIGH_PASS = 5;
    /**
     * Command codes passed to session.send and session.request, and reported back in onWriteResult
     * and onGainOffsetRead.
     */
    public static final int CMD_REGISTER_RW = 0;
    public static final int CMD_SAVE_EQ_TO_FLASH = 1;
    public static final int CMD_ADC_GAIN_OFFSET = 2;
    public static final int CMD_DAC_GAIN_OFFSET = 3;
    public static final int CMD_SAVE_OFFSETS_AND_EQ = 4;
    public static final int CMD_ERASE_FLASH = 5;
    public static final int CMD_EQ_GROUP_DATA = 9;
    public static final int CMD_ADC_EQ_GROUP_DATA = 25;
    public static final int CMD_APPLY_EQ_TO_REGISTERS = 10;
    public static final int CMD_FW_VERSION = 12;
    public static final int CMD_READ_CHIP_ID = 14;
    public static final int CMD_CS43131_FILTER = 17;
    public static final int CMD_CHANNEL_BALANCE = 22;
    public static final int CMD_RESTORE_FACTORY = 23;
    public static final int CMD_DAC_GAIN_LEVEL = 24;
    public static final int CMD_WORK_MODE = 32;
    public static final int CMD_UAC_MODE = 33;
    public static final int CMD_ENC_NOISE_REDUCTION = 49;

    /**
     * Default wait in milliseconds for each read request; sends are given no timeout here.
     */
    public static final int DEFAULT_TIMEOUT_MS = 3000;

    private final BleSession session;
    /**
     * Volatile because it is set on the caller's thread and read by tasks running on the session
     * executor.
     */
    private volatile int timeoutMs = DEFAULT_TIMEOUT_MS;

    public WpCube01BleDeviceApi(BleSession session) {
        this.session = session;
    }

    /**
     * Zero or negative values fall back to the default, so setCommandTimeoutMs(-5) leaves 3000.
     * The new value applies only to requests started after it is stored.
     */
    public void setCommandTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;
    }

    /**
     * True only when the session exists and is not closed, has a connection, and that connection,
     * cast to BleChannelAdapter, reports ready.
     */
    public boolean isReady() {
        return session != null && !session.closed && session.connection != null && ((BleChannelAdapter) session.connection).isReady();
    }

    public void setAdcGainOffset(double db, WpCube01BleCallback callback) {
        short q88 = Cube01Codec.toFixed(db);
        // Sends the fixed-point value from Cube01Codec.toFixed low byte first, the same order in
        // which readGainOffsetNow decodes it.
        sendCommand(callback, CMD_ADC_GAIN_OFFSET,  new byte[]{(byte) (q88 & 0xFF), (byte) ((q88 >> 8) & 0xFF)});
    }

    public void setChannelBalance(int ch, double gDb, WpCube01BleCallback callback) {
        short q88 = Cube01Codec.toFixed(gDb);
        
        // Shifting the short sign-extends it, but the 0xFF mask keeps only bits 8-15, so a q88 of
        // 0xFF80 goes out as 80 then FF.
        byte loByte = (byte)(q88 & 0xFF);
        byte hiByte = (byte)((q88 >> 8) & 0xFF);
        
        // The payload is the channel byte followed by the low and high fixed-point bytes; only the
        // low 8 bits of ch are kept.
        sendCommand(callback, CMD_CHANNEL_BALANCE,  new byte[]{(byte) (ch & 0xFF), loByte, hiByte});
    }

    public void setDacGainOffset(double db, WpCube01BleCallback callback) {
        short q88 = Cube01Codec.toFixed(db);
        sendCommand(callback, CMD_DAC_GAIN_OFFSET,  new byte[]{(byte) (q88 & 0xFF), (byte) ((q88 >> 8) & 0xFF)});
    }

    /**
     * Filter math and packet building happen inside the executor task, not on the caller's thread.
     * The private method takes the same values in a different parameter order.
     */
    public void writeEqGroup(int group, int freq, double gain, double q,
                             int filterType , int offset, int eqNum, WpCube01BleCallback callback) {
        runWhenSessionOpen(
                () -> writeEqGroupNow(filterType, freq, q, gain, group, offset, eqNum, callback),
                notConnectedWriteTask(CMD_EQ_GROUP_DATA, callback));
    }

    private void writeEqGroupNow(int filterType, int freq, double q, double gain, int group, int offset, int eqNum,
                              WpCube01BleCallback callback) {
        // computeFilter's coefficients are packed together with the raw freq, q and gain, plus
        // group, offset and eqNum, into one payload.
        final byte[] coeff = WpCBBaseDataSender.computeFilter(filterType, freq, q, gain);
        final byte[] payload = Cube01Codec.buildEqPacket(group, coeff, freq, q, gain, filterType, offset, eqNum);
        // Only the send outcome is reported; no reply from the device is awaited.
        final boolean ok = session.send(CMD_EQ_GROUP_DATA, payload);
        if (callback != null) {callback.onWriteResult(CMD_EQ_GROUP_DATA, ok ? RESULT_OK : RESULT_FAILED);}
    }

    /**
     * Same flow as writeEqGroup, with CMD_ADC_EQ_GROUP_DATA as both the command sent and the code
     * reported.
     */
    public void writeAdcEqGroup(int group, int freq, double gain, double q,
                             int filterType , int offset, int eqNum, WpCube01BleCallback callback) {
        runWhenSessionOpen(
                () -> writeAdcEqGroupNow(filterType, freq, q, gain, group, offset, eqNum, callback),
                notConnectedWriteTask(CMD_ADC_EQ_GROUP_DATA, callback));
    }

    private void writeAdcEqGroupNow(int filterType, int freq, double q, double gain, int group, int offset, int eqNum,
                              WpCube01BleCallback callback) {
        final byte[] coeff = WpCBBaseDataSender.computeFilter(filterType, freq, q, gain);
        final byte[] payload = Cube01Codec.buildEqPacket(group, coeff, freq, q, gain, filterType, offset, eqNum);
        final boolean ok = session.send(CMD_ADC_EQ_GROUP_DATA, payload);
        if (callback != null) {callback.onWriteResult(CMD_ADC_EQ_GROUP_DATA, ok ? RESULT_OK : RESULT_FAILED);}
    }

    public void readChipId(WpCube01BleCallback callback) {
        runWhenSessionOpen(() -> {
            final BleResponse response = Cube01Codec.parseResponse(
                    session.request(CMD_READ_CHIP_ID, new byte[4], timeoutMs, CMD_READ_CHIP_ID, 39));
            // A reply with fewer than four payload bytes counts as failure. qid is read from bytes
            // 0-1 and uid from bytes 2-3 through readUnsigned16.
            if (response != null && response.payload.length >= 4) {
                final int qid = Cube01Codec.readUnsigned16(0, response.payload);
                final int uid = Cube01Codec.readUnsigned16(2, response.payload);
                if (callback != null) {
                    callback.onChipIdRead(RESULT_OK, qid, uid);
                }
                return;
            }
            if (callback != null) {
                callback.onChipIdRead(RESULT_FAILED, 0, 0);
            }
        }, () -> {
            if (callback != null) {
                callback.onChipIdRead(RESULT_NOT_CONNECTED, 0, 0);
            }
        });
    }

    /**
     * readAdcEqGroup differs from this only in the command code and the readAdcBlock flag passed
     * to parseEqGroup.
     */
    public void readEqGroup(WpCube01BleCallback callback) {
        readEqGroupNow(CMD_EQ_GROUP_DATA, false, callback);
    }

    public void readAdcEqGroup(WpCube01BleCallback callback) {
        readEqGroupNow(CMD_ADC_EQ_GROUP_DATA, true, callback);
    }

    private void readEqGroupNow(int command, boolean readAdcBlock, WpCube01BleCallback callback) {
        runWhenSessionOpen(() -> {
            final BleResponse response = Cube01Codec.parseResponse(
                    session.request(command, new byte[58], timeoutMs, command));
            // A parsed reply can still fail here: a null from parseEqGroup is reported as
            // RESULT_FAILED with a null group.
            final WpCube01EqGroup group = response != null
                    ? Cube01Codec.parseEqGroup(response.payload, readAdcBlock)
                    : null;
            if (callback != null) {
                callback.onEqGroupRead(group != null ? RESULT_OK : RESULT_FAILED, group);
            }
        }, () -> {
            if (callback != null) {
                callback.onEqGroupRead(RESULT_NOT_CONNECTED, null);
            }
        });
    }

    public void applyEqToRegisters(WpCube01BleCallback callback) {
        sendCommand(callback, CMD_APPLY_EQ_TO_REGISTERS,  new byte[]{});
    }

    public void saveEqToFlash(int idx, WpCube01BleCallback callback) {
        // Only the low 8 bits of idx are sent, so 257 goes out as 1; eraseFlashConfig masks type
        // the same way.
        sendCommand(callback, CMD_SAVE_EQ_TO_FLASH,  new byte[]{(byte) (idx & 0xFF)});
    }

    public void saveOffsetsAndEqToFlash(WpCube01BleCallback callback) {
        sendCommand(callback, CMD_SAVE_OFFSETS_AND_EQ,  new byte[]{});
    }

    public void eraseFlashConfig(int type, WpCube01BleCallback callback) {
        sendCommand(callback, CMD_ERASE_FLASH,  new byte[]{(byte) (type & 0xFF)});
    }

    public void restoreFactory(WpCube01BleCallback callback) {
        sendCommand(callback, CMD_RESTORE_FACTORY,  new byte[]{});
    }

    public void readAdcGainOffset(WpCube01BleCallback callback) {
        readGainOffset(CMD_ADC_GAIN_OFFSET, callback);
    }

    public void readDacGainOffset(WpCube01BleCallback callback) {
        readGainOffset(CMD_DAC_GAIN_OFFSET, callback);
    }

    private void readGainOffset(int command, WpCube01BleCallback callback) {
        runWhenSessionOpen(() -> readGainOffsetNow(command, callback), () -> {
            if (callback != null) {
                callback.onGainOffsetRead(command, RESULT_NOT_CONNECTED, 0.0);
            }
        });
    }

    private void readGainOffsetNow(int command, WpCube01BleCallback callback) {
        final BleResponse response = Cube01Codec.parseResponse(session.request(command, new byte[]{}, timeoutMs, command));
        // A reply with fewer than two payload bytes is reported as RESULT_FAILED with 0.0.
        if (response != null && response.payload.length >= 2) {
            final int lo = response.payload[0] & 0xFF;
            final int hi = response.payload[1] & 0xFF;
            // Rebuilds the low-high pair as a signed 16-bit value and divides by 256. For example,
            // payload 0x80,0xFF gives 0xFF80, which as a short is -128 and is reported as -0.5.
            final int q = (short) ((hi << 8) | lo);
            if (callback != null) {
                callback.onGainOffsetRead(command, RESULT_OK, q / 256.0);
            }
            return;
        }
        if (callback != null) {
            callback.onGainOffsetRead(command, RESULT_FAILED, 0.0);
        }
    }

    public void readFwVersion(WpCube01BleCallback callback) {
        // Makes a single attempt.
        readFwVersionWithRetry(1, callback);
    }

    public void readFwVersionWithRetry(int times, WpCube01BleCallback callback) {
        runWhenSessionOpen(() -> fetchFwVersionWithRetries(times, callback), () -> {
            if (callback != null) {
                callback.onFwVersionRead(RESULT_NOT_CONNECTED, new byte[0]);
            }
        });
    }

    private void fetchFwVersionWithRetries(int times, WpCube01BleCallback callback) {
        BleResponse response = null;
        // A times of zero or less still makes one attempt. With times 3 and a silent device, the
        // task can go through three requests, each given timeoutMs.
        final int attempts = Math.max(1, times);
        for (int i = 0; i < attempts; i++) {
            final byte[] raw = session.request(CMD_FW_VERSION, new byte[0], timeoutMs, CMD_FW_VERSION);
            response = Cube01Codec.parseResponse(raw);
            // Stops at the first parsed reply, or as soon as the session is seen closed, so no
            // further requests are made on it.
            if (response != null || session.closed) {
                break;
            }
        }
        if (callback != null) {
            // Failure reports an empty array rather than null, so a callback can read
            // payload.length without a null check.
            callback.onFwVersionRead(response != null ? RESULT_OK : RESULT_FAILED,
                    response != null ? response.payload : new byte[0]);
        }
    }

    public void setCs43131Filter(int mode, WpCube01BleCallback callback) {
        sendCommand(callback, CMD_CS43131_FILTER,  new byte[]{(byte) (mode & 0xFF)});
    }

    public void readCs43131Filter(WpCube01BleCallback callback) {
        runWhenSessionOpen(() -> {
            final BleResponse response = Cube01Codec.parseResponse(
                    session.request(CMD_CS43131_FILTER, new byte[1], timeoutMs, CMD_CS43131_FILTER));
            // The first payload byte is reported unsigned, 0 to 255.
            final boolean ok = response != null && response.payload.length >= 1;
            if (callback != null) {
                callback.onCs43131FilterRead(ok ? RESULT_OK : RESULT_FAILED,
                        ok ? response.payload[0] & 0xFF : 0);
            }
        }, () -> {
            if (callback != null) {
                callback.onCs43131FilterRead(RESULT_NOT_CONNECTED, 0);
            }
        });
    }

    public void readChannelBalance(int ch, WpCube01BleCallback callback) {
        runWhenSessionOpen(() -> readChannelBalanceNow(ch, callback), () -> {
            if (callback != null) {
                callback.onChannelBalanceRead(RESULT_NOT_CONNECTED, ch, 0.0);
            }
        });
    }

    /**
     * The request carries no channel byte. On success the channel reported is the one in
     * payload[0]; ch is only echoed back in the failure and not-connected callbacks.
     */
    private void readChannelBalanceNow(int ch, WpCube01BleCallback callback) {
        final BleResponse response = Cube01Codec.parseResponse(
                session.request(CMD_CHANNEL_BALANCE, new byte[]{}, timeoutMs, CMD_CHANNEL_BALANCE));
        if (response != null && response.payload.length >= 3) {
            final int lo = response.payload[1] & 0xFF;
            final int hi = response.payload[2] & 0xFF;
            // Same signed fixed-point decode as readGainOffsetNow, taken from payload bytes 1 and
            // 2.
            final int q = (short) ((hi << 8) | lo);
            if (callback != null) {
                callback.onChannelBalanceRead(RESULT_OK, response.payload[0] & 0xFF, q / 256.0);
            }
            return;
        }
        if (callback != null) {
            callback.onChannelBalanceRead(RESULT_FAILED, ch, 0.0);
        }
    }

    public void setChannelBalanceRaw(int ch, int raw14, WpCube01BleCallback callback) {
        // raw14 goes out as its low byte, then bits 8-15; bits above 15 are dropped. For example,
        // 0x1234 on channel 1 sends 01 34 12.
        sendCommand(callback, CMD_CHANNEL_BALANCE,  new byte[]{(byte) (ch & 0xFF), (byte) (raw14 & 0xFF), (byte) ((raw14 >> 8) & 0xFF)});
    }

    public void readChannelBalanceRaw(int ch, WpCube01BleCallback callback) {
        runWhenSessionOpen(() -> {
            final BleResponse response = Cube01Codec.parseResponse(
                    session.request(CMD_CHANNEL_BALANCE, new byte[]{}, timeoutMs, CMD_CHANNEL_BALANCE));
            if (response != null && response.payload.length >= 3) {
                // Unlike readChannelBalance, the two bytes are read through readUnsigned16 and are
                // not divided by 256.
                final int raw = Cube01Codec.readUnsigned16(1, response.payload);
                if (callback != null) {
                    callback.onChannelBalanceRawRead(RESULT_OK, response.payload[0] & 0xFF, raw);
                }
                return;
            }
            if (callback != null) {
                callback.onChannelBalanceRawRead(RESULT_FAILED, ch, 0);
            }
        }, () -> {
            if (callback != null) {
                callback.onChannelBalanceRawRead(RESULT_NOT_CONNECTED, ch, 0);
            }
        });
    }

    public void setDacGainLevel(int level, WpCube01BleCallback callback) {
        sendCommand(callback, CMD_DAC_GAIN_LEVEL,  new byte[]{(byte) (level & 0xFF)});
    }

    public void readDacGainLevel(WpCube01BleCallback callback) {
        runWhenSessionOpen(() -> {
            final BleResponse response = Cube01Codec.parseResponse(
                    session.request(CMD_DAC_GAIN_LEVEL, new byte[1], timeoutMs, CMD_DAC_GAIN_LEVEL));
            final boolean ok = response != null && response.payload.length >= 1;
            if (callback != null) {
                callback.onDacGainLevelRead(ok ? RESULT_OK : RESULT_FAILED,
                        ok ? response.payload[0] & 0xFF : 0);
            }
        }, () -> {
            if (callback != null) {
                callback.onDacGainLevelRead(RESULT_NOT_CONNECTED, 0);
            }
        });
    }

    public void setWorkMode(int mode, WpCube01BleCallback callback) {
        sendCommand(callback, CMD_WORK_MODE,  new byte[]{(byte) (mode & 0xFF)});
    }

    public void readWorkMode(WpCube01BleCallback callback) {
        runWhenSessionOpen(() -> {
            final BleResponse response = Cube01Codec.parseResponse(
                    session.request(CMD_WORK_MODE, new byte[1], timeoutMs, CMD_WORK_MODE));
            // A null mode marks failure, so a mode of 0 can still be reported as RESULT_OK.
            Integer mode = null;
            // 优先取负载最后一个字节，负载为空时退回原始帧第 5 字节
            if (response != null && response.payload.length > 0) {
                mode = response.payload[response.payload.length - 1] & 0xFF;
            } else if (response != null && response.raw.length > 4) {
                mode = response.raw[4] & 0xFF;
            }
            if (callback != null) {
                callback.onWorkModeRead(mode != null ? RESULT_OK : RESULT_FAILED,
                        mode != null ? mode : 0);
            }
        }, () -> {
            if (callback != null) {
                callback.onWorkModeRead(RESULT_NOT_CONNECTED, 0);
            }
        });
    }

    public void setUacMode(int mode, WpCube01BleCallback callback) {
        sendCommand(callback, CMD_UAC_MODE,  new byte[]{(byte) (mode & 0xFF)});
    }

    public void setEncEnabled(boolean enabled, WpCube01BleCallback callback) {
        // The byte is inverted: enabled sends 0 and disabled sends 1, matching readEncStatus,
        // which treats 0 as enabled.
        sendCommand(callback, CMD_ENC_NOISE_REDUCTION,  new byte[]{(byte) (enabled ? 0 : 1)});
    }

    public void readEncStatus(WpCube01BleCallback callback) {
        runWhenSessionOpen(() -> {
            final BleResponse response = Cube01Codec.parseResponse(
                    session.request(CMD_ENC_NOISE_REDUCTION, new byte[]{0}, timeoutMs, CMD_ENC_NOISE_REDUCTION));
            final boolean ok = response != null && response.payload.length >= 1;
            if (callback != null) {
                callback.onEncStatusRead(ok ? RESULT_OK : RESULT_FAILED,
                        ok && response.payload[0] == 0);
            }
        }, () -> {
            if (callback != null) {
                callback.onEncStatusRead(RESULT_NOT_CONNECTED, false);
            }
        });
    }

    public void registerReadWrite(byte[] frame, WpCube01BleCallback callback) {
        // The frame is sent unchanged and captured by reference, so changes made to it before the
        // executor runs the task alter what session.send receives.
        sendCommand(callback, CMD_REGISTER_RW, frame);
    }

    public void shutdown() {
        // Does nothing when the instance was built with a null session.
        if (session != null) {
            session.close();
        }
    }

    /** 会话可用时在会话执行器上运行 openTask，否则立即运行 notConnectedTask。 */
    private void runWhenSessionOpen(Runnable openTask, Runnable notConnectedTask) {
        if (session == null || session.closed) {
            // Runs synchronously on the caller's thread, so the not-connected callback fires
            // before the public method returns.
            notConnectedTask.run();
        } else if (!session.closed) {
            // Tasks queued here run on the session executor, so success and failure callbacks are
            // delivered from that executor rather than from the caller's thread.
            session.executor.execute(openTask);
        }
    }

    /**
     * Shared path for plain setters: sends on the executor, then reports OK or FAILED from the
     * boolean that session.send returns.
     */
    private void sendCommand(WpCube01BleCallback callback, int command, byte[] payload) {
        runWhenSessionOpen(
                () -> writeCommandResult(callback, command, payload),
                notConnectedWriteTask(command, callback));
    }

    private void writeCommandResult(WpCube01BleCallback callback, int command, byte[] payload) {
        boolean ok = session.send(command, payload);
        if (callback != null) {
            callback.onWriteResult(command, ok ? RESULT_OK : RESULT_FAILED);
        }
    }

    /**
     * Builds the fallback for write commands so that the not-connected case reports the same
     * command code as the write itself.
     */
    private Runnable notConnectedWriteTask(int command, WpCube01BleCallback callback) {
        return () -> notifyWriteNotConnected(callback, command);
    }

    private void notifyWriteNotConnected(WpCube01BleCallback callback, int command) {
        if (callback != null) {
            callback.onWriteResult(command, RESULT_NOT_CONNECTED);
        }
    }
}
