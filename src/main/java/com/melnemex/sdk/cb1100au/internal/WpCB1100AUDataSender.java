/*
 * Sends equalizer settings to a device as 32-byte HID reports that start with 0xCB. Per-band
 * parameters are cached in the singleton and turned into biquad coefficients. buildEqBuffer packs
 * them with a header, a total-gain word and a CRC, splitToHidPackets cuts the result into nine
 * packets, and one shared daemon thread writes them, so writes never overlap and run in the order
 * they were submitted. Multi-step operations such as setEqInfo and saveEqInfo send the EQ packets
 * first and then one or two tag packets, stopping at the first failed write. Results reach the
 * caller through callback status codes, 0 for success and -1 for failure.
 */
package com.melnemex.sdk.cb1100au.internal;

import com.melnemex.sdk.cb1100au.WpCB1100AUDeviceCallback;
import com.melnemex.sdk.common.WpDeviceConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * CB1100AU HID 发送器 — 组装 EQ 缓冲区，拆分 HID 包并发送。
 * <p>协议：
 * <ul>
 *   <li>EQ 数据包：totalPackets=9, payloadPerPackage=30, reportId=0xCB</li>
 * </ul>
 */
public class WpCB1100AUDataSender {

    private static final String TAG = "WpCB1100AUDataSender";

    // ==================== 协议常量 ====================

    private static final int REPORT_ID = 0xCB;
    /**
     * Each 32-byte packet spends bytes 0 and 1 on the report ID and the packet index, which leaves
     * 30 bytes of EQ payload.
     */
    private static final int PAYLOAD_SIZE = 30;
    private static final int PACKET_SIZE = 32;
    /**
     * Nine packets of 30 bytes carry at most 270 bytes of EQ buffer. Every transfer sends all
     * nine, even when the buffer is shorter.
     */
    private static final int PACKET_COUNT = 9;

    /**
     * Command bytes go in byte 1 of a single-packet command. The command fields run through byte
     * 4, END_MARK closes them at byte 5, and the rest of the packet stays zero.
     */
    private static final byte CMD_WRITE_EQ_TAG = 0x01;
    private static final byte CMD_READ_EQ_TAG = (byte) 0x80;
    private static final byte CMD_RESET_FACTORY_EQ = (byte) 0x02;
    private static final byte END_MARK = (byte) 0xFF;
    private static final byte SAVE_FLAG_NO = (byte) 0x00;
    private static final byte SAVE_FLAG_YES = (byte) 0x01;

    /** Sample rate used for biquad coefficient calculation (Hz) */
    public static final int SAMPLE_RATE = 48000;

    // ==================== 单例 ====================

    private static WpCB1100AUDataSender instance;

    /**
     * Lazy creation under the class lock, so concurrent first callers get the same instance.
     */
    public static synchronized WpCB1100AUDataSender getInstance() {
        if (instance == null) {
            instance = new WpCB1100AUDataSender();
        }
        return instance;
    }

    /**
     * Each queued task reads this when it runs, not when it is submitted. A connection swapped or
     * cleared in between is the one the task uses.
     */
    private WpDeviceConnection deviceConnection;
    /**
     * Length of every cache array and the upper bound, exclusive, for filterIdx in updateEQData.
     * buildCoeffsFromCache emits one coefficient set per band up to this count.
     */
    private int maxBands = 10;

    /**
     * Parallel arrays indexed by band: frequency in Hz, Q, gain in dB and UI filter type.
     * initCache reallocates all four together, so they always share the length maxBands.
     */
    private int[] cachedFreqs;
    private double[] cachedQs;
    private double[] cachedGains;
    private int[] cachedTypes;
    /** total gain offset in dB. */
    private int cachedOffset = 0;
    /**
     * EQ index that doWriteEqTagSync puts in byte 2 of the tag packet. Several public methods
     * overwrite it before queuing a write.
     */
    private int cachedSelectedIdx = 0;

    /**
     * Static, so every instance shares one worker thread. All device I/O is therefore serialized
     * and runs in the order it was queued.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(
            r -> {
                Thread t = new Thread(r, "CB1100AU-SDK");
                // As a daemon thread, the worker does not keep the JVM alive when only queued EQ
                // writes remain.
                t.setDaemon(true);
                return t;
            });

    /**
     * The cache starts at ten bands. Call initCache to use another band count.
     */
    private WpCB1100AUDataSender() {
        initCache(10);
    }

    // ==================== 公开初始化方法 ====================

    public void initDeviceConnection(WpDeviceConnection connection) {
        this.deviceConnection = connection;
    }

    public void setDeviceConnection(WpDeviceConnection connection) {
        this.deviceConnection = connection;
    }

    public void clearConnection() {
        this.deviceConnection = null;
    }

    public WpDeviceConnection getDeviceConnection() {
        return deviceConnection;
    }

    // ==================== 缓存初始化 ====================

    public synchronized void initCache(int bands) {
        // Resets maxBands and replaces all four arrays. Earlier band edits are lost, and indices
        // at or above the new count are rejected afterwards. With bands = 0, updateEQData rejects
        // every index and buildCoeffsFromCache yields an empty coefficient array.
        this.maxBands = bands;
        cachedFreqs = new int[bands];
        cachedQs = new double[bands];
        cachedGains = new double[bands];
        cachedTypes = new int[bands];
        for (int i = 0; i < bands; i++) {
            cachedFreqs[i] = 1000;
            cachedQs[i] = 0.75;
            cachedGains[i] = 0.0;
            // UI type 2 falls through to the default branch of mapUiTypeToChipType, so each fresh
            // band is sent as chip type 1.
            cachedTypes[i] = 2;
        }
    }

    // ==================== EQ 缓存管理 ====================

    /**
     * 更新指定频带的缓存
     * @param filterIdx 频带索引 (0-based)
     * @param freq 频率 (Hz)
     * @param gain 增益 (dB)
     * @param q Q值
     * @param type 滤波器类型 (UI 类型值)
     * @param totalGain 全局总增益偏移 (dB)
     * @param selectedIndex 当前选中的 EQ 索引
     * @param callback 回调（索引越界时返回失败）
     */
    public synchronized void updateEQData(int filterIdx, int freq, double gain, double q, int type,
                             int totalGain, int selectedIndex,
                             WpCB1100AUDeviceCallback callback) {
        // An index outside 0..maxBands-1 leaves the cache untouched and reports -1. For example,
        // with 10 bands an index of 10 is refused.
        if (filterIdx < 0 || filterIdx >= maxBands) {
            WpCB1100AULogUtil.e(TAG + ": filterIdx out of range: " + filterIdx);
            if (callback != null) {
                callback.onMBDataWriteResult(80, -1);
            }
            return;
        }

        // Only the cache changes here. Nothing reaches the device until updateEQ2Register,
        // saveEQ2Flash or updateDACOffset queues a send that rebuilds every band from these
        // arrays.
        cachedFreqs[filterIdx] = freq;
        cachedGains[filterIdx] = gain;
        cachedQs[filterIdx] = q;
        cachedTypes[filterIdx] = type;
        // The total gain and the selected index are shared across all bands, so the last call for
        // any band decides them.
        this.cachedOffset = totalGain;
        this.cachedSelectedIdx = selectedIndex;

        WpCB1100AULogUtil.d(TAG + ": cached EQ band " + filterIdx
                + " freq=" + freq + " gain=" + gain + " q=" + q + " type=" + type);

        if (callback != null) {
            callback.onMBDataWriteResult(80, 0);
        }
    }

    public void updateAdcEQData(int filterIdx, int freq, double gain, double q, int type,
                                int totalGain, int selectedIndex,
                                WpCB1100AUDeviceCallback callback) {
        WpCB1100AULogUtil.d(TAG + ": ADC EQ not supported on CB1100AU");
        if (callback != null) {
            callback.onMBDataWriteResult(80, 0);
        }
    }

    // ==================== 保存 EQ2 到寄存器 ====================

    /**
     * 将缓存的 EQ 参数写入设备（不保存到 Flash）
     * @param callback 回调
     */
    public void updateEQ2Register(WpCB1100AUDeviceCallback callback) {
        // Sends the whole cached EQ and then a tag packet with the save flag off. Progress is
        // reported through setEqInfo's callback code 80.
        setEqInfo(callback);
    }

    public void updateEQ2Register(int selectedIndex, WpCB1100AUDeviceCallback callback) {
        // The index is stored before queuing. The tag packet reads cachedSelectedIdx only when the
        // task runs on the worker thread.
        this.cachedSelectedIdx = selectedIndex;
        updateEQ2Register(callback);
    }

    public void updateAdcEQ2Register(WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataWriteResult(80, 0);
        }
    }

    public void updateAdcEQ2Register(int selectedIndex, WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataWriteResult(80, 0);
        }
    }

    // ==================== 保存 EQ2 到 Flash ====================

    /**
     * 将 EQ2 参数固化到设备 Flash（先写 EQ，再写 EQ TAG 保存模式）
     * @param callback 回调
     */
    public void saveEQ2Flash(WpCB1100AUDeviceCallback callback) {
        // saveEqInfo queues three writes in sequence: the EQ packets, a tag with save off, then a
        // tag with save on.
        saveEqInfo(callback);
    }

    public void saveEQ2Flash(int selectedIndex, WpCB1100AUDeviceCallback callback) {
        this.cachedSelectedIdx = selectedIndex;
        saveEqInfo(callback);
    }

    public void saveAdcEQ2Flash(WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataWriteResult(96, 0);
        }
    }

    public void saveAdcEQ2Flash(int selectedIndex, WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataWriteResult(96, 0);
        }
    }

    // ==================== 读取设备 EQ 数据 ====================

    public void readEQData(int filterIdx, WpCB1100AUDeviceCallback callback) {
        // CB1100AU 读取 EQ TAG ID 作为替代
        readEqTagId(callback);
    }

    public void readAdcEQData(int filterIdx, WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataReadResult(128, -1, null);
        }
    }

    // ==================== 重置 EQ2 为默认值 ====================

    public synchronized void resetEQ2Default(WpCB1100AUDeviceCallback callback) {
        // 重置缓存为默认值（增益=0，EQ曲线平直）
        for (int i = 0; i < maxBands; i++) {
            // Only gains and the total offset are cleared. Frequencies, Qs and filter types keep
            // their cached values, so the curve becomes flat but the band layout stays.
            cachedGains[i] = 0.0;
        }
        cachedOffset = 0;

        // The live cache arrays are passed in. Coefficients are computed on the calling thread
        // while this method still holds the instance lock. No tag packet follows, so only the EQ
        // buffer is written.
        setEqByParams(0, cachedFreqs, cachedQs, cachedGains, cachedTypes, null, callback);
    }

    public void resetFactoryEQ(WpCB1100AUDeviceCallback cb) {
        // The connection check and the callback both use code 2. When the check fails, nothing is
        // queued.
        if (!checkConnection(cb, 2, true)) return;

        // The packet is built and written on the worker thread, after any EQ writes already
        // queued.
        executor.execute(() -> {
            WpDeviceConnection connection = deviceConnection;
            byte[] packet = new byte[32];
            packet[0] = (byte) REPORT_ID; // 0xCB
            packet[1] = CMD_RESET_FACTORY_EQ;
            packet[2] = 0x00; // MOD
            packet[3] = 0x00; // ADR_MAIN
            packet[4] = 0x01; // ADR_SUB
            packet[5] = END_MARK;

            WpCB1100AULogUtil.d(TAG + ": resetFactoryEQ: packet hex=" + bytesToHex(packet));
            // The null guard covers a connection cleared after checkConnection passed. In that
            // case the callback gets -1 without a write.
            boolean success = connection != null && connection.wpWrite(packet, 1000);
            WpCB1100AULogUtil.d(TAG + ": resetFactoryEQ: write result=" + success);
            if (cb != null) {
                cb.onMBDataWriteResult(2, success ? 0 : -1);
            }
        });
    }


    public void resetAdcEQ2Default(WpCB1100AUDeviceCallback callback) {
        // CB1100AU 不支持 ADC EQ 重置
        if (callback != null) {
            callback.onMBDataWriteResult(80, 0);
        }
    }

    // ==================== ADC 偏移增益 ====================

    public void updateADCOffset(float adcOffset, WpCB1100AUDeviceCallback callback) {
        // CB1100AU 不支持 ADC 偏移
        if (callback != null) {
            callback.onMBDataWriteResult(26, 0);
        }
    }

    public void readADCOffset(WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataReadResult(26, -1, null);
        }
    }

    // ==================== DAC 偏移增益 ====================

    public void updateDACOffset(int dacOffset, WpCB1100AUDeviceCallback callback) {
        // 记录 offset 到 cachedOffset，委托 setEqInfo 作为总增益统一应用
        this.cachedOffset = dacOffset;
        WpCB1100AULogUtil.d(TAG + ": updateDACOffset: cachedOffset updated to " + dacOffset + ", triggering setEqInfo to apply total gain");
        // The new offset becomes the Q23 total-gain word in the next EQ buffer, so every band is
        // recomputed and resent along with it.
        setEqInfo(callback);
    }

    public void readDACOffset(WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataReadResult(27, -1, null);
        }
    }

    // ==================== 其他命令（Stub）====================

    public void readFwVersionWithRetry(int retryCount, WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataReadResult(12, -1, null);
        }
    }

    public void writeENCStatus(boolean isOpen, WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataWriteResult(14, 0);
        }
    }

    public void readENCStatus(WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataReadResult(14, -1, null);
        }
    }

    public void writeMonitorStatus(boolean isOpen, WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataWriteResult(16, 0);
        }
    }

    public void readMonitorStatus(WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataReadResult(16, -1, null);
        }
    }

    public void writeDACWorkMode(int mode, WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataWriteResult(18, 0);
        }
    }

    public void readDACWorkMode(WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataReadResult(18, -1, null);
        }
    }

    public void writeOutputMode(int mode, WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataWriteResult(20, 0);
        }
    }

    public void readOutputMode(WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataReadResult(20, -1, null);
        }
    }

    public void writeFilterMode(int mode, WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataWriteResult(22, 0);
        }
    }

    public void readFilterMode(WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataReadResult(22, -1, null);
        }
    }

    public void writeSoundControlData(int soundControlData, WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataWriteResult(24, 0);
        }
    }

    public void readLeftSoundControlData(WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataReadResult(24, -1, null);
        }
    }

    public void readRightSoundControlData(WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataReadResult(24, -1, null);
        }
    }

    /**
     * Hands off to resetEQ2Default, so the callback receives that method's code 80 result.
     */
    public void clearDeviceData(WpCB1100AUDeviceCallback callback) {
        // CB1100AU 不支持清除设备数据，降级为重置 EQ
        resetEQ2Default(callback);
    }

    public void writeReverbSettings(boolean enable, int level, WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataWriteResult(32, 0);
        }
    }

    public void readReverbSettings(WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataReadResult(32, -1, null);
        }
    }

    public void write3DModeSwitch(boolean isOpen, WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataWriteResult(33, 0);
        }
    }

    public void read3DModeSwitch(WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataReadResult(33, -1, null);
        }
    }

    public void write3DModeType(int type, WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataWriteResult(34, 0);
        }
    }

    public void read3DModeType(WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataReadResult(34, -1, null);
        }
    }

    public void write3DModeGain(int gain, WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataWriteResult(35, 0);
        }
    }

    public void read3DModeGain(WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataReadResult(35, -1, null);
        }
    }

    public void writeSoundSourcePosition(int channel, int angle, WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataWriteResult(36, 0);
        }
    }

    public void readSoundSourcePosition(int channel, WpCB1100AUDeviceCallback callback) {
        if (callback != null) {
            callback.onMBDataReadResult(36, -1, null);
        }
    }

    public void restoreDefaultEffectSettings(WpCB1100AUDeviceCallback callback) {
        // Same path as clearDeviceData: gains and offset are zeroed and the EQ buffer is resent.
        resetEQ2Default(callback);
    }

    // ==================== EQ 缓冲区构建（核心算法）====================

    /**
     * Build EQ buffer based on user-provided coefficients.
     * @param totalGainDb total_gain in dB
     * @param coeffs      biquad coefficients [N][5]
     * @return complete EQ buffer (pure HID protocol payload)
     */
    public byte[] buildEqBuffer(int totalGainDb, int[][] coeffs) {
        // A null coeffs array is treated as zero bands. The buffer then holds only the header, the
        // gain word and the CRC.
        int peqCount = coeffs != null ? coeffs.length : 0;

        // bufSize counts every byte after the 4-byte magic and the 2-byte length: 8 header bytes,
        // the 4-byte gain, 20 bytes per band and the 2-byte CRC. For 10 bands that is 14 + 200 =
        // 214.
        int bufSize = 14 + peqCount * 20;
        // Adds the 6 bytes of magic and length back. For 10 bands the whole buffer is 220 bytes,
        // which splitToHidPackets spreads over packets 0 to 7.
        int eqBufLen = 6 + bufSize;
        byte[] buf = new byte[eqBufLen];
        int pos = 0;

        // Protocol Header
        buf[pos++] = 'E';
        buf[pos++] = 'Q';
        buf[pos++] = '1';
        buf[pos++] = '#';

        // The length is stored little-endian in two bytes. For example, 214 becomes D6 00.
        buf[pos++] = (byte) (bufSize & 0xFF);
        buf[pos++] = (byte) ((bufSize >> 8) & 0xFF);

        int reservedByte = 0x00;
        buf[pos++] = (byte) reservedByte;

        // The band count is truncated to one byte here and again four bytes later. More than 255
        // bands would wrap.
        buf[pos++] = (byte) (peqCount & 0xFF);

        // Fixed bytes for CB1100AU
        buf[pos++] = 0x04;
        buf[pos++] = 0x05;
        buf[pos++] = 0x01;
        buf[pos++] = (byte) (peqCount & 0xFF);
        buf[pos++] = 0x00;
        buf[pos++] = 0x00;

        // Calculate total gain coefficient (Q23)
        double linearGain = Math.pow(10.0, totalGainDb / 20.0);
        // Converts dB to linear and scales by 2^23. For 0 dB the word is 8388608 (00 00 80 00
        // little-endian). For -20 dB, 0.1 × 8388608 + 0.5 truncates to 838861. Above about +48 dB
        // the linear value times 2^23 exceeds the int range, and the cast saturates at
        // Integer.MAX_VALUE.
        int totalGainCoeff = (int) (linearGain * (1 << 23) + 0.5);

        buf[pos++] = (byte) (totalGainCoeff & 0xFF);
        buf[pos++] = (byte) ((totalGainCoeff >> 8) & 0xFF);
        buf[pos++] = (byte) ((totalGainCoeff >> 16) & 0xFF);
        buf[pos++] = (byte) ((totalGainCoeff >> 24) & 0xFF);

        // Each band contributes exactly 20 bytes. The arraycopy assumes coeffToBytes returns at
        // least that many.
        if (coeffs != null) {
            for (int[] coeff : coeffs) {
                byte[] biquadBytes = WpEqCoeffCB1100AU.coeffToBytes(coeff);
                System.arraycopy(biquadBytes, 0, buf, pos, 20);
                pos += 20;
            }
        }

        // CRC covers everything before the CRC bytes
        int crcLen = pos;
        // The CRC covers everything from the 'E' of the magic through the last coefficient byte,
        // then is appended low byte first. The device can therefore check the whole buffer, header
        // included.
        int crc = WpCRC16.calculate(buf, 0, crcLen);

        buf[pos++] = (byte) (crc & 0xFF);
        buf[pos++] = (byte) ((crc >> 8) & 0xFF);

        WpCB1100AULogUtil.d(TAG + ": buildEqBuffer: numSections=" + peqCount
                + ", bufSize=" + bufSize + ", eqBufLen=" + eqBufLen
                + ", totalGainDb=" + totalGainDb + ", gainQ=" + totalGainCoeff
                + ", crc=" + String.format("0x%04X", crc));
        return buf;
    }

    /**
     * Split EQ buffer into HID data packets.
     * 9 × 32-byte HID packets (2B header + 30B payload)
     * @param eqBuffer EQ buffer from buildEqBuffer
     * @return 9 × 32-byte HID packets as List
     */
    public List<byte[]> splitToHidPackets(byte[] eqBuffer) {
        List<byte[]> packets = new ArrayList<>();

        // Always produces nine packets, whatever the buffer length. Packet i carries buffer bytes
        // i*30 through i*30+29.
        for (int i = 0; i < PACKET_COUNT; i++) {
            byte[] packet = new byte[PACKET_SIZE];

            packet[0] = (byte) REPORT_ID;         // 0xCB
            packet[1] = (byte) i;                 // currentPackage

            int offset = i * PAYLOAD_SIZE;
            // For a 220-byte buffer, packet 7 (offset 210) copies 10 bytes and zero-fills the
            // rest. Packet 8 (offset 240) gets a negative length and keeps an all-zero payload.
            // Bytes past offset 270 are not copied into any packet.
            int copyLen = Math.min(eqBuffer.length - offset, PAYLOAD_SIZE);
            if (copyLen > 0) {
                System.arraycopy(eqBuffer, offset, packet, 2, copyLen);
            }

            packets.add(packet);
        }

        WpCB1100AULogUtil.d(TAG + ": splitToHidPackets: eqBufferLen=" + eqBuffer.length
                + ", packets=" + packets.size() + ", totalPayload=" + (PAYLOAD_SIZE * PACKET_COUNT));
        return packets;
    }

    // ==================== 发送方法 ====================

    public void setEq(int totalGainDb, int[][] coeffs, WpCB1100AUDeviceCallback cb) {
        // Checks the connection on the calling thread, and the callback fires immediately on
        // failure. A connection dropped later is caught inside the task instead.
        if (!checkConnection(cb, 80, true)) return;

        // The buffer and packets are built on the calling thread. Later changes to coeffs by the
        // caller do not affect what gets sent.
        byte[] eqBuffer = buildEqBuffer(totalGainDb, coeffs);
        List<byte[]> packets = splitToHidPackets(eqBuffer);

        WpCB1100AULogUtil.d(TAG + ": setEq: totalGainDb=" + totalGainDb
                + ", bands=" + (coeffs != null ? coeffs.length : 0));
        WpCB1100AULogUtil.d(TAG + ": setEq: eqBuffer hex=" + bytesToHex(eqBuffer));

        executor.execute(() -> {
            WpDeviceConnection connection = deviceConnection;
            boolean allSuccess = true;
            for (int i = 0; i < packets.size(); i++) {
                WpCB1100AULogUtil.d(TAG + ": setEq: sending packet " + i + "/" + packets.size()
                        + ", hex=" + bytesToHex(packets.get(i)));
                // A null connection counts as a failed write, so the loop stops at packet 0 and
                // reports -1.
                boolean success = connection != null && connection.wpWrite(packets.get(i), 1000);
                if (!success) {
                    WpCB1100AULogUtil.e(TAG + ": setEq: failed to send packet " + i);
                    allSuccess = false;
                    break;
                }
                // A 10 ms pause separates consecutive packets, with none after the last. The nine
                // packets therefore take at least 80 ms of sleep.
                if (i < packets.size() - 1) {
                    WpCB1100AUThreadUtil.sleep(10L);
                }
            }
            WpCB1100AULogUtil.d(TAG + ": setEq: allSuccess=" + allSuccess);
            if (cb != null) {
                // The callback runs on the worker thread, not the caller's thread.
                cb.onMBDataWriteResult(80, allSuccess ? 0 : -1);
            }
        });
    }

    public void setEqInfo(WpCB1100AUDeviceCallback cb) {
        if (!checkConnection(cb, 80, true)) return;

        executor.execute(() -> {
            // The cache and cachedOffset are read when the task runs. Edits made after setEqInfo
            // returns but before the task starts are included in the send.
            int[][] coeffs = buildCoeffsFromCache();
            // The tag write runs only if every EQ packet was written. One failure anywhere yields
            // a single -1 on code 80.
            boolean result = doSetEqSync(cachedOffset, coeffs);
            if (result) {
                // 不保存到 Flash
                result = doWriteEqTagSync(false);
            }
            WpCB1100AULogUtil.d(TAG + ": setEqInfo: result=" + result);
            if (cb != null) {
                cb.onMBDataWriteResult(80, result ? 0 : -1);
            }
        });
    }

    public void saveEqTagOnly(int selectedIndex, boolean save,
                              WpCB1100AUDeviceCallback cb) {
        if (!checkConnection(cb, 1, true)) return;

        // The tag packet carries this index. The EQ buffer is not resent, so only the tag changes
        // on the device.
        this.cachedSelectedIdx = selectedIndex;

        executor.execute(() -> {
            boolean result = doWriteEqTagSync(save);
            WpCB1100AULogUtil.d(TAG + ": saveEqTagOnly: eqIndex=" + selectedIndex
                    + ", save=" + save + ", result=" + result);
            if (cb != null) {
                cb.onMBDataWriteResult(1, result ? 0 : -1);
            }
        });
    }

    public void saveEqInfo(WpCB1100AUDeviceCallback cb) {
        if (!checkConnection(cb, 96, true)) return;

        executor.execute(() -> {
            int[][] coeffs = buildCoeffsFromCache();
            // Each step runs only if the one before it succeeded. The EQ packets go first, then a
            // tag with save off, then the same tag with save on, all reported as one result under
            // code 96.
            boolean result = doSetEqSync(cachedOffset, coeffs);
            if (result) {
                result = doWriteEqTagSync(false);
            }
            if (result) {
                // 保存到 Flash
                result = doWriteEqTagSync(true);
            }
            WpCB1100AULogUtil.d(TAG + ": saveEqInfo: result=" + result);
            if (cb != null) {
                cb.onMBDataWriteResult(96, result ? 0 : -1);
            }
        });
    }

    /**
     * 从缓存构建系数数组
     */
    private synchronized int[][] buildCoeffsFromCache() {
        // The lock keeps band edits and initCache from interleaving with coefficient building.
        // Each band's cached UI type is mapped to a chip type before calcCoeff runs at 48 kHz with
        // no bypass.
        int bands = maxBands;
        int[][] coeffs = new int[bands][5];
        for (int i = 0; i < bands; i++) {
            int chipType = mapUiTypeToChipType(cachedTypes[i]);
            coeffs[i] = WpEqCoeffCB1100AU.calcCoeff(
                    chipType, cachedFreqs[i], cachedQs[i], cachedGains[i],
                    SAMPLE_RATE, false);
        }
        return coeffs;
    }

    /**
     * 同步发送 EQ 缓冲区（在 executor 线程中调用）
     * @return 是否成功
     */
    private boolean doSetEqSync(int totalGainDb, int[][] coeffs) {
        byte[] eqBuffer = buildEqBuffer(totalGainDb, coeffs);
        List<byte[]> packets = splitToHidPackets(eqBuffer);
        // Runs only on the worker thread. It captures the connection once, so every packet of one
        // transfer goes through the same connection object.
        WpDeviceConnection connection = deviceConnection;

        for (int i = 0; i < packets.size(); i++) {
            WpCB1100AULogUtil.d(TAG + ": doSetEqSync: sending packet " + i + "/" + packets.size()
                    + ", hex=" + bytesToHex(packets.get(i)));
            boolean success = connection != null && connection.wpWrite(packets.get(i), 1000);
            if (!success) {
                WpCB1100AULogUtil.e(TAG + ": doSetEqSync: failed to send packet " + i);
                // Returns at the first failed packet without sending the rest. The caller then
                // skips any tag write that was to follow.
                return false;
            }
            if (i < packets.size() - 1) {
                WpCB1100AUThreadUtil.sleep(10L);
            }
        }
        return true;
    }

    /**
     * 同步写入 EQ TAG
     * @param save true=保存到 Flash，false=仅临时生效
     * @return 是否成功
     */
    private boolean doWriteEqTagSync(boolean save) {
        byte[] packet = new byte[32];
        packet[0] = (byte) REPORT_ID;  // 0xCB
        packet[1] = CMD_WRITE_EQ_TAG;
        // Only the low 8 bits are sent. For example, index 257 goes out as 0x01.
        packet[2] = (byte) (cachedSelectedIdx & 0xFF);  // eqIdxID
        packet[3] = 0x00;  // mixedID
        // One byte distinguishes a session-only tag (0x00) from a tag kept in Flash (0x01). The
        // packet is otherwise identical.
        packet[4] = save ? SAVE_FLAG_YES : SAVE_FLAG_NO;
        packet[5] = END_MARK;

        WpCB1100AULogUtil.d(TAG + ": doWriteEqTagSync: save=" + save
                + ", packet hex=" + bytesToHex(packet));

        WpDeviceConnection connection = deviceConnection;
        // Waits up to 1000 ms for the single write. A null connection returns false without
        // writing.
        return connection != null && connection.wpWrite(packet, 1000);
    }

    /**
     * 读取 EQ TAG ID
     * @param cb 回调（返回 [eqIndex]）
     */
    public void readEqTagId(WpCB1100AUDeviceCallback cb) {
        // Read failures on the connection check go to onMBDataReadResult, not the write callback.
        if (!checkConnection(cb, 128, false)) return;

        byte[] packet = new byte[32];
        packet[0] = (byte) REPORT_ID;
        packet[1] = CMD_READ_EQ_TAG;  // 0x80
        packet[2] = 0x00;
        packet[3] = 0x00;
        packet[4] = 0x00;
        packet[5] = END_MARK;

        WpCB1100AULogUtil.d(TAG + ": readEqTagId: packet hex=" + bytesToHex(packet));

        // The request packet is built on the calling thread. The write, the 50 ms wait and the
        // read all happen on the worker thread, so they cannot interleave with queued EQ writes.
        executor.execute(() -> {
            WpDeviceConnection connection = deviceConnection;
            // 发送读取命令
            boolean writeSuccess = connection != null && connection.wpWrite(packet, 1000);
            WpCB1100AULogUtil.d(TAG + ": readEqTagId: write result=" + writeSuccess);

            // A successful write implies the connection was non-null, so the wpRead below never
            // runs on null.
            if (!writeSuccess) {
                notifyReadResult(cb, 128, -1, null);
                return;
            }

            // 等待设备响应（50ms）
            WpCB1100AUThreadUtil.sleep(50L);

            // 读取设备响应
            byte[] result = connection.wpRead(32, 1000);
            WpCB1100AULogUtil.d(TAG + ": readEqTagId: response=" + (result != null ? "len=" + result.length + " hex=" + bytesToHex(result) : "null"));

            // 解析响应：result[1] == 0x80 表示读取响应，result[2] = eqIndex
            boolean success = false;
            int eqIndex = -1;
            // A reply counts only if it has at least 3 bytes and echoes 0x80 in byte 1. Byte 2 is
            // read unsigned, giving an index from 0 to 255.
            if (result != null && result.length >= 3) {
                int respCmd = result[1] & 0xFF;
                if (respCmd == 0x80) {
                    success = true;
                    eqIndex = result[2] & 0xFF;
                }
            }

            // 构造返回数据：[eqIndex]
            byte[] retData = eqIndex >= 0 ? new byte[1] : null;
            if (retData != null) {
                retData[0] = (byte) eqIndex;
            }

            notifyReadResult(cb, 128,
                    success ? 0 : -1, retData);
        });
    }

    public void setEqByParams(int totalGainDb, int[] freqs, double[] qs,
                              double[] gains, int[] types,
                              boolean[] lpfByPass, WpCB1100AUDeviceCallback callback) {
        // Any missing core array fails at once with -1, and no connection check or device write is
        // attempted.
        if (freqs == null || gains == null || qs == null || types == null) {
            if (callback != null) {
                callback.onMBDataWriteResult(80, -1);
            }
            return;
        }
        // freqs sets the band count. qs, gains and types must each be at least this long, or the
        // loop throws ArrayIndexOutOfBoundsException.
        int count = freqs.length;
        int[][] coeffs = new int[count][5];
        for (int i = 0; i < count; i++) {
            // lpfByPass is optional. A null array, or one shorter than the band list, leaves the
            // missing bands unbypassed.
            boolean bypass = lpfByPass != null && lpfByPass.length > i ? lpfByPass[i] : false;
            int chipType = mapUiTypeToChipType(types[i]);
            coeffs[i] = WpEqCoeffCB1100AU.calcCoeff(
                    chipType, freqs[i], qs[i], gains[i], SAMPLE_RATE, bypass);
        }
        setEq(totalGainDb, coeffs, callback);
    }

    // ==================== 内部工具方法 ====================

    private boolean checkConnection(WpCB1100AUDeviceCallback callback, int dataType, boolean isWrite) {
        // The two failures, no connection and a disconnected one, report the same -1 status.
        // isWrite picks which callback method receives it.
        WpDeviceConnection connection = deviceConnection;
        if (connection == null) {
            WpCB1100AULogUtil.e(TAG + ": checkConnection: deviceConnection is null");
            if (callback != null) {
                if (isWrite) {
                    callback.onMBDataWriteResult(dataType, -1);
                } else {
                    callback.onMBDataReadResult(dataType, -1, null);
                }
            }
            return false;
        }
        // wpIsConnected is checked only here, at call time. Tasks queued afterwards guard only
        // against a null connection.
        if (!connection.wpIsConnected()) {
            WpCB1100AULogUtil.e(TAG + ": checkConnection: deviceConnection not connected");
            if (callback != null) {
                if (isWrite) {
                    callback.onMBDataWriteResult(dataType, -1);
                } else {
                    callback.onMBDataReadResult(dataType, -1, null);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * 将 byte[] 转为十六进制字符串（用于调试日志）
     */
    private static String bytesToHex(byte[] data) {
        if (data == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Each byte is printed unsigned as two uppercase hex digits followed by a space. For
            // example, {0xCB, 0x01} becomes "CB 01" once the trailing space is trimmed.
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    /**
     * Lets the worker-thread read path report results without repeating the null check on the
     * callback.
     */
    private void notifyReadResult(WpCB1100AUDeviceCallback callback, int dataType, int status, byte[] retData) {
        if (callback != null) {
            callback.onMBDataReadResult(dataType, status, retData);
        }
    }

    /**
     * Inverse of mapUiTypeToChipType for chip types 1 to 5: chip 2 gives UI 1, chip types 3 to 5
     * keep their values, and chip 1 or any unknown value gives UI 2.
     */
    public static int mapChipTypeToUiType(int chipType) {
        switch (chipType) {
            case 2:  return 1;
            case 3:  return 3;
            case 4:  return 4;
            case 5:  return 5;
            default: return 2;
        }
    }

    /**
     * UI 1 and 2 swap to chip 2 and 1, while 3 to 5 pass through. Any UI value outside 1 to 5
     * becomes chip 1, so mapping back always gives UI 2.
     */
    public static int mapUiTypeToChipType(int uiType) {
        switch (uiType) {
            case 1:  return 2;
            case 3:  return 3;
            case 4:  return 4;
            case 5:  return 5;
            default: return 1;
        }
    }
}
