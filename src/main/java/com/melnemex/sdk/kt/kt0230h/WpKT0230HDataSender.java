/*
 * Controls a USB device by exchanging 11-byte command packets over a bulk OUT/IN endpoint pair: EQ
 * bands, DAC and ADC gain, a status bit in register 0x7B, flash save and erase, and index and
 * version reads. Work is wrapped in Runnables on a static queue of capacity 5, which one
 * background thread started at class load drains, so transfers run one at a time in submission
 * order. initConnection must set the connection and endpoints first, and clearConnection drops
 * them and empties the queue. Writes go through sendPacket, which waits via receiveResponse for a
 * reply carrying the same address and command bytes. Reads use command 0x52 and decode bytes 7–10
 * as a little-endian int, with results reaching listeners on the worker thread.
 */
package com.melnemex.sdk.kt.kt0230h;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import com.melnemex.sdk.common.WpLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The queue and its worker thread are static and shared by every instance, while the USB handles
 * are per instance.
 */
public class WpKT0230HDataSender {
    /**
     * The capacity of 5 counts only waiting tasks. Once five are waiting, offer fails instead of
     * blocking, so callers never block and the extra task is dropped.
     */
    private static final LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>(5);
    /**
     * A dB value's position in this table is what is written to register 0x78; e.g. 24 dB is sent
     * as 4.
     */
    private static final int[] GAIN_DB_TABLE = new int[]{0, 6, 12, 18, 24, 30};
    /**
     * volatile so the worker thread sees handles that initConnection or clearConnection set from
     * other threads.
     */
    private volatile UsbDeviceConnection connection;
    private volatile UsbEndpoint outEndpoint;
    private volatile UsbEndpoint inEndpoint;
    /**
     * writeEqBands sets this to 0x70 for DAC or 0x71 for ADC, verifyIndex reads it back and
     * flushFlash logs it. All three run only inside queued tasks, so only the worker thread uses
     * it.
     */
    private int indexRegister = 0x70;
    private static volatile WpKT0230HDataSender instance;

    static {
        // The single consumer finishes one task, including waiting for its replies, before
        // starting the next, so commands and replies from different tasks never interleave.
        new Thread(() -> {
            Thread.currentThread().setName("KT0230H-Sender");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // take blocks while the queue is empty. Every task is offered inside a wrapper
                    // that catches Exception, so a failing task does not end this loop.
                    taskQueue.take().run();
                } catch (InterruptedException e) {
                    WpLog.wpW("KT0230H", "Sender thread interrupted");
                    // Restoring the flag makes the loop condition false, so the thread exits and
                    // nothing queued afterwards ever runs.
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
    }

    /**
     * All three arguments must be non-null. Queued tasks fail in ensureConnected until this has
     * run, and synchronized keeps it from interleaving with clearConnection.
     */
    public synchronized void initConnection(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint) {
        if (connection == null || outEndpoint == null || inEndpoint == null) {
            throw new IllegalArgumentException("Invalid connection or endpoints");
        }
        this.connection = connection;
        this.outEndpoint = outEndpoint;
        this.inEndpoint = inEndpoint;
        WpLog.wpD("KT0230H", "USB连接已初始化: out=0x" + Integer.toHexString(outEndpoint.getAddress())
                + ", in=0x" + Integer.toHexString(inEndpoint.getAddress()));
    }

    /**
     * Also discards tasks still waiting in the queue, and their callbacks never run. A task
     * already running is not stopped. Does nothing if no connection was set.
     */
    public synchronized void clearConnection() {
        if (connection != null) {
            connection = null;
            outEndpoint = null;
            inEndpoint = null;
            taskQueue.clear();
        }
    }

    /**
     * Returns as soon as the task is queued or dropped. Validation and the write happen later on
     * the worker thread, and a failure there is only logged by enqueue.
     */
    public void sendEqBands(List<Map<String, Object>> bands, int index, boolean isDacPath) {
        WpLog.wpD("KT0230H", "EQ任务入队: path="
                + (isDacPath ? "DAC" : "ADC")
                + ", index=" + index
                + ", bands=" + (bands != null ? bands.size() : -1));
        enqueue(() -> writeEqBands(bands, isDacPath, index));
    }

    /**
     * Order: the index register write, then two packets per band, then the enable packet, then a
     * readback. Any failed send throws and skips the remaining steps, including the enable and the
     * readback.
     */
    private void writeEqBands(List<Map<String, Object>> bands, boolean isDacPath, int index) {
        ensureConnected();
        final int bandCount = bands == null ? 0 : bands.size();
        // Zero bands or more than 10 are rejected, and null counts as zero. The exception is
        // thrown on the worker thread and enqueue logs it.
        if (bandCount <= 0 || bandCount > 10) {
            throw new IllegalArgumentException("KT0230H EQ支持1~10段");
        }
        // Bands occupy consecutive register pairs starting here, so ten bands span 0x3D..0x50 on
        // DAC and 0x5C..0x6F on ADC.
        final int regAddr = isDacPath ? 0x3D : 0x5C;
        final byte cmd = (byte) (isDacPath ? 0x57 : 0x58);

        ensureConnected();
        // Stored in the field so verifyIndex reads back this same register afterwards.
        indexRegister = isDacPath ? 0x70 : 0x71;
        sendPacket(buildPacket(indexRegister, index, (byte) 0x57));

        for (int i = 0; i < bandCount; i++) {
            Map<String, Object> band = bands.get(i);
            // freq, gain and q must be present as Numbers, otherwise the cast or unboxing throws
            // and the rest of the write is abandoned. filterTypes defaults to 0.
            final int fc = ((Number) band.get("freq")).intValue();
            // Gain is kept in tenths and q in thousandths, truncated toward zero. Gain -2.5
            // becomes -25, sent as E7 FF, and q 1.5 becomes 1500, sent as DC 05.
            final int gain = (int) (((Number) band.get("gain")).floatValue() * 10);
            final int q = (int) (((Number) band.get("q")).floatValue() * 1000);
            final int filterType = band.get("filterTypes") == null ? 0 : ((Number) band.get("filterTypes")).intValue();

            byte[] packet = new byte[11];
            packet[0] = (byte) 0x4B;
            packet[5] = cmd;

            // The first packet of a pair goes to register base+2i and carries gain and frequency
            // as 16-bit little-endian values. E.g. DAC band 3 writes register 0x43, and freq 1000
            // is sent as E8 03.
            packet[1] = (byte) (regAddr + i * 2);
            packet[7] = (byte) (gain & 0xFF);
            packet[8] = (byte) ((gain >> 8) & 0xFF);
            packet[9] = (byte) (fc & 0xFF);
            packet[10] = (byte) ((fc >> 8) & 0xFF);
            sendPacket(packet);

            // The array is reused, so every byte that differs must be rewritten. Byte 10 is zeroed
            // because it still holds the frequency's high byte. The filter type keeps its low
            // three bits plus 8, so type 2 sends 10.
            packet[1] = (byte) (regAddr + i * 2 + 1);
            packet[7] = (byte) (q & 0xFF);
            packet[8] = (byte) ((q >> 8) & 0xFF);
            packet[9] = (byte) ((filterType & 0x07) + 8);
            packet[10] = 0;
            sendPacket(packet);
        }

        // The enable register sits just below each band block (0x3C for DAC, 0x5B for ADC) and is
        // written with value 1.
        byte[] enablePacket = new byte[11];
        enablePacket[0] = (byte) 0x4B;
        enablePacket[1] = (byte) (isDacPath ? 0x3C : 0x5B);
        enablePacket[5] = cmd;
        enablePacket[7] = 0x01;
        sendPacket(enablePacket);

        // A mismatch is only logged, and the write is not retried.
        verifyIndex(index, isDacPath);
        WpLog.wpD("KT0230H", "EQ下发完成: path=" + (isDacPath ? "DAC" : "ADC") + ", index=" + index);
    }

    /**
     * 始终按ADC通路下发EQ，第三个参数不参与。
     */
    public void sendAdcEqBands(List<Map<String, Object>> bands, int index, boolean isMonitor) {
        sendEqBands(bands, index, false);
    }

    /**
     * 回读index寄存器并校验
     */
    private void verifyIndex(int expectedIndex, boolean isDacPath) {
        // Reads the register named by indexRegister, not one chosen by isDacPath, so it reads
        // whatever writeEqBands last set.
        int actualIndex = readRegister(indexRegister);
        WpLog.wpD("KT0230H", "index写入后立即回读: path="
                + (isDacPath ? "DAC" : "ADC")
                + ", expect=" + expectedIndex
                + ", actual=" + actualIndex);
        if (actualIndex != expectedIndex) {
            WpLog.wpE("WPKT", "KT0230H EQ index写入校验失败: expect=" + expectedIndex + ", actual=" + actualIndex);
        }
    }

    /**
     * Reads register 0x70. The value or error arrives through the callback on the worker thread.
     */
    public void readEqIndexAsync(OnIndexReadListener callback) {
        queueIndexRead(true, callback);
    }

    public void readAdcEqIndexAsync(OnIndexReadListener callback) {
        queueIndexRead(false, callback);
    }

    /**
     * With no connection or a full queue, onError runs at once on the calling thread. Otherwise
     * readIndex reports later on the worker thread.
     */
    private void queueIndexRead(boolean isDacPath, OnIndexReadListener callback) {
        if (connection == null) {
            if (callback != null) callback.onError("USB设备未连接");
            return;
        }
        Runnable task = () -> readIndex(isDacPath, callback);
        // readIndex catches its own exceptions, so this wrapper only logs what escapes it, such as
        // an exception thrown from onError.
        if (!taskQueue.offer(() -> {
            try {
                task.run();
            } catch (Exception e) {
                WpLog.wpE("WPKT", "readEqIndexAsync: " + e.getMessage(), e);
            }
        })) {
            if (callback != null) callback.onError("USB忙，请稍后重试");
        }
    }

    /**
     * Performs the same exchange as readRegister, but failures are passed to onError instead of
     * being thrown.
     */
    private void readIndex(boolean isDacPath, OnIndexReadListener callback) {
        String path = isDacPath ? "DAC" : "ADC";
        int addr = isDacPath ? 0x70 : 0x71;

        try {
            ensureConnected();
            byte[] packet = buildPacket(addr, 0, (byte) 0x52);
            int sent = connection.bulkTransfer(outEndpoint, packet, 11, 1000);
            WpLog.wpD("KT0230H", "TAG读取发送: path=" + path
                    + ", packet=" + toHexString(packet, 11)
                    + ", result=" + sent);
            if (sent != 11) {
                throw new IllegalStateException("TAG读取请求发送失败: result=" + sent);
            }

            byte[] buf = receiveResponse(addr, 0x52, "TAG读取接收: path=" + path);
            if ((buf[0] & 0xFF) != 0x4B || (buf[1] & 0xFF) != addr || (buf[5] & 0xFF) != 0x52) {
                throw new IllegalStateException("TAG读取应答不匹配: " + toHexString(buf, 11));
            }

            // Bytes 7–10 are read little-endian as a signed int. 05 00 00 00 gives 5, and FF FF FF
            // FF gives -1.
            int index = (buf[7] & 0xFF)
                    | ((buf[8] & 0xFF) << 8)
                    | ((buf[9] & 0xFF) << 16)
                    | ((buf[10] & 0xFF) << 24);
            WpLog.wpD("KT0230H", "TAG读取解析: path=" + path + ", index=" + index);
            if (callback != null) callback.onIndexRead(index);
        } catch (Exception e) {
            WpLog.wpE("KT0230H", "TAG读取失败: path=" + path + ", error=" + e.getMessage(), e);
            if (callback != null) callback.onError(e.getMessage());
        }
    }

    /**
     * Sends address 0 with command 0x63 and waits for its acknowledgement like any other write.
     */
    private void flushFlash() {
        ensureConnected();
        byte[] packet = new byte[]{
                (byte) 0x4B, 0x00, 0x00, 0x00, 0x00,
                0x63, 0x00, 0x00, 0x00, 0x00, 0x00
        };
        sendPacket(packet);
        WpLog.wpD("KT0230H", "Flash保存成功，等待设备重连后读取TAG: address=0x" + Integer.toHexString(indexRegister));
    }

    private void setDacGain(float gain) {
        ensureConnected();
        // The value is negated and scaled to tenths with Math.round. 3.2 gives -32, and 1.25 gives
        // -12 because -12.5 rounds up.
        int dspGain = Math.round(-gain * 10);

        byte[] packet = buildPacket(0x79, dspGain, (byte) 0x57);
        sendPacket(packet);
        // Holds the worker for 10 ms after the acknowledged write, which delays the next queued
        // task.
        SystemClock.sleep(10);
    }

    private void setAdcGainDb(int targetDb) {
        ensureConnected();
        // Linear search: 18 dB writes 3 to register 0x78, while 15 dB matches nothing and throws,
        // which enqueue logs.
        for (int i = 0; i < GAIN_DB_TABLE.length; i++) {
            if (GAIN_DB_TABLE[i] == targetDb) {
                byte[] packet = buildPacket(0x78, i, (byte) 0x57);
                sendPacket(packet);
                SystemClock.sleep(10);
                return;
            }
        }
        throw new IllegalArgumentException("ADC增益仅支持0/6/12/18/24/30dB");
    }

    private void readAdcGainDbInternal(OnAdcGainDbReadListener callback) {
        ensureConnected();
        // Any register value outside 0..5 is reported as 0 dB, e.g. a value of 7.
        int index = readRegister(0x78);
        if (callback != null)
            callback.onAdcGainDbRead(index >= 0 && index < GAIN_DB_TABLE.length ? GAIN_DB_TABLE[index] : 0);
    }

    public interface OnAdcGainDbReadListener {
        void onAdcGainDbRead(int db);
    }

    /**
     * Nothing is reported back. A full queue or a missing connection is only logged.
     */
    public void writeDacGain(float volume) {
        enqueue(() -> setDacGain(volume));
    }

    public void writeAdcGainDb(int db) {
        enqueue(() -> setAdcGainDb(db));
    }

    /**
     * When not connected, reports 0 dB immediately on the caller's thread. If the queue is full,
     * the task is dropped and the callback never runs.
     */
    public void readAdcGainDb(OnAdcGainDbReadListener callback) {
        if (connection == null) {
            if (callback != null) callback.onAdcGainDbRead(0);
            return;
        }
        enqueue(() -> readAdcGainDbInternal(callback));
    }

    /**
     * Writes 1 or 0 to register 0x7B with command 0x58 and reports 0 or -1 under cmd 209. If the
     * queue is full, the callback never runs.
     */
    public void writeMonitorStatus(boolean isMonitoring, WpKTMonitorCallback callback) {
        if (connection == null) {
            if (callback != null) callback.onMBDataWriteResult(209, -1);
            return;
        }
        enqueue(() -> {
            try {
                ensureConnected();
                byte[] packet = buildPacket(0x7B, isMonitoring ? 1 : 0, (byte) 0x58);
                sendPacket(packet);
                SystemClock.sleep(10);
                if (callback != null) callback.onMBDataWriteResult(209, 0);
            } catch (Exception e) {
                WpLog.wpE("WPKT", "写耳返状态失败: " + e.getMessage(), e);
                if (callback != null) callback.onMBDataWriteResult(209, -1);
            }
        });
    }

    /**
     * 同步读取指定寄存器地址的4字节值，返回32位整数。
     */
    private int readRegister(int addr) {
        // receiveResponse matches the reply's address and command. Bytes 7–10 form the result as
        // in readIndex, and a short send or no matching reply throws.
        ensureConnected();
        byte[] packet = buildPacket(addr, 0, (byte) 0x52);
        String addrText = String.format("%02X", addr);
        int sent = connection.bulkTransfer(outEndpoint, packet, 11, 1000);
        WpLog.wpD("KT0230H", "寄存器读取发送: addr=0x" + addrText
                + ", packet=" + toHexString(packet, 11)
                + ", result=" + sent);
        if (sent != 11) {
            throw new IllegalStateException("寄存器读取请求发送失败: addr=0x" + addrText + ", result=" + sent);
        }

        byte[] buf = receiveResponse(addr, 0x52, "寄存器读取接收");
        return (buf[7] & 0xFF)
                | ((buf[8] & 0xFF) << 8)
                | ((buf[9] & 0xFF) << 16)
                | ((buf[10] & 0xFF) << 24);
    }

    public void readMonitorStatus(WpKTMonitorCallback callback) {
        if (connection == null) {
            if (callback != null) callback.onMBDataReadResult(209, -1, new byte[0]);
            return;
        }
        enqueue(() -> readMonitorStatusInternal(callback));
    }

    /**
     * Reads the reply directly rather than through receiveResponse, so that single read must
     * return more than 7 bytes. Only bit 0 of byte 7 is used.
     */
    private void readMonitorStatusInternal(WpKTMonitorCallback callback) {
        try {
            ensureConnected();
            byte[] readCmd = buildPacket(0x7B, 0, (byte) 0x52);
            int sent = connection.bulkTransfer(outEndpoint, readCmd, 11, 1000);
            WpLog.wpD("KT0230H", "耳返读取发送: " + toHexString(readCmd, 11) + ", result=" + sent);
            if (sent != 11) {
                throw new IllegalStateException("发送耳返读取命令失败");
            }

            byte[] buf = new byte[20];
            int rcv = connection.bulkTransfer(inEndpoint, buf, 20, 1000);
            WpLog.wpD("KT0230H", "耳返读取接收: length=" + rcv
                    + (rcv > 0 ? ", data=" + toHexString(buf, rcv) : ""));
            if (rcv <= 7) {
                throw new IllegalStateException("耳返读取应答长度不足");
            }

            int status = buf[7] & 0x01;
            // Packs the status into a 64-byte buffer in which byte 4 holds 0 or 1 and bytes 0, 1
            // and 3 are fixed.
            byte[] result = new byte[64];
            result[0] = (byte) 0x4B;
            result[1] = (byte) 0x80;
            result[3] = 0x01;
            result[4] = (byte) status;
            if (callback != null) callback.onMBDataReadResult(209, 0, result);
        } catch (Exception e) {
            WpLog.wpE("WPKT", "读取耳返状态失败: " + e.getMessage(), e);
            if (callback != null) callback.onMBDataReadResult(209, -1, new byte[0]);
        }
    }

    public void saveToFlash() {
        enqueue(this::flushFlash);
    }

    public void saveAdcToFlash() {
        saveToFlash();
    }

    /**
     * Queued as two separate tasks. FIFO order runs the gain write before the save, but either can
     * be dropped alone when the queue is full, and a failed gain write does not stop the save.
     */
    public void saveAdcGainToFlash(int db) {
        writeAdcGainDb(db);
        saveToFlash();
    }

    /**
     * Sends command 0x44 to address 0. Its reply must match address 0 and 0x44 and carry 0x4F at
     * byte 7.
     */
    public void eraseFlash() {
        enqueue(() -> {
            ensureConnected();
            sendPacket(buildPacket(0, 0, (byte) 0x44));
        });
    }

    /**
     * Needs the connection to be set, which callers check first with ensureConnected. The reply is
     * matched on this packet's own address and command bytes.
     */
    private void sendPacket(byte[] packet) {
        String cmdText = toHexString(packet, packet.length);
        int transferred = connection.bulkTransfer(outEndpoint, packet, packet.length, 1000);
        WpLog.wpD("KT0230H", "USB发送: " + cmdText + ", result=" + transferred);
        if (transferred != packet.length) {
            throw new IllegalStateException("USB命令发送失败: result=" + transferred);
        }

        byte[] header = receiveResponse(packet[1] & 0xFF, packet[5] & 0xFF, "USB接收");
        // A reply that matches but has anything other than 0x4F at byte 7 counts as a failure.
        if ((header[7] & 0xFF) != 0x4F) {
            throw new IllegalStateException("USB命令应答失败: " + toHexString(header, 11));
        }
    }

    /**
     * 从 USB IN 端点依次接收数据包，直到读到与期望地址和命令类型均匹配的应答包（≥11 字节），
     * 不匹配的应答被丢弃，最多尝试 4 次。
     */
    private byte[] receiveResponse(int expectedAddr, int expectedCmd, String label) {
        // Each read waits up to 1000 ms, so a missing reply costs about 4 s before the exception.
        final int maxRetries = 4;
        for (int i = 0; i < maxRetries; i++) {
            // The 20-byte buffer lets a longer packet arrive whole; only the first 11 bytes are
            // checked.
            byte[] buf = new byte[20];
            int rcv = connection.bulkTransfer(inEndpoint, buf, 20, 1000);
            WpLog.wpD("KT0230H", label + ": addr=0x" + String.format("%02X", expectedAddr)
                    + ", cmd=0x" + String.format("%02X", expectedCmd)
                    + ", length=" + rcv
                    + (rcv > 0 ? ", data=" + toHexString(buf, rcv) : ""));
            // Replies left over from earlier commands fail the address or command check and are
            // skipped here.
            if (rcv >= 11
                    && (buf[0] & 0xFF) == 0x4B
                    && (buf[1] & 0xFF) == expectedAddr
                    && (buf[5] & 0xFF) == expectedCmd) {
                return buf;
            }
            if (rcv <= 0) {
                WpLog.wpW("KT0230H", "USB读取超时: addr=0x" + String.format("%02X", expectedAddr)
                        + ", cmd=0x" + String.format("%02X", expectedCmd)
                        + ", attempt=" + (i + 1));
            } else {
                WpLog.wpW("KT0230H", "丢弃错位USB应答: expectAddr=0x" + String.format("%02X", expectedAddr)
                        + ", expectCmd=0x" + String.format("%02X", expectedCmd)
                        + ", attempt=" + (i + 1));
            }
        }
        throw new IllegalStateException("USB应答不匹配或超时: addr=0x"
                + String.format("%02X", expectedAddr) + ", cmd=0x" + String.format("%02X", expectedCmd));
    }

    /**
     * 將指定長度的位元組陣列轉為十六進位字串，用於日誌輸出。
     * 例：toHexString(new byte[]{0x4B, 0x70}, 2) → "4B 70"
     */
    private static String toHexString(byte[] data, int length) {
        // The capacity length*3-1 needs length of at least 1, and every caller passes 11 or a
        // positive received count.
        StringBuilder sb = new StringBuilder(length * 3 - 1);
        for (int i = 0; i < length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Only the low 8 bits of addr are used, and value goes little-endian into bytes 7–10; e.g.
     * buildPacket(0x79, -32, 0x57) gives 4B 79 00 00 00 57 00 E0 FF FF FF.
     */
    static byte[] buildPacket(long addr, long value, byte cmdType) {
        return new byte[]{
                0x4B,
                (byte) (addr & 0xFF),
                0x00, 0x00, 0x00,
                cmdType,
                0x00,
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 24) & 0xFF)
        };
    }

    /**
     * Checked at the start of each task because the connection can be cleared between queueing a
     * task and running it.
     */
    private void ensureConnected() {
        if (connection == null) {
            throw new IllegalStateException("USB device not connected");
        }
    }

    public interface OnIndexReadListener {
        void onIndexRead(int index);

        void onError(String error);
    }

    public interface OnDeviceVersionReadListener {
        void onVersionRead(String version);

        void onError(String error);
    }

    /**
     * 查詢設備版本（重試 3 次）
     */
    public void readKTDeviceVersion(OnDeviceVersionReadListener callback) {
        // Each attempt reads registers 0x06–0x09, 4 bytes each, into 16 bytes. A short response
        // ends the attempt, and an empty result after stripping counts as a failure. If not
        // connected, ensureConnected fails each attempt, and onError reports it.
        Runnable task = () -> {
            Exception lastError = null;
            for (int retry = 0; retry < 3; retry++) {
                try {
                    ensureConnected();
                    byte[] result = new byte[16];
                    boolean stable = true;
                    int offset = 0;

                    for (int addr = 0x06; addr < 0x0A; addr++) {
                        byte[] packet = new byte[]{0x4B, (byte) addr, 0, 0, 0, 0x52, 0, 0, 0, 0, 0};
                        connection.bulkTransfer(outEndpoint, packet, 11, 1000);
                        byte[] buf = new byte[11];
                        int rcv = connection.bulkTransfer(inEndpoint, buf, 11, 1000);
                        if (rcv < 11) {
                            stable = false;
                            break;
                        }
                        for (int i = 7; i < 11; i++) result[offset++] = buf[i];
                    }

                    // Attempts that end short or empty set no lastError, so the fixed message is
                    // reported only when no attempt threw.
                    if (stable) {
                        // Keeps printable ASCII only, so padding bytes are dropped. A result with
                        // no printable bytes becomes empty and the next attempt runs.
                        String ver = new String(result, 0, 16).replaceAll("[^\\x20-\\x7E]", "");
                        if (!ver.isEmpty()) {
                            if (callback != null) callback.onVersionRead(ver);
                            return;
                        }
                    }
                } catch (Exception e) {
                    lastError = e;
                }
            }
            if (callback != null) {
                callback.onError(lastError != null ? lastError.getMessage() : "Read version failed after 3 tries");
            }
        };

        if (!taskQueue.offer(() -> {
            try {
                task.run();
            } catch (Exception e) {
                WpLog.wpE("WPKT", "队列任务异常: " + e.getMessage(), e);
            }
        })) {
            if (callback != null) callback.onError("USB忙，请稍后重试");
        }
    }

    private static void enqueue(Runnable action) {
        if (!taskQueue.offer(() -> {
            try {
                action.run();
            } catch (Exception e) {
                WpLog.wpE("KT0230H", "USB任务执行失败: " + e.getMessage(), e);
            }
        })) {
            WpLog.wpE("KT0230H", "USB发送队列已满，任务被丢弃: size=" + taskQueue.size());
        }
    }

    /**
     * Creates the instance lazily under the class lock. The worker thread already exists from
     * class loading and does not depend on this call.
     */
    public static synchronized WpKT0230HDataSender getInstance() {
        if (instance == null) {
            instance = new WpKT0230HDataSender();
        }
        return instance;
    }
}
