/*
 * Drives a USB audio device over bulk transfers by queueing each device operation as a task for
 * one static consumer thread, which runs tasks one at a time under taskLock in submission order.
 * Each request is an 11-byte frame: 0x4B first, a register address in byte 1, a marker byte in
 * byte 5 and little-endian data in bytes 7 to 10. Most frames written are followed by a blocking
 * read of the device's reply. initConnection must be called before tasks run; until then, or after
 * clearConnection, tasks fail in checkConnected. Listeners and callbacks are called on the sender
 * thread while taskLock is held, so a slow listener delays every queued task.
 */
package com.melnemex.sdk.kt.h20;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import com.melnemex.sdk.common.WpLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class WpKT02H20DataSender {

    private static volatile WpKT02H20DataSender instance;
    private UsbDeviceConnection connection;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;
    // 单线程任务队列
    private static final LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    // 任务执行与连接释放互斥
    private static final Object taskLock = new Object();
    static {
        // 启动统一任务线程
        new Thread(() -> {
            // One static consumer serves every instance. Tasks run strictly in submission order,
            // so a multi-frame sequence is never interleaved with another request.
            Thread.currentThread().setName("KT02H20-Sender");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // take blocks until a task arrives, so the thread waits without polling.
                    Runnable task = taskQueue.take();
                    // Holding taskLock while a task runs makes clearConnection wait until the
                    // current task finishes before it nulls the connection.
                    synchronized (taskLock) {
                        task.run(); // 依次执行队列任务
                    }
                } catch (InterruptedException e) {
                    WpLog.wpW("KT02H20", "Sender thread interrupted");
                    // Re-setting the interrupt flag ends the while loop, after which no queued
                    // task is run.
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
    }

    // ADC 增益档位（dB），下标即寄存器值
    private static final int[] adcGainDbTable = {0, 6, 12, 18, 24, 30};
    // DAC 音量档位映射
    private static final float[] dacGainTable = {
            -Float.POSITIVE_INFINITY, -18, -16.5f, -15, -13.5f, -12, -10.5f, -9,
            -7.5f, -6, -4.5f, -3, -1.5f, 0, 1.5f, 3
    };

    // 设置 USB 连接
    public synchronized void initConnection(UsbDeviceConnection conn, UsbEndpoint out, UsbEndpoint in) {
        // Invalid arguments throw before any field changes, so an earlier connection stays in
        // place.
        if (conn == null || out == null || in == null) {
            throw new IllegalArgumentException("Invalid connection or endpoints");
        }
        this.connection = conn;
        this.outEndpoint = out;
        this.inEndpoint = in;
    }
    // 释放 USB 连接
    public synchronized void clearConnection() {
        // Taking taskLock waits for any running task to finish, so the fields never become null in
        // the middle of a multi-frame sequence.
        synchronized (taskLock) {
            if (connection != null) {
                connection = null;
                outEndpoint = null;
                inEndpoint = null;
                // Pending tasks are discarded without running, so their listeners get no call;
                // when connection is already null the queue is not cleared.
                taskQueue.clear();
            }
        }
    }

    // ==================== DAC EQ 读写 ====================
    // 写DAC Eq数据
    /**
     * 写入EQ频段参数到设备（兼容DAC/ADC）
     * @param bands 频段参数列表（频率/增益/Q值/滤波器类型）
     * @param index EQ组索引
     * @param isDac true=DAC通道，false=ADC通道
     */
    public void sendEqBands(List<Map<String, Object>> bands, int index, boolean isDac) {
        // Returns at once and the work runs on the sender thread.
        enqueue(() -> {
            // This runs on the sender thread, so a missing connection becomes an exception logged
            // by the enqueue wrapper rather than one thrown to the caller.
            checkConnected();
            int count = bands.size();
            // 1. 入参有效性校验（频段数仅支持5/6）
            WpLog.wpD("WPKT", "sendEqBands: index=" + index + ", isDac=" + isDac + ", bands=" + count);
            // Any other band count writes nothing at all, not even the flush frame or the group
            // index.
            if (count != 5 && count != 6) {
                WpLog.wpW("WPKT", "sendEqBands: invalid band count=" + count + ", skip");
                return;
            }

            // 2. 初始化通道参数（DAC/ADC对应不同起始地址和标识）
            int baseAddr = isDac ? 0x26 : 0x1A;  // 系数寄存器基础地址
            byte[] deviceIdent = new byte[]{(byte) (isDac ? 'W' : 'X')};  // 设备标识字符（DAC:'W'，ADC:'X'）

            for (int i = 0; i < count; ++i) {
                Map<String, Object> band = bands.get(i);
                // A missing freq, gain or q key fails unboxing with a NullPointerException, which
                // stops the task after frames for earlier bands have already been sent.
                int iFreqHz = ((Number) band.get("freq")).intValue();      // 频率（Hz）
                // Gain is sent in tenths of a dB, truncated toward zero. 3.5 dB becomes 35 (bytes
                // 0x23 0x00), and -6.0 dB becomes -60, sent in two's complement as 0xC4 0xFF.
                int iGainCB = (int)(((Number)band.get("gain")).floatValue() * 10);  // 增益（×10，适配设备）
                // Q is sent in thousandths, so 1.5 becomes 1500 and is sent as 0xDC 0x05.
                int iQ1000  = (int)(((Number)band.get("q")).floatValue() * 1000);   // Q值（×1000，适配设备）
                // 滤波器类型默认0
                int iFilt = (band.get("filterTypes") != null) ? ((Number)band.get("filterTypes")).intValue() : 0;

                // 3. 写入频率+增益（Txx Low寄存器，第1组参数）
                byte[] packet = new byte[11];
                packet[0] = 0x4B;  // 帧头标识（设备通信协议固定）
                packet[2] = 0x00;  // 保留字节
                packet[3] = 0x00;  // 保留字节
                packet[4] = 0x00;  // 保留字节
                packet[5] = deviceIdent[0];  // 设备标识（DAC:'W'，ADC:'X'）
                packet[6] = 0x00;  // 保留字节
                // Frequency is sent halved and truncated: 1000 Hz becomes 500, sent as 0xF4 0x01.
                // Only the low 16 bits of the halved value are kept.
                int freqScaled = iFreqHz / 2;  // 频率缩放（设备寄存器要求）
                // Each band owns two consecutive registers. For the DAC, band 2 uses 0x2A and
                // 0x2B; for the ADC, band 2 uses 0x1E and 0x1F.
                int addr = baseAddr + (i * 2);  // 计算当前频段寄存器地址
                packet[1] = (byte) addr;  // 寄存器起始地址
                packet[7] = (byte)(iGainCB & 0xFF);          // 增益低8位
                packet[8] = (byte)((iGainCB >> 8) & 0xFF);   // 增益高8位
                packet[9] = (byte)(freqScaled & 0xFF);       // 频率低8位
                packet[10] = (byte)((freqScaled >> 8) & 0xFF); // 频率高8位
                WpLog.wpD("WPKT", "sendEqBands band[" + i + "] low word: " + toHexString(packet));
                // 写入频率+增益（第1组参数）
                connection.bulkTransfer(outEndpoint, packet, packet.length, 1000);
                // The OUT transfer above times out after 1000 ms. The reply is
                // read and discarded before the next frame; its length and contents are not
                // checked.
                byte[] resp1 = new byte[20];
                connection.bulkTransfer(inEndpoint, resp1, resp1.length, 1000);

                // 4. 写入Q值+滤波器类型（Txx High寄存器，第2组参数）
                packet[1] = (byte) (addr + 1);  // 寄存器地址+1（高地址寄存器）
                packet[7] = (byte)(iQ1000 & 0xFF);         // Q值低8位
                packet[8] = (byte)((iQ1000 >> 8) & 0xFF);  // Q值高8位
                // 滤波器类型编码（低3位加0x08）
                packet[9] = (byte)((iFilt & 0x07) + 8);
                // Byte 10 still holds the frequency high byte from the first frame, so it is
                // cleared here.
                packet[10] = 0x00;
                WpLog.wpD("WPKT", "sendEqBands band[" + i + "] high word: " + toHexString(packet));
                // 写入Q值+滤波器类型（第2组参数）
                connection.bulkTransfer(outEndpoint, packet, packet.length, 1000);
                byte[] resp2 = new byte[20];
                connection.bulkTransfer(inEndpoint, resp2, resp2.length, 1000);
            }

            // 5. 触发参数生效（SWxx寄存器，DAC:0x24，ADC:0x18）
            byte[] packet2 = new byte[11];
            packet2[0] = 0x4B;  // 帧头标识
            packet2[2] = 0x00;
            packet2[3] = 0x00;
            packet2[4] = 0x00;
            packet2[5] = deviceIdent[0];  // 设备标识（DAC:'W'，ADC:'X'）
            packet2[6] = 0x00;
            // 生效指令：写入1，其他字节为0（触发设备参数加载）
            packet2[7] = 1;
            packet2[8] = 0;
            packet2[9] = 0;
            packet2[10] = 0;
            // The flush frame goes out only after both registers of every band have been written.
            int addrSw = isDac ? 36 : 24;  // 生效指令寄存器地址
            packet2[1] = (byte) addrSw;
            WpLog.wpD("WPKT", "sendEqBands flush: " + toHexString(packet2));
            connection.bulkTransfer(outEndpoint, packet2, packet2.length, 1000);
            byte[] respSw = new byte[20];
            connection.bulkTransfer(inEndpoint, respSw, respSw.length, 1000);

            // 6. 写入组索引
            saveIndexToDevice(index , isDac);
        });
    }
    // 兼容ADC发送接口（调用统一通道处理）
    public void sendAdcEqBands(List<Map<String, Object>> bands, int index, boolean isADC){
        // The isADC argument is not read; the call always selects the ADC base address, marker and
        // flush register.
        sendEqBands(bands, index, false);
    }

    // 辅助方法：字节数组转16进制字符串（用于日志输出）
    private static String toHexString(byte[] byteArray) {
        // Each byte becomes two upper-case hex digits and a space, and trim drops the last space.
        // {0x4B, 0x02} gives "4B 02", and an empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (byte b : byteArray) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    /**
     * 切换EQ组并保存到设备
     * @param n 组索引
     * @param isDac true=DAC通道，false=ADC通道
     */
    private void saveIndexToDevice(int n, boolean isDac) {
        // This is called from inside the sendEqBands task, so it runs directly on the sender
        // thread instead of being queued.
        checkConnected();
        // 通道标识（DAC→'W'，ADC→'X'）
        byte channelByte = isDac  ? (byte)'W' : (byte)'X';
        // 组索引高/低字节（此处n为int，默认高位为0）
        byte nByte0 = (byte)n;  // 组索引低字节
        // Only the low byte of n is sent, so n = 260 goes out as 0x04.
        byte nByte1 = 0x00;     // 组索引高字节
        byte nByte2 = 0x00;     // 保留字节
        byte nByte3 = 0x00;     // 保留字节
        // 组织指令包
        byte[] b = new byte[]{
                0x4B,       // 帧头标识（设备通信协议固定）
                0x02,       // 组索引寄存器地址
                0x00, 0x00, 0x00, // 保留字节
                channelByte,  // 通道标识
                0x00,       // 保留字节
                nByte0, nByte1, nByte2, nByte3  // 目标组索引
        };
        WpLog.wpD("WPKT", "saveIndexToDevice: index=" + n + ", isDac=" + isDac + ", packet=" + toHexString(b));
        // The reply is read but not checked.
        connection.bulkTransfer(outEndpoint, b, b.length, 1000);
        byte[] resp = new byte[20];
        connection.bulkTransfer(inEndpoint, resp, resp.length, 1000);
    }

    // 对外回调：EQ索引读取结果
    public interface OnIndexReadListener {
        void onIndexRead(int index);
        void onError(String error);
    }
    /**
     * 读取设备当前EQ组索引
     * @param listener 结果回调监听器
     */
    public void readEqIndexAsync(OnIndexReadListener listener) {
        // Connection is checked before queueing and again when the task runs.
        if (connection == null) {
            // A missing connection fails before queueing, so the listener hears of it at once on
            // the calling thread.
            if (listener != null) listener.onError("USB设备未连接");
            return;
        }

        Runnable readTask = () -> {
            try {
                checkConnected();
                // Builds a read request for register 0x02, the register saveIndexToDevice writes,
                // with 0x52 in byte 5 in place of a channel marker.
                byte[] packet = new byte[11];
                packet[0] = 0x4B;
                packet[1] = 0x02;  // 组索引寄存器地址
                packet[2] = 0x00;
                packet[3] = 0x00;
                packet[4] = 0x00;
                packet[5] = 0x52;
                packet[6] = 0x00;
                packet[7] = 0x00;
                packet[8] = 0x00;
                packet[9] = 0x00;
                packet[10] = 0x00;
                // 步骤1：发送读请求
                int sent = connection.bulkTransfer(outEndpoint, packet, packet.length, 1000);
                byte[] resp = new byte[20];
                // 步骤2：读取设备响应（超时1000ms）
                int read = connection.bulkTransfer(inEndpoint, resp, resp.length, 1000);
                // A short write, or a reply under 8 bytes, means resp[7] was never filled, so the
                // task reports an error instead of an index.
                if (sent != packet.length || read < 8) {
                    if (listener != null) listener.onError("Read EQ index failed");
                    return;
                }
                // 步骤3：解析响应中的索引
                int idx = (resp[7] & 0xFF);
                // 步骤4：回调返回结果
                if (listener != null) listener.onIndexRead(idx);
            } catch (Exception e) {
                // Transfer exceptions and a lost connection reach onError here.
                if (listener != null) listener.onError(e.getMessage());
            }
        };

        // 提交到统一队列执行
        enqueue(readTask);
    }

    // 保存指令
    private void sendSaveCommand() {
        // Throws when disconnected; writeMonitorStatus calls this inside its try and turns that
        // into a failure result.
        checkConnected();
        // 发送0x53保存指令
        byte[] packet = new byte[]{0x4B, 0x00, 0x00, 0x00, 0x00, (byte)0x53,
                0x00, 0x00, 0x00, 0x00, 0x00};
        connection.bulkTransfer(outEndpoint, packet, packet.length, 1000);
        // 等待响应
        connection.bulkTransfer(inEndpoint, new byte[20], 20, 1000);
    }

    // 对外回调：DAC EQ读取结果
    public interface OnDacEqReadListener {
        void onDacEqRead(List<EQBand> bands);
        void onError(String error);
}

    // EQ参数实体
    public static class EQBand {
        public int freq;    // 频率（Hz）
        public float gain;  // 增益（dB）
        public float q;     // Q值
        public int type;    // 滤波器类型
    }

    // 读取设备的DAC Eq数据（异步，避免阻塞主线程）
    public void readDacEqAsync(OnDacEqReadListener listener) {
        // 连接为空时丢弃任务
        if (connection == null) {
            // Unlike readEqIndexAsync, a missing connection here drops the request quietly, and
            // the listener is never called.
            WpLog.wpW("KT02H20", "readDacEqAsync: deviceConn is null, drop this task");
            return;
        }
        enqueue(() -> {
            // This check sits outside the try, so a connection cleared before the task runs is
            // only logged by the enqueue wrapper, and the listener gets no call.
            checkConnected();
            List<EQBand> result = new ArrayList<>();
            try {
                // 1. 基准地址：DAC 滤波器系数起始地址
                int baseAddr = 0x26; // DAC TxxLow 基准地址
                // Only five bands are read back, covering the DAC registers 0x26 through 0x2F.
                int filterCount = 5; // 5组滤波器
                // 2. 循环读取5组EQ参数（每组读Low/High两个寄存器）
                for (int i = 0; i < filterCount; i++) {
                    // ========== 第1步：读第i组「频率+增益」（TxxLow） ==========
                    byte[] req1 = new byte[11];
                    req1[0] = 0x4B;                  // 帧头标识
                    req1[1] = (byte) (baseAddr + i * 2); // 对应Txx Low地址（如T1Low=0x26、T2Low=0x28...）
                    req1[5] = 0x52;                  // 读取指令标识
                    req1[6] = 0x00;
                    req1[7] = 0x00;
                    req1[8] = 0x00;
                    req1[9] = 0x00;
                    req1[10] = 0x00;
                    connection.bulkTransfer(outEndpoint, req1, req1.length, 1000);
                    byte[] resp1 = new byte[20];
                    connection.bulkTransfer(inEndpoint, resp1, resp1.length, 1000);

                    // 解析频率（Hz）：原始值×2
                    int freqRaw = ((resp1[10] << 8) | (resp1[9] & 0xFF)) & 0xFFFF;
                    int freq = freqRaw * 2;
                    // 解析增益（dB）：原始值÷10
                    int gainRaw = (short) ((resp1[8] << 8) | (resp1[7] & 0xFF));
                    float gain = gainRaw / 10.0f;

                    // ========== 第2步：读第i组「Q值+滤波器类型」（TxxHigh） ==========
                    byte[] req2 = new byte[11];
                    req2[0] = 0x4B;
                    req2[1] = (byte) (baseAddr + 1 + i * 2); // 对应Txx High地址（如T1High=0x27、T2High=0x29...）
                    req2[5] = 0x52;
                    req2[6] = 0x00;
                    req2[7] = 0x00;
                    req2[8] = 0x00;
                    req2[9] = 0x00;
                    req2[10] = 0x00;
                    connection.bulkTransfer(outEndpoint, req2, req2.length, 1000);
                    // The second reply reuses resp1; freq and gain have already been taken from
                    // the first reply.
                    connection.bulkTransfer(inEndpoint, resp1, resp1.length, 1000);

                    // 解析Q值：原始值÷1000
                    int qRaw = ((resp1[8] << 8) | (resp1[7] & 0xFF)) & 0xFFFF;
                    float q = qRaw / 1000.0f;
                    // 解析滤波器类型
                    int typeCode = resp1[9] & 0x07; // 取低3位

                    // ========== 封装单组EQ数据 ==========
                    EQBand eq = new EQBand();
                    eq.freq = freq;
                    eq.gain = gain;
                    eq.q = q;
                    eq.type = typeCode;
                    result.add(eq);
                }

                // 3. 回调完成（返回5组EQ数据）
                if (listener != null) listener.onDacEqRead(result);
            } catch (Exception e) {
                // 4. 异常捕获（如USB断开、无响应等）
                if (listener != null)
                    listener.onError(e.getMessage());
            }
        });
    }

    // ==================== DAC音量读写 ====================
    // 对外回调：DAC音量读取结果
    public interface OnDacGainReadListener {
        void onDacGainRead(float gain);
    }
    // 写入DAC音量（取最接近的档位）
    public void writeDacGain(float value) {
        // Rounding to the nearest step happens later, on the sender thread, in applyDacGain.
        enqueue(() -> applyDacGain(value));
    }

    private void applyDacGain(float value) {
        checkConnected();
        int index = 0;
        float min = Float.MAX_VALUE;
        // Picks the nearest table entry. -14 is 0.5 from -13.5 and 1 from -15, so index 4 is sent.
        // The strict comparison keeps the lower index on a tie, so -14.25 gives index 3. The first
        // entry's distance is infinite for any finite value, so index 0 is chosen only for
        // infinite or NaN input.
        for (int i = 0; i < dacGainTable.length; i++) {
            float diff = Math.abs(value - dacGainTable[i]);
            if (diff < min) {
                min = diff;
                index = i;
            }
        }
        byte[] b = buildWriteRegPacket(0x3B, index, (byte) ('W'));
        sendPacket(b);
        // Pauses 10 ms on the sender thread, which delays the next queued task by that much.
        SystemClock.sleep(10);
    }

    //读取DAC音量
    public void readDacGainAsync(OnDacGainReadListener listener) {
        enqueue(() -> {
            // No error path reaches this listener: a disconnect throws here and is only logged by
            // the enqueue wrapper.
            checkConnected();
            int idx = readRegister(0x3B);
            // A failed read returns Integer.MIN_VALUE, which falls outside the table and reports
            // 0.0 dB, the same value as a real index 13.
            float gain = (idx >= 0 && idx < dacGainTable.length) ? dacGainTable[idx] : 0.0f;
            if (listener != null) listener.onDacGainRead(gain);
        });
    }

    // ==================== ADC 读写 ====================
    // 对外回调：ADC增益DB读取结果
    public interface OnAdcGainDbReadListener {
        void onAdcGainDbRead(int gainDb);
    }
    //写ADC增益DB
    public void writeAdcGainDb(int db) {
        enqueue(() -> {
            checkConnected();

            // 将 dB 转换为档位索引，未匹配时为0
            int targetIdx = 0;
            // Only an exact dB match is used: 18 gives index 3, while 7 matches nothing and sends
            // index 0, the 0 dB step.
            for (int i = 0; i < adcGainDbTable.length; i++) {
                if (adcGainDbTable[i] == db) {
                    targetIdx = i;
                    break;
                }
            }

            int regAddr = 0x3A;
            WpLog.wpD("WPKT", "写ADC增益：计算出的地址=0x" + String.format("%02X", regAddr));
            byte[] b = buildWriteRegPacket(regAddr, targetIdx, (byte) ('W'));

            // 详细日志：显示完整 11 字节包以便调试
            StringBuilder pktDump = new StringBuilder();
            for (int i = 0; i < b.length; i++) {
                pktDump.append(String.format("%02X ", b[i]));
            }
            WpLog.wpD("WPKT", "写ADC增益：寄存器=0x" + String.format("%02X", regAddr) + "，索引=" + targetIdx + "，dB=" + db + "，写入包=[" + pktDump + "]");
            sendPacket(b);
            SystemClock.sleep(10);
        });
    }

    // 读取设备当前的ADC增益（异步，避免阻塞主线程）
    public void readAdcGainDb(OnAdcGainDbReadListener listener) {
        if (connection == null) {
            // A missing connection reports 0 dB at once, which cannot be told apart from a real 0
            // dB reading.
            if (listener != null) listener.onAdcGainDbRead(0);
            return;
        }
        enqueue(() -> {
            checkConnected();
            int idx = readRegister(0x3A);
            // A failed read (Integer.MIN_VALUE) or an index above 5 also reports 0 dB.
            int db = (idx >= 0 && idx < adcGainDbTable.length) ? adcGainDbTable[idx] : adcGainDbTable[0];
            if (listener != null) listener.onAdcGainDbRead(db);
        });
    }

    // ==================== 耳返状态读写 ====================

    // 写耳返状态（寄存器0x60），写入后发送保存指令
    public void writeMonitorStatus(boolean enabled, WpKTMonitorCallback callback) {
        if (connection == null) {
            // Every monitor result passes 209 as cmd; result 0 means success and -1 means
            // failure.
            if (callback != null) callback.onMBDataWriteResult(209, -1);
            return;
        }

        enqueue(() -> {
            // This check is outside the try, so a connection cleared before the task runs leaves
            // the callback uncalled.
            checkConnected();
            // enabled is sent as data 1 or 0 in byte 7.
            byte[] b = buildWriteRegPacket(0x60, enabled ? 1 : 0, (byte) ('W'));
            try {
                // A failed write in sendPacket lands in the catch below; result 0 means the write
                // went out, not that the device confirmed it.
                sendPacket(b);
                SystemClock.sleep(10);
                // 发送保存指令
                sendSaveCommand();
                if (callback != null) callback.onMBDataWriteResult(209, 0);
            } catch (Exception e) {
                WpLog.wpE("WPKT", "写耳返状态失败: " + e.getMessage());
                if (callback != null) callback.onMBDataWriteResult(209, -1);
            }
        });
    }

    // 读耳返状态（寄存器0x60）
    public void readMonitorStatus(WpKTMonitorCallback callback) {
        if (connection == null) {
            if (callback != null) callback.onMBDataReadResult(209, -1, new byte[0]);
            return;
        }

        enqueue(() -> {
            checkConnected();
            try {
                // 1. 读取0x60寄存器原始值
                int rawVal = readRegister(0x60);
                // Integer.MIN_VALUE is the value readRegister returns for a short write or a short
                // reply.
                if (rawVal == Integer.MIN_VALUE) {
                    if (callback != null) callback.onMBDataReadResult(209, -1, new byte[0]);
                    return;
                }
                // Only exactly 1 counts as enabled.
                boolean enabled = (rawVal == 1);

                WpLog.wpD("WPKT", "读取耳返状态: " + (enabled ? "开启" : "关闭") + " (原始值: " + rawVal + ")");

                // 2. 构建 MBData 类型包（寄存器 0x60 的读取回包）
                byte[] resp = new byte[64];
                // 帧头 0x4B
                resp[0] = 0x4B;
                // The buffer given to the callback is built here from the single register value,
                // not copied from the device's bytes. Only the low byte of rawVal goes into
                // resp[4], and the other 59 bytes stay zero.
                resp[1] = (byte) 0x80;      // 标志字
                resp[2] = 0x60;      // 寄存器偏移 RegIndex = 0x60
                resp[3] = 0x01;      // 数据长度 Length = 1
                resp[4] = (byte) rawVal; // 数据 RegValue 存放读取的状态

                if (callback != null) callback.onMBDataReadResult(209, 0, resp);
            } catch (Exception e) {
                WpLog.wpE("WPKT", "读取耳返状态失败: " + e.getMessage());
                if (callback != null) callback.onMBDataReadResult(209, -1, new byte[0]);
            }
        });
    }

    // ==================== 内部工具 ====================
    // 读取寄存器，失败返回 Integer.MIN_VALUE
    private int readRegister(int regAddr) {
        checkConnected();
        // A read request is a register frame with the 'R' marker and zero data.
        byte[] pkt = buildWriteRegPacket(regAddr, 0, (byte) 'R');
        int sent = connection.bulkTransfer(outEndpoint, pkt, pkt.length, 1000);
        if (sent != pkt.length) return Integer.MIN_VALUE;
        byte[] resp = new byte[20];
        int read = connection.bulkTransfer(inEndpoint, resp, resp.length, 1000);
        // At least 10 reply bytes are required; bytes 7 to 10 are then joined little-endian, so
        // 0x0D 0x00 0x00 0x00 gives 13.
        if (read > 9) {
            return (resp[7] & 0xFF) | ((resp[8] & 0xFF) << 8) | ((resp[9] & 0xFF) << 16) | ((resp[10] & 0xFF) << 24);
        }
        return Integer.MIN_VALUE;
    }

    // 保存到Flash
    public void saveToFlash() {
        // Queued like the other operations, so it runs after any write submitted earlier.
        enqueue(this::sendSaveCommand);
    }

    // 保存 ADC 参数到Flash
    public void saveAdcToFlash() {
        // 转调到统一的保存逻辑
        saveToFlash();
    }

    // 一次性写入指定 dB 并保存
    public void saveAdcGainToFlash(int db) {
        // Both calls queue tasks, so the gain write runs before the save.
        writeAdcGainDb(db);
        saveToFlash();
    }

    // 擦除Flash中的参数
    public void eraseFlash() {
        enqueue(() -> {
            checkConnected();
            // Same frame shape as the save command, with a different command byte in position 5;
            // the reply is read but not checked.
            byte[] packet = new byte[]{0x4B, 0x00, 0x00, 0x00, 0x00, 0x43, 0x00, 0x00, 0x00, 0x00, 0x00};
            connection.bulkTransfer(outEndpoint, packet, packet.length, 1000);
            byte[] resp = new byte[20];
            connection.bulkTransfer(inEndpoint, resp, resp.length, 1000);
        });
    }

    private void sendPacket(byte[] packet) {
        int sent = -1;
        try {
            // If bulkTransfer throws, sent stays -1 and the catch swallows the exception, so the
            // check below turns it into an IllegalStateException.
            sent = connection.bulkTransfer(outEndpoint, packet, packet.length, 1000);
            // The reply is read only when the full packet was sent. A failed or short write
            // throws IllegalStateException.
            if (sent == packet.length) {
                byte[] resp = new byte[20];
                // An exception while reading the reply is swallowed, and because sent already
                // matches, nothing is thrown.
                connection.bulkTransfer(inEndpoint, resp, resp.length, 1000);
            }
        } catch (Exception e) {
            // ignored
        }
        if (sent != packet.length) {
            throw new IllegalStateException("USB write failed: sent=" + sent + ", expected=" + packet.length);
        }
    }

    private static byte[] buildWriteRegPacket(long regAddr, long data, byte portMarker) {
        // Only the low byte of regAddr is used, so 0x13B and 0x3B address the same register.
        byte addrByte = (byte) (regAddr & 0xFF);
        // Data goes little-endian into bytes 7 to 10, keeping only its low 32 bits: 13 becomes
        // 0x0D 0x00 0x00 0x00.
        byte[] packet = new byte[]{
                0x4B, addrByte, 0x00, 0x00, 0x00, portMarker, 0x00,
                (byte) (data & 0xFF),
                (byte) ((data >> 8) & 0xFF),
                (byte) ((data >> 16) & 0xFF),
                (byte) ((data >> 24) & 0xFF)
        };
        // 日志输出：传入地址与包中地址
        WpLog.wpD("WPKT", "buildWriteRegPacket: 传入addr=0x" + String.format("%02X", regAddr) + "，pkt[1]=0x" + String.format("%02X", packet[1]));
        return packet;
    }

    private void checkConnected() {
        // Only connection is tested; initConnection and clearConnection set and clear the
        // endpoints together with it.
        if (connection == null) {
            throw new IllegalStateException("USB device not connected");
        }
    }

    // 内部统一入队方法
    private static void enqueue(Runnable task) {
        // The queue is unbounded, so offer never discards a task. Exceptions are logged here so
        // they never reach the consumer loop.
        taskQueue.offer(() -> {
            try {
                task.run();
            } catch (Exception e) {
                WpLog.wpE("WPKT", "队列任务异常: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Synchronizing the whole method makes concurrent first calls share one lazily created
     * instance.
     */
    public static synchronized WpKT02H20DataSender getInstance() {
        if (instance == null) {
            instance = new WpKT02H20DataSender();
        }
        return instance;
    }

    // 对外异步接口：读取设备版本（单线程排队，对外仅接回调）
    public interface OnDeviceVersionReadListener {
        void onVersionRead(String versionStr);  // 版本读取成功：返回版本字符串
        void onError(String errorMsg); // 版本读取失败回调
    }
    public void readKTDeviceVersion(OnDeviceVersionReadListener listener) {
        // Unlike the other read methods, nothing is checked before queueing. A missing connection
        // throws inside each try and reaches onError after the third try.
        Runnable readVersionTask = () -> {
            // 步骤1：最多尝试3次读取
            int maxRetryCount = 3;
            Exception lastException = null;

            for (int retry = 0; retry < maxRetryCount; retry++) {
                try {
                    checkConnected();  // 确认连接（未连接时抛出异常）
                    // 2. 读版本低位寄存器 0x04
                    byte[] writeLow = {(byte) 0x4B, 0x04, 0x00, 0x00, 0x00, (byte) 0x52, 0x00, 0x00, 0x00, 0x00, 0x00};
                    connection.bulkTransfer(outEndpoint, writeLow, writeLow.length, 1000);
                    // Version replies are read into 11-byte buffers, which is enough for bytes 7
                    // to 10.
                    byte[] readLow = new byte[11];
                    connection.bulkTransfer(inEndpoint, readLow, readLow.length, 1000);

                    // 3. 读版本高位寄存器 0x05
                    byte[] writeHigh = {(byte) 0x4B, 0x05, 0x00, 0x00, 0x00, (byte) 0x52, 0x00, 0x00, 0x00, 0x00, 0x00};
                    connection.bulkTransfer(outEndpoint, writeHigh, writeHigh.length, 1000);
                    byte[] readHigh = new byte[11];
                    connection.bulkTransfer(inEndpoint, readHigh, readHigh.length, 1000);

                    // 4. 解析版本
                    StringBuilder versionBuilder = new StringBuilder();
                    // 5. 提取低位寄存器字节 readLow[7..10]，遇0终止
                    for (int i = 7; i <= 10; i++) {
                        // Up to four characters come from the low register, stopping at the first
                        // zero byte; one more comes from byte 7 of the high register if it is
                        // non-zero.
                        if (readLow[i] == 0) break;  // 0x00（NULL）是字符串终止符，终止解析
                        versionBuilder.append((char) readLow[i]); // 直接追加ASCII字符
                    }
                    // 6. 追加高位寄存器字节 readHigh[7]
                    if(readHigh[7] != 0X00)
                        versionBuilder.append((char) readHigh[7]);
                    // Characters outside printable ASCII 0x20 to 0x7E are removed. If nothing is
                    // left, the loop tries again at once with no delay.
                    String versionStr =
                            versionBuilder.toString()
                                    .replaceAll("[^\\x20-\\x7E]", "");
                    // 7. 非空则成功回调，否则重试
                    if (!versionStr.isEmpty()) {
                        if (listener != null) {
                            listener.onVersionRead(versionStr);
                        }
                        return;  // 读取成功，退出重试
                    }

                } catch (Exception e) {
                    lastException = e;
                }
            }

            // 8. 重试3次均失败
            if (listener != null) {
                // lastException is null when every try produced only an empty string, so the fixed
                // message is used then.
                listener.onError(lastException != null ? lastException.getMessage() : "Read version failed after 3 tries");
            }
        };

        // 9. 提交到单线程任务队列
        enqueue(readVersionTask);
    }
}
