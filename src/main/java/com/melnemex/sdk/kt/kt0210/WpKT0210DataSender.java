/*
 * Drives a USB device over bulk transfers using fixed 11-byte packets: 0x4B in byte 0, an address
 * in byte 1, a command in byte 5 and little-endian data in bytes 7..10. It writes and reads EQ
 * bands, gain registers, a register at 0x60 and a 0x59 command, and sends the packets issued by
 * saveToFlash and eraseFlash. A caller takes the single instance from getInstance and must call
 * initConnection with scheme 999, the connection and both endpoints before any transfer can
 * succeed; clearConnection detaches them. Each read, write and save operation hands a Runnable to
 * queueTask, which puts it on one static queue drained by one static sender thread, so transfers
 * from all callers run one at a time in submission order. Requests pair a write on the OUT
 * endpoint with a read on the IN endpoint. Results reach callers through listener or callback
 * methods on the sender thread, except the immediate errors some methods report on the calling
 * thread when detached.
 */
package com.melnemex.sdk.kt.kt0210;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import com.melnemex.sdk.common.WpLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class WpKT0210DataSender {
    /**
     * Created on the first getInstance call and never reset; clearConnection detaches the
     * endpoints but keeps this object.
     */
    private static volatile WpKT0210DataSender instance;
    /**
     * Null means detached: validateConnection throws on null, and several public methods report an
     * error at once instead of queuing when it is null.
     */
    private UsbDeviceConnection deviceConn;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;
    /**
     * Holds 17 until initConnection succeeds, which accepts only 999; besides that, the value is
     * read only by the log line in writeAdcGainDb.
     */
    private int schemeNo = 17;

    /**
     * An unbounded static queue shared with the single sender thread started below; every USB
     * transfer runs on that thread in FIFO order, and no task is dropped.
     */
    private static final BlockingQueue<Runnable> sendQueue = new LinkedBlockingQueue<>();

    private static final int[] UI_TO_PROTOCOL_TYPE = new int[]{0, 1, 2, 3, 4};

    /**
     * ADC 增益档位（dB 递增），与 UI 档位 0..5 对应。
     *
     * 注意：写入该档位时，寄存器值为：
     * idx=0->5, idx=1->4, idx=2->3, idx=3->2, idx=4->1, idx=5->0
     * 因此硬件索引=5-idx。
     *
     */
    private static final int[] ADC_GAIN_DB = new int[]{0, 6, 12, 18, 24, 30};

    /**
     * 芯片DAC增益档位表（USB读写方式均为低字节）：共16档
     * 索引0：禁音
     * 索引1~15：-18dB至+3dB（1.5dB步进）
     */
    private static final float[] CHIP_DAC_DB = new float[]{
            Float.NEGATIVE_INFINITY, // 索引0：禁音
            -18.0f,   // 索引1
            -16.5f,   // 索引2
            -15.0f,   // 索引3
            -13.5f,   // 索引4
            -12.0f,   // 索引5
            -10.5f,   // 索引6
            -9.0f,    // 索引7
            -7.5f,    // 索引8
            -6.0f,    // 索引9
            -4.5f,    // 索引10
            -3.0f,    // 索引11
            -1.5f,    // 索引12
            0.0f,     // 索引13
            1.5f,     // 索引14
            3.0f      // 索引15
    };

    /**
     * 接口定义：初始化回调（版本读取）
     */
    public interface OnDeviceVersionReadListener {
        void onVersionRead(String version);

        void onError(String errorMsg);
    }

    /**
     * 接口定义：读取索引号结果回调
     */
    public interface OnIndexReadListener {
        void onIndexRead(int index);

        void onError(String errorMsg);
    }

    /**
     * 接口定义：读取DAC EQ参数的回调
     */
    public interface OnDacEqReadListener {
        void onDacEqRead(List<EQBand> bands);

        void onError(String errorMsg);
    }

    /**
     * EQ频段参数（含滤波器类型）
     */
    public static class EQBand {
        /**
         * readDacEqAsync fills all four fields: freq is the protocol value times 2, gain the
         * signed value over 10, q the unsigned value over 1000, and type the low three bits, 0..7.
         */
        public int freq;
        public float gain;
        public float q;
        public int type; // 保留SDK原始滤波器类型
    }

    // ========================================================================
    // 🔒 方案锁：仅支持 999（KT0210 专用方案）
    // ========================================================================
    public synchronized void initConnection(UsbDeviceConnection conn,
                                           UsbEndpoint out,
                                           UsbEndpoint in,
                                           int schemeNo) {
        // The scheme is checked before the arguments, so a call with scheme 17 and null endpoints
        // reports the scheme error. Nothing is stored unless both checks pass, so a failed call
        // leaves an earlier connection in place.
        if (schemeNo != 999) {
            throw new IllegalArgumentException(
                    "WpKT0210DataSender only supports scheme 999, got: " + schemeNo);
        }
        if (conn == null || out == null || in == null) {
            throw new IllegalArgumentException("Invalid connection or endpoints");
        }
        this.deviceConn = conn;
        this.outEndpoint = out;
        this.inEndpoint = in;
        this.schemeNo = schemeNo;
    }

    /**
     * Clearing the queue drops tasks not yet started, and their listeners are then never called; a
     * task already running on the sender thread is not stopped. When already detached, this does
     * nothing and queued tasks stay.
     */
    public synchronized void clearConnection() {
        if (deviceConn != null) {
            deviceConn = null;
            outEndpoint = null;
            inEndpoint = null;
            sendQueue.clear();
        }
    }

    /**
     * 发送EQ参数（6个频段）并保存索引号
     */
    public void sendEqBands(List<Map<String, Object>> pcdmBands, int indexNum, boolean isAdcDac) {
        // The whole sequence runs as one queued task, so no other request interleaves between the
        // band writes, the commit packet and the index save. A list that is null or not exactly
        // six entries ends the task with no transfer and no report. A band missing freq, gain or q
        // throws, the wrapper in queueTask logs it, and the later bands, the commit and the index
        // save are skipped.
        queueTask(() -> {
            validateConnection();
            if (pcdmBands == null || pcdmBands.size() != 6) return;

            // 适配双重地址：ADCADC地址53，ADC地址66
            int baseAddr = isAdcDac ? 0x35 : 0x42;
            for (int i = 0; i < 6; i++) {
                Map<String, Object> band = pcdmBands.get(i);
                int freq = ((Number) band.get("freq")).intValue(); // SDK存储为int
                float gainFloat = ((Number) band.get("gain")).floatValue();
                float qFloat = ((Number) band.get("q")).floatValue();
                int filterType = band.get("filterTypes") != null ? ((Number) band.get("filterTypes")).intValue() : 0;

                // Scaling truncates toward zero: gain -3.5 becomes -35, sent as DD FF, and q 1.5
                // becomes 1500, sent as DC 05; only the low 16 bits of each reach the packet.
                int gain = (int)(gainFloat * 10);
                int q = (int)(qFloat * 1000);

                // Bytes 0 and 2..6 are set once and reused for both packets of every band; only
                // byte 1 and data bytes 7..10 change between them.
                byte[] cmd = new byte[11];
                cmd[0] = 0x4B;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x31;
                cmd[6] = 0x00;

                // 发送Gain和Freq
                cmd[1] = (byte)(baseAddr + i*2);
                cmd[7] = (byte)(gain & 0xFF);
                cmd[8] = (byte)((gain >> 8) & 0xFF);
                // Frequency is sent as given, low byte first, and only its low 16 bits: 1000 goes
                // out as E8 03.
                cmd[9] = (byte)(freq & 0xFF);
                cmd[10] = (byte)((freq >> 8) & 0xFF);
                // An OUT timeout of 1000 ms keeps a stalled device from holding the sender
                // thread. Reading the reply after every write keeps each request paired with its
                // own response.
                deviceConn.bulkTransfer(outEndpoint, cmd, cmd.length, 1000);
                // The reply content is discarded and neither transfer's return value is checked,
                // so a failed band does not stop the loop.
                deviceConn.bulkTransfer(inEndpoint, new byte[20], 20, 1000);

                // 发送Q值和滤波器类型
                cmd[1] = (byte)(baseAddr + i*2 + 1);
                cmd[7] = (byte)(q & 0xFF);
                cmd[8] = (byte)((q >> 8) & 0xFF);
                // Only the low three bits of the type survive, offset by 8, so byte 9 always holds
                // 8..15; type 10 is sent as 2+8=10.
                cmd[9] = (byte)(((filterType & 0x07) + 8)); // 低3位 + 8
                cmd[10] = 0x00;
                deviceConn.bulkTransfer(outEndpoint, cmd, cmd.length, 1000);
                deviceConn.bulkTransfer(inEndpoint, new byte[20], 20, 1000);
            }

            // 提交指令交互
            byte[] finalCmd = new byte[11];
            finalCmd[0] = 0x4B;
            // The commit packet carries data 1 at 0x34 or 0x40 and goes out after all twelve band
            // writes.
            finalCmd[1] = (byte)(isAdcDac ? 0x34 : 0x40);
            finalCmd[2] = 0x00;
            finalCmd[3] = 0x00;
            finalCmd[4] = 0x00;
            finalCmd[5] = 0x31;
            finalCmd[6] = 0x00;
            finalCmd[7] = 0x01;
            finalCmd[8] = 0x00;
            finalCmd[9] = 0x00;
            finalCmd[10] = 0x00;

            deviceConn.bulkTransfer(outEndpoint, finalCmd, finalCmd.length, 1000);
            deviceConn.bulkTransfer(inEndpoint, new byte[20], 20, 1000);

            // Runs inside this same task after the commit reply has been read, so the index is
            // written after the bands are sent.
            saveIndexToDevice(indexNum, isAdcDac);
        });
    }

    /**
     * Always uses the 0x42 base, the 0x40 commit and the 0x58 index command, whatever its isAdcDac
     * argument holds.
     */
    public void sendAdcEqBands(List<Map<String, Object>> bands, int indexNum, boolean isAdcDac) {
        sendEqBands(bands, indexNum, false);
    }

    /**
     * Uses the 0x35 base, the 0x34 commit and the 0x57 index command.
     */
    public void sendAdcDacEqBands(List<Map<String, Object>> bands, int indexNum) {
        sendEqBands(bands, indexNum, true);
    }

    /**
     * Writes to address 0x02 on the sender thread and ignores the reply; only the low byte of
     * index is sent, so 300 goes out as 44 (0x2C).
     */
    private void saveIndexToDevice(int index, boolean isAdcDac) {
        validateConnection();
        // 索引保存指令：ADC/DAC 为0x57，ADC 为0x58
        byte cmd = (byte)(isAdcDac ? 0x57 : 0x58);
        byte[] pkt = new byte[]{0x4B, 0x02, 0x00, 0x00, 0x00, cmd, 0x00, (byte)index, 0x00, 0x00, 0x00};
        deviceConn.bulkTransfer(outEndpoint, pkt, pkt.length, 1000);
        deviceConn.bulkTransfer(inEndpoint, new byte[20], 20, 1000);
    }

    /**
     * When detached, the error arrives at once on the calling thread and nothing is queued;
     * otherwise the listener runs on the sender thread.
     */
    public void readEqIndexAsync(OnIndexReadListener listener) {
        if (deviceConn == null) {
            if (listener != null) listener.onError("USB设备未连接");
            return;
        }
        Runnable task = () -> {
            // This check sits inside the try, so if the connection is gone when the task runs,
            // the listener receives onError.
            try {
                validateConnection();
                // Reads address 0x02, the same address saveIndexToDevice writes, using command
                // 0x52.
                byte[] readIndexCmd = {0x4B, 0x02, 0x00, 0x00, 0x00, 0x52, 0x00, 0x00, 0x00, 0x00, 0x00};
                int sent = deviceConn.bulkTransfer(outEndpoint, readIndexCmd, readIndexCmd.length, 1000);
                byte[] resp = new byte[20];
                int read = deviceConn.bulkTransfer(inEndpoint, resp, resp.length, 1000);
                // Needs the full 11-byte write and at least 8 reply bytes, since the index sits in
                // byte 7.
                if (sent != readIndexCmd.length || read < 8) {
                    if (listener != null) listener.onError("Read EQ index failed");
                    return;
                }

                // Masking gives 0..255, so a reply byte 0xFF reports 255 rather than -1.
                int index = resp[7] & 0xFF;
                if (listener != null) {
                    listener.onIndexRead(index);
                }
            } catch (Exception e) { // 捕获所有异常
                if (listener != null) {
                    listener.onError(e.getMessage());
                }
                // 不要抛出异常
            }
        };
        queueTask(task);
    }

    /*
     * 保存到Flash
     * */
    private void saveToFlashInternal() {
        // Sends command 0x53 at address 0. Both transfer results are ignored, so only a missing
        // connection makes it throw.
        validateConnection();
        byte[] pkt = {0x4B, 0x00, 0x00, 0x00, 0x00, 0x53, 0x00, 0x00, 0x00, 0x00, 0x00};
        deviceConn.bulkTransfer(outEndpoint, pkt, pkt.length, 1000);
        deviceConn.bulkTransfer(inEndpoint, new byte[20], 20, 1000);
    }

    /*
     * 读取 DAC EQ 参数
     * */
    // 从芯片读取 DAC EQ（异步）
    public void readDacEqAsync(OnDacEqReadListener listener) {
        // Like readEqIndexAsync, it reports a missing connection at once on the calling thread,
        // but it also logs a warning first.
        if (deviceConn == null) {
            WpLog.wpW("KT0210", "readDacEqAsync: deviceConn is null, drop this task");
            if (listener != null) listener.onError("USB设备未连接");
            return;
        }

        queueTask(() -> {
            // This check sits outside the try, so a connection cleared before the task runs is
            // only logged by queueTask, and the listener gets no call.
            validateConnection();
            ArrayList<EQBand> bands = new ArrayList<>();
            try {
                // Reads five bands, band i at addresses 0x26+2i and 0x27+2i. Transfer results are
                // not checked, so a short reply is decoded from whatever resp1 then holds.
                for (int i = 0; i < 5; i++) {
                    // 读取频率/增益    读dac频率0x26
                    byte[] readFreqGainCmd = {0x4B, (byte)(0x26 + i*2), 0x00, 0x00, 0x00, 0x52, 0x00, 0x00, 0x00, 0x00, 0x00};
                    deviceConn.bulkTransfer(outEndpoint, readFreqGainCmd, readFreqGainCmd.length, 1000);
                    // 接收第1个包（频率和增益）
                    byte[] resp1 = new byte[20];
                    deviceConn.bulkTransfer(inEndpoint, resp1, resp1.length, 1000);
                    // Byte 10 is sign-extended before the shift, and the & 0xFFFF mask keeps the
                    // result as an unsigned 0..65535 value. For example, bytes 9..10 = F4 01 give
                    // 500, so freq becomes 1000.
                    int freqProtocol = ((resp1[10] << 8) | (resp1[9] & 0xFF)) & 0xFFFF;
                    // 增益协议值 = (Byte8 << 8) | Byte7（有符号）
                    int gainProtocol = (short) ((resp1[8] << 8) | (resp1[7] & 0xFF));

                    // Q和类型读取  读dac Q值0x27
                    byte[] readQTypeCmd = {0x4B, (byte)(0x27 + i*2), 0x00, 0x00, 0x00, 0x52, 0x00, 0x00, 0x00, 0x00, 0x00};
                    deviceConn.bulkTransfer(outEndpoint, readQTypeCmd, readQTypeCmd.length, 1000);
                    // 接收第2个包（Q和滤波器），复用接收缓冲区
                    deviceConn.bulkTransfer(inEndpoint, resp1, resp1.length, 1000);
                    // Q bytes 7..8 are read unsigned, while the short cast above makes gain
                    // signed: gain bytes CE FF give -50, so -5.0, and Q bytes DC 05 give 1500, so
                    // 1.5.
                    int qProtocol = ((resp1[8] << 8) | (resp1[7] & 0xFF)) & 0xFFFF;
                    // Only the low three bits are kept, so the +8 that sendEqBands adds to byte 9
                    // drops out; a stored 10 reads back as type 2.
                    int typeProtocol = resp1[9] & 0x07; // 提取SDK原始滤波器类型（取低3位）

                    // 生成当前索引的EQBand实体
                    EQBand band = new EQBand();
                    band.freq = freqProtocol * 2;               // 频率 = proto*2
                    band.gain = gainProtocol / 10.0f;          // 增益 = proto/10
                    band.q = qProtocol / 1000.0f;              // Q值 = proto/1000
                    band.type = typeProtocol;                  // 滤波器类型（原始值）
                    bands.add(band);
                }

                // 回调返回所有5个频段参数
                if (listener != null) listener.onDacEqRead(bands);
            } catch (Exception e) {
                if (listener != null) listener.onError(e.getMessage());
            }
        });
    }

    /**
     * 写DAC增益：按最接近的档位写入DAC增益寄存器（59）
     */
    public void writeDacGain(float db) {
        // Picks the nearest table step for db and writes that index to register 59 (0x3B) with
        // command 0x57. It then pauses 10 ms on the sender thread, delaying the next queued task.
        // A failed write throws from sendAndWaitAck, and queueTask only logs it.
        queueTask(() -> {
            validateConnection();
            int index = dbToCodeIndex(db);
            // 使用DAC增益寄存器地址（59）
            byte[] pkt = buildWriteRegPacket(59, index, (byte) 0x57);
            sendAndWaitAck(pkt);
            SystemClock.sleep(10);

        });
    }

    /**
     * Same register and path as writeDacGain.
     */
    public void writeAdcDacGain(float db) {
        writeDacGain(db);
    }

    /**
     * 根据分贝值计算芯片DAC档位索引（查找表版本）
     *
     * @param db 分贝值（- Infinity表示禁音，-18dB至3dB，步长1.5dB）
     * @return 档位索引（0~15）
     */
    private int dbToCodeIndex(float db) {
        // Starts at index 0 with the largest finite difference, so when no entry passes the strict
        // less-than test, index 0 (mute) is returned. Negative infinity gives NaN against entry 0
        // and infinite differences elsewhere, and NaN input gives NaN everywhere.
        int index = 0;
        float minDiff = Float.MAX_VALUE;
        // 遍历查找表，找到最接近的档位
        for (int i = 0; i < CHIP_DAC_DB.length; i++) {
            float diff = Math.abs(db - CHIP_DAC_DB[i]);
            // Strict less-than keeps the lower index on a tie: -17.25 is 0.75 from both -18 (1)
            // and -16.5 (2), and 1 is picked. For -5, entry 10 (-4.5) is 0.5 away and wins; any
            // value above 3 picks 15.
            if (diff < minDiff) {
                minDiff = diff;
                index = i;
            }
        }
        return index;
    }

    /**
     * 读取 DAC 增益
     */
    public interface OnDacGainReadListener {
        void onDacGainRead(float db);
    }

    // 读取 DAC 增益（寄存器0x3B）
    public void readDacGainAsync(OnDacGainReadListener listener) {
        // Register 0x3B is 59, the register writeDacGain writes. Index 0 reports negative infinity
        // to the listener, while a failed read (Integer.MIN_VALUE) or any value above 15 reports 0
        // dB. Nothing is checked before queuing, so when detached queueTask only logs, and the
        // listener is not called.
        queueTask(() -> {
            validateConnection();
            int read = readRegister(0x3B);
            // 越界时返回0dB
            float db = (read >= 0 && read < CHIP_DAC_DB.length) ? CHIP_DAC_DB[read] : 0f;
            if (listener != null) listener.onDacGainRead(db);
        });
    }

    /**
     * ADC_GAIN写入：档位与硬件索引反向映射
     * - 档位0: 0dB -> idx=5
     * - 档位1: 6dB -> idx=4
     * - 档位2: 12dB -> idx=3
     * - 档位3: 18dB -> idx=2
     * - 档位4: 24dB -> idx=1
     * - 档位5: 30dB -> idx=0
     * 未匹配的dB值写入 idx=0
     */
    public void writeAdcGainDb(int db) {
        // Only exact values 0, 6, 12, 18, 24 or 30 match: 12 dB is entry 2 and writes index 5-2=3.
        // Any other value, such as 10, keeps index 0, which reads back as 30 dB.
        queueTask(() -> {
            validateConnection();
            int index = 0;
            for (int i = 0; i < ADC_GAIN_DB.length; i++) {
                if (ADC_GAIN_DB[i] == db) {
                    // idx = ADC_GAIN_DB.length - 1 - i
                    index = ADC_GAIN_DB.length - 1 - i;
                    break;
                }
            }

            WpLog.wpD("WPKT", "写ADC增益：schemeNo=" + schemeNo + "，计算出的地址=0x" +
                    String.format("%02X", 0x3A));
            // 使用ADC增益寄存器地址（58=0x3A）
            byte[] pkt = buildWriteRegPacket(58, index, (byte) 0x57);
            StringBuilder hex = new StringBuilder();
            for (byte b : pkt) {
                hex.append(String.format("%02X ", b));
            }
            WpLog.wpD("WPKT", "写ADC增益：寄存器=0x" +
                    String.format("%02X", 0x3A) + "，索引=" + index + "，dB=" + db + "，写入包=[" + hex + "]");
            // A short write throws here and skips the 10 ms pause; queueTask logs it.
            sendAndWaitAck(pkt);
            SystemClock.sleep(10);
        });
    }

    public interface OnAdcGainDbReadListener {
        void onAdcGainDbRead(int db);
    }

    /**
     * A missing connection and a failed or out-of-range read all report 0 dB, the same value
     * hardware index 5 reads as. An in-range code maps back through 5-code: code 3 gives entry 2,
     * 12 dB.
     */
    public void readAdcGainDb(OnAdcGainDbReadListener listener) {
        if (deviceConn == null) { if (listener != null) listener.onAdcGainDbRead(0); return; }
        queueTask(() -> {
            validateConnection();
            // 使用ADC增益寄存器地址（58=0x3A）
            int code = readRegister(0x3A);
            // 硬件映射：idx=ADC_GAIN_DB.length-1-i，按索引反读
            int db = (code >= 0 && code < ADC_GAIN_DB.length) ? ADC_GAIN_DB[ADC_GAIN_DB.length - 1 - code] : ADC_GAIN_DB[0];
            if (listener != null) listener.onAdcGainDbRead(db);
        });
    }

    /**
     * 写耳返状态（寄存器0x60），写入后保存到Flash
     * @param enable 是否开启耳返
     * @param callback 回调（可为 null）
     */
    public void writeMonitorStatus(boolean enable, WpKTMonitorCallback callback) {
        // Reports through the callback with tag 209: 0 after both the register write and the save
        // packet succeed, and -1 when detached (at once, on the calling thread) or when either
        // step throws.
        if (deviceConn == null) {
            if (callback != null) callback.onMBDataWriteResult(209, -1);
            return;
        }
        queueTask(() -> {
            // This check is outside the try, so a connection cleared after queuing skips the
            // callback entirely.
            validateConnection();
            // Register 0x60 takes data 1 or 0 in bytes 7..10.
            byte[] pkt = buildWriteRegPacket(0x60, enable ? 1 : 0, (byte) 0x57);
            WpLog.wpD("WPKT", "写耳返状态: " + (enable ? "开启" : "关闭") + ", 地址=0x60, 数据=" + (enable ? 1 : 0));
            try {
                // A failed write in sendAndWaitAck or a failure in saveToFlashInternal lands in
                // this catch. The register is written before the flash save, so the
                // saved state includes the new value.
                sendAndWaitAck(pkt);
                SystemClock.sleep(10);
                saveToFlashInternal();
                if (callback != null) callback.onMBDataWriteResult(209, 0);
            } catch (Exception e) {
                WpLog.wpE("WPKT", "写耳返状态失败: " + e.getMessage());
                if (callback != null) callback.onMBDataWriteResult(209, -1);
            }
        });
    }
    
    /**
     * 同步读取寄存器值（小端4字节），失败返回 Integer.MIN_VALUE
     */
    private int readRegister(int address) {
        // Sends a read packet with zero data and command 0x52, then assembles reply bytes 7..10
        // little-endian: 01 00 00 00 gives 1. The reply must exceed 9 bytes; with exactly 10, byte
        // 10 stays 0 from the new buffer. Integer.MIN_VALUE marks a short write or reply, so a
        // register holding 0x80000000 looks the same as a failure.
        validateConnection();
        byte[] pkt = buildWriteRegPacket(address, 0, (byte) 0x52);
        int n = deviceConn.bulkTransfer(outEndpoint, pkt, pkt.length, 1000);
        if (n != pkt.length) return Integer.MIN_VALUE;
        byte[] resp = new byte[20];
        int rn = deviceConn.bulkTransfer(inEndpoint, resp, resp.length, 1000);
        if (rn > 9) {
            return (resp[7] & 0xFF) | ((resp[8] & 0xFF) << 8) | ((resp[9] & 0xFF) << 16) | ((resp[10] & 0xFF) << 24);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * 耳返状态读取
     */
    public void readMonitorStatus(WpKTMonitorCallback callback) {
        // Builds a 64-byte packet for the callback instead of passing on the device bytes: 4B 80
        // 60 01, then the register value's low byte, then zeros.
        if (deviceConn == null) {
            if (callback != null) callback.onMBDataReadResult(209, -1, new byte[0]);
            return;
        }
        queueTask(() -> {
            validateConnection();
            try {
                int value = readRegister(0x60);
                if (value == Integer.MIN_VALUE) throw new IllegalStateException("读取寄存器失败");
                // Only an exact 1 counts as on. A failed read returns Integer.MIN_VALUE and is
                // reported through the error callback.
                boolean on = (value == 1);
                WpLog.wpD("WPKT", "读取耳返状态: " + (on ? "开启" : "关闭") + " (原始值: " + value + ")");
                // 构造返回包
                byte[] pkt = new byte[64];
                pkt[0] = 0x4B;
                pkt[1] = (byte)0x80;
                pkt[2] = 0x60;
                pkt[3] = 0x01;
                pkt[4] = (byte)value;
                if (callback != null) callback.onMBDataReadResult(209, 0, pkt);
            } catch (Exception e) {
                WpLog.wpE("WPKT", "读取耳返状态失败: " + e.getMessage());
                if (callback != null) callback.onMBDataReadResult(209, -1, new byte[0]);
            }
        });
    }

    
    /**
     * 方案23 专用：写耳返状态（使用指令码0x59）
     */
    public void writeMonitorStatusWithCmd59(boolean enable, WpKTMonitorCallback callback) {
        // Writes data 1 or 0 at address 0 with command 0x59. Unlike writeMonitorStatus, it sends
        // no save packet afterwards. Here validateConnection is inside the try, so a connection
        // cleared after queuing reports -1 through the callback.
        if (deviceConn == null) {
            if (callback != null) callback.onMBDataWriteResult(209, -1);
            return;
        }
        queueTask(() -> {
            try {
                // 构建数据包：K + addr(0x00) + 0 + 0 + 0 + cmd(0x59) + 0 + data(4字节)
                long data = enable ? 1 : 0;
                byte[] pkt = buildWriteRegPacket(0x00, data, (byte) 0x59);
                
                // 打印写入包数据
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < pkt.length; i++) {
                    sb.append(String.format("%02X ", pkt[i]));
                }
                WpLog.wpD("WPKT", "写耳返状态(方案23-0x59): " + (enable ? "开启" : "关闭") + 
                        ", 地址=0x00, 指令码=0x59, 数据=" + (enable ? 1 : 0) + "，写入包=[" + sb.toString().trim() + "]");
                
                validateConnection();
                sendAndWaitAck(pkt);
                SystemClock.sleep(10);
                if (callback != null) callback.onMBDataWriteResult(209, 0);
            } catch (Exception e) {
                WpLog.wpE("WPKT", "写耳返状态失败(方案23-0x59): " + e.getMessage(), e);
                if (callback != null) callback.onMBDataWriteResult(209, -1);
            }
        });
    }
    
    /**
     * 方案23 专用：读取耳返状态（使用指令码0x59）
     */
    public void readMonitorStatusWithCmd59(WpKTMonitorCallback callback) {
        // Any nonzero byte 7 counts as on, whereas readMonitorStatus needs exactly 1. At least 8
        // reply bytes are needed; fewer, including a failed read, report -1. The callback packet
        // is 4B 80 00 01 followed by the status byte.
        if (deviceConn == null) {
            if (callback != null) callback.onMBDataReadResult(209, -1, new byte[0]);
            return;
        }
        queueTask(() -> {
            // 读取命令格式：K + 0x00 + 0 + 0 + 0 + cmd(0x59) + 0 + 0 + 0 + 0 + 0
            byte[] cmd = new byte[]{0x4B, 0x00, 0, 0, 0, 0x59, 0, 0, 0, 0, 0};
            // 打印发送包
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cmd.length; i++) {
                sb.append(String.format("%02X ", cmd[i]));
            }
            WpLog.wpD("WPKT", "读耳返状态(方案23-0x59): 地址=0x00, 指令码=0x59，发送包=[" + sb.toString().trim() + "]");
            
            try {
                validateConnection();
                int n = deviceConn.bulkTransfer(outEndpoint, cmd, cmd.length, 1000);
                if (n != cmd.length) {
                    throw new Exception("发送读取命令失败: sent=" + n + ", expected=" + cmd.length);
                }
                byte[] resp = new byte[20];
                int rn = deviceConn.bulkTransfer(inEndpoint, resp, resp.length, 1000);
                if (rn > 0) {
                    // 打印接收包，便于定位设备回包格式
                    StringBuilder rsb = new StringBuilder();
                    for (int i = 0; i < rn && i < resp.length; i++) {
                        rsb.append(String.format("%02X ", resp[i] & 0xFF));
                    }
                    WpLog.wpD("WPKT", "读耳返状态(方案23-0x59): 接收包=[" + rsb.toString().trim() + "], 长度=" + rn);
                } else {
                    WpLog.wpW("KT0210", "读耳返状态(方案23-0x59): 未接收到数据, received=" + rn);
                }
                // 状态位于 Byte7
                if (rn <= 7) {
                    throw new Exception("读取数据长度不足: received=" + rn);
                }
                int status = (resp[7] & 0xFF);
                boolean on = (status != 0);
                WpLog.wpD("WPKT", "读取耳返状态(方案23-0x59): " + (on ? "开启" : "关闭") + " (原始值: " + status + ")");
                // 构造返回包（格式：K + 0x80 + 0x00 + 0x01 + 状态）
                byte[] pkt = new byte[64];
                pkt[0] = 0x4B;
                pkt[1] = (byte)0x80;  // 回复主指令标识
                pkt[2] = 0x00;        // 地址
                pkt[3] = 0x01;
                pkt[4] = (byte)status;
                if (callback != null) callback.onMBDataReadResult(209, 0, pkt);
            } catch (Exception e) {
                WpLog.wpE("WPKT", "读取耳返状态失败(方案23-0x59): " + e.getMessage(), e);
                if (callback != null) callback.onMBDataReadResult(209, -1, new byte[0]);
            }
        });
    }

/**
 * Queued like any other task, so it runs after every operation submitted before it, including
 * writes still waiting.
 */
public void saveToFlash() {
        queueTask(this::saveToFlashInternal);
    }

    public void saveAdcToFlash() {
        saveToFlash(); // ADC 与 BASE 同一保存路径
    }

    /**
     * 保存 ADC 增益（先写入后保存到Flash）
     * @param db ADC增益sdk真实值（0, 6, 12, 18, 24, 30）
     */
    public void saveAdcGainToFlash(int db) {
        // Both steps go through the same FIFO queue, so the write runs before the save.
        writeAdcGainDb(db);
        saveToFlash();
    }

    /**
     * Sends command 0x43 at address 0, ignoring the reply and both transfer results. Only a
     * missing connection makes the task fail, and queueTask logs that.
     */
    public void eraseFlash() {
        queueTask(() -> {
            validateConnection();
            byte[] pkt = {0x4B, 0x00, 0x00, 0x00, 0x00, 0x43, 0x00, 0x00, 0x00, 0x00, 0x00};
            deviceConn.bulkTransfer(outEndpoint, pkt, pkt.length, 1000);
            deviceConn.bulkTransfer(inEndpoint, new byte[20], 20, 1000);
        });
    }

    /**
     * The ack is read only when the full packet was written. Its contents are ignored; a failed
     * or short write throws IllegalStateException.
     */
    private void sendAndWaitAck(byte[] packet) {
        // Starting at -1 means any exception from the first transfer, including a
        // NullPointerException from a cleared connection, ends in the IllegalStateException below.
        // An exception from the ack read after a full write is swallowed, and the call returns
        // normally.
        int n = -1;
        try {
            n = deviceConn.bulkTransfer(outEndpoint, packet, packet.length, 1000);
            if (n == packet.length) {
                byte[] acks = new byte[20];
                deviceConn.bulkTransfer(inEndpoint, acks, acks.length, 1000);
            }
        } catch (Exception ignored) { }
        if (n != packet.length) {
            throw new IllegalStateException("USB write failed: sent=" + n + ", expected=" + packet.length);
        }
    }

    /**
     * 构造寄存器读写数据包
     * @param addr 寄存器地址（如ADC增益=58，DAC增益=59）
     * @param data 要写入的数据（如ADC_GAIN索引0~5，DAC_GAIN索引0~15）
     * @param command 命令标识（0x52读，0x57写）
     * @return 11字节数据包
     *
     * 数据包格式说明：
     * - pkt[0] = 0x4B（命令头）
     * - pkt[1] = addr（寄存器地址）
     * - pkt[5] = 命令动作（0x52读，0x57写）
     * - pkt[7..10] = data（小端）
     *
     */
    private byte[] buildWriteRegPacket(long addr, long data, byte command) {

        // Only the low byte of addr and the low 32 bits of data are used: addr 0x3A, data 3 and
        // command 0x57 give 4B 3A 00 00 00 57 00 03 00 00 00. Every call also writes a debug log
        // line.
        byte[] pkt = new byte[]{
                0x4B,                 // 0

                (byte) (addr&0xFF),   // 1

                0x00,                 // 2

                0x00,                 // 3

                0x00,                 // 4


                command,              // 5    动作

                0x00,                 // 6

                (byte) (data & 0xFF),      // 7

                (byte) ((data >> 8) & 0xFF),// 8
                (byte) ((data >> 16) & 0xFF),// 9
                (byte) ((data >> 24) & 0xFF)// 10
        };
        WpLog.wpD("WPKT", "buildWriteRegPacket: 传入addr=0x" + String.format("%02X", addr) + "，pkt[1]=0x" + String.format("%02X", pkt[1]));
        return pkt;
    }

    /**
     * Called at the start of most tasks; the IllegalStateException it throws is caught either by
     * the task's own try or by the wrapper in queueTask.
     */
    private void validateConnection() {
        if (deviceConn == null) throw new IllegalStateException("USB device not connected");
    }

    /**
     * Makes up to three attempts inside one queued task, each sending reads for addresses 0x04 and
     * 0x05 and reading an 11-byte reply after each. Nothing is checked before queuing, so when
     * detached every attempt throws and the listener gets that exception's message.
     */
    public void readKTDeviceVersion(OnDeviceVersionReadListener listener) {
        Runnable task = () -> {
            Exception lastException = null;

            for (int i = 0; i < 3; i++) {
                try {
                    validateConnection();
                    // 发送版本读取命令
                    byte[] pkt = {0x4B, 0x04, 0x00, 0x00, 0x00, 0x52, 0x00, 0x00, 0x00, 0x00, 0x00};
                    deviceConn.bulkTransfer(outEndpoint, pkt, pkt.length, 1000);

                    // 读取第一段版本数据
                    byte[] resp1 = new byte[11];
                    deviceConn.bulkTransfer(inEndpoint, resp1, resp1.length, 1000);

                    // 读取第二段版本数据
                    pkt = new byte[]{0x4B, 0x05, 0x00, 0x00, 0x00, 0x52, 0x00, 0x00, 0x00, 0x00, 0x00};
                    deviceConn.bulkTransfer(outEndpoint, pkt, pkt.length, 1000);

                    byte[] resp2 = new byte[11];
                    deviceConn.bulkTransfer(inEndpoint, resp2, resp2.length, 1000);

                    // 解析版本号
                    StringBuilder version = new StringBuilder();
                    // Takes characters from bytes 7..10 of the first reply up to the first zero,
                    // then byte 7 of the second reply if nonzero: 'V','1','.','2' and '3' give
                    // V1.23. A negative byte becomes a char above 0x7E, which the filter below
                    // removes.
                    for (int j = 7; j <= 10; j++) {
                        byte b = resp1[j];
                        if (b == 0x00) break;
                        version.append((char) b);
                    }
                    if (resp2[7] != 0x00) {
                        version.append((char) resp2[7]);
                    }

                    String verStr = version.toString().replaceAll("[^\\x20-\\x7E]", "");

                    // An empty result retries without recording an exception. If every attempt
                    // comes back empty, the error is the fixed text, but an exception from an
                    // earlier attempt still supplies the message when later attempts are empty.
                    if (!verStr.isEmpty()) {
                        // 读取成功，通知监听器
                        if (listener != null) listener.onVersionRead(verStr);
                        return; // 提前返回
                    }

                } catch (Exception e) {
                    lastException = e; // 记录异常但不抛出
                }
            }

            // 只在所有重试都失败后才回调错误
            if (listener != null) {
                listener.onError(lastException != null ? lastException.getMessage() : "Read version failed after 3 tries");
            }
        };

        // 添加到队列
        queueTask(task);
    }

    /**
     * Every task passes through this wrapper, so an Exception from one task is logged and the
     * sender thread moves on to the next; an Error is not caught here.
     */
    private void queueTask(Runnable task) {
        // 添加异常捕获，避免任务异常导致发送线程退出
        sendQueue.offer(() -> {
            try {
                task.run();
            } catch (Exception e) {
                WpLog.wpE("WPKT", "队列任务异常: " + e.getMessage(), e);
            }
        });
    }

    static {
        // Started when the class is initialized, before any instance exists; it blocks in take()
        // while the queue is empty and runs tasks one by one. An interrupt during take() ends the
        // loop, after which tasks still queue but none run.
        new Thread(() -> {
            Thread.currentThread().setName("KT0210-Sender");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    sendQueue.take().run();
                } catch (InterruptedException e) {
                    // 中断状态应该重新设置
                    WpLog.wpW("KT0210", "Sender thread interrupted");
                    Thread.currentThread().interrupt();
                    break; // 退出循环
                }
            }
        }).start();
    }

    /**
     * Synchronized lazy creation yields one shared instance; the queue and sender thread already
     * exist from class initialization.
     */
    public static synchronized WpKT0210DataSender getInstance() {
        if (instance == null) instance = new WpKT0210DataSender();
        return instance;
    }
}
