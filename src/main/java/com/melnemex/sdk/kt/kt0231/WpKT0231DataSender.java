/*
 * Sends register commands to a USB device over bulk transfers and puts every exchange through one
 * process-wide queue. Public methods wrap their work in a Runnable and hand it to enqueue, and a
 * single static thread runs those tasks one at a time, so packets from different calls never
 * interleave. initConnection must supply the connection and both endpoints before queued work can
 * succeed, and clearConnection nulls them and drops tasks still waiting. Each command is an
 * 11-byte packet with 0x4B in byte 0, a register address in byte 1, a command code in byte 5 and
 * little-endian data in bytes 7-10. A 20-byte reply read usually follows the send, and results
 * reach listeners on the sender thread.
 */
package com.melnemex.sdk.kt.kt0231;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import com.melnemex.sdk.common.WpLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class WpKT0231DataSender {

    // ================== 1. 静态队列与后台线程，全进程唯一 ==================
    // 命令队列，不限容量
    private static final LinkedBlockingQueue<Runnable> commandQueue = new LinkedBlockingQueue<>();

    static {
        // 启动唯一后台发送线程
        new Thread(() -> {
            // Runs once, at class initialization, so every instance shares this one thread and its
            // queue.
            Thread.currentThread().setName("KT0231-Sender");
            // The loop stops only when the interrupt flag is set, which the catch below does after
            // take is interrupted.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Runnable task = commandQueue.take(); // 空队列自动阻塞
                    // Tasks run strictly in queue order, so a transfer waiting on its 1000 ms
                    // timeout delays every task behind it; enqueue's wrapper catches task
                    // exceptions so the loop survives them.
                    task.run();
                } catch (InterruptedException e) {
                    WpLog.wpW("KT0231","Sender thread interrupted");
                    // Without re-setting the flag the while test would stay true and the thread
                    // would go back to blocking on take.
                    Thread.currentThread().interrupt(); // 恢复 interrupted 状态
                }
            }
        }).start();
    }

    // ================== 2. USB 连接信息（单例内保存） ==================
    private UsbDeviceConnection connection;
    /**
     * Used for every command packet the tasks send.
     */
    private UsbEndpoint outEndpoint;
    /**
     * Used only to read the device's replies, mostly into 20-byte buffers.
     */
    private UsbEndpoint inEndpoint;
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static volatile WpKT0231DataSender instance;

    /** 初始化 USB 连接 */
    public synchronized void initConnection(UsbDeviceConnection conn,
                                            UsbEndpoint out,
                                            UsbEndpoint in) {
        // Rejecting partial input lets tasks check only connection in ensureConnected and then use
        // both endpoints.
        if (conn == null || out == null || in == null) {
            throw new IllegalArgumentException("Invalid connection or endpoints");
        }
        // Tasks already queued pick up these values when they run, because they read the fields at
        // run time.
        this.connection = conn;
        this.outEndpoint = out;
        this.inEndpoint = in;
    }

    /** 断开 USB 时清理 */
    public synchronized void clearConnection() {
        // A second call finds connection null and leaves the queue as it is.
        if (connection != null) {
            this.connection = null;
            this.outEndpoint = null;
            this.inEndpoint = null;
            // The queue is static, so this drops pending tasks from every instance, and their
            // listeners are never called; a task already running is not stopped.
            commandQueue.clear();              // 清空未执行的命令
        }
    }

    // ================== 3. 对外 API（入队后在发送线程执行） ==================
    /** 发送 IIR 参数（入队执行） */
    public void sendEqBands(List<Map<String, Object>> bands, int index,boolean isAdcMode) {
        // applyEqBands takes its arguments in a different order; there is no connection check
        // here, so a missing connection surfaces only when the task runs, as an exception logged
        // by enqueue.
        enqueue(() -> applyEqBands(bands, isAdcMode ,index));
    }

    /** Same as sendEqBands, with isAdcMode always false */
    public void sendAdcEqBands(List<Map<String, Object>> bands, int index,boolean isAdcMode) {
        sendEqBands(bands, index,false);
    }
    
    /** Callback for the asynchronous index register read, invoked on the sender thread */
    public interface OnIndexReadListener {
        void onIndexRead(int index);
        void onError(String error);
    }
    
    /**
     * The connection is checked here on the caller's thread for an immediate error, and again
     * inside the task, since clearConnection can run in between.
     */
    public void readEqIndexAsync(OnIndexReadListener listener) {
        if (connection == null) {
            if (listener != null) listener.onError("USB设备未连接");
            return;
        }
        Runnable task = () -> {
            // ensureConnected sits inside the try, so a disconnect here is reported through
            // onError.
            try {
                ensureConnected();
                // 读取滤波器索引（0x52 读命令）
                byte[] cmd = {
                        0x4B, 0x16, 0x00, 0x00, 0x00, 0x52, 0x00,
                        0x00, 0x00, 0x00, 0x00
                };
                // Address byte 0x16 is the register that applyEqBands writes the index into.
                int sent = connection.bulkTransfer(outEndpoint, cmd, cmd.length, 1000);

                byte[] in = new byte[20];
                int read = connection.bulkTransfer(inEndpoint, in, in.length, 1000);
                // The send must be complete and the reply at least 8 bytes long, because the index
                // is taken from byte 7.
                if (sent != cmd.length || read < 8) {
                    if (listener != null) listener.onError("Read EQ index failed");
                    return;
                }
                // The mask gives 0-255 rather than a negative value, e.g. byte 0xC8 becomes 200,
                // not -56.
                int index = in[7] & 0xFF;
                
                if (listener != null) {
                    listener.onIndexRead(index);
                }
            } catch (Exception e) {
                if (listener != null) {
                    // getMessage can be null for exceptions built without a message.
                    listener.onError(e.getMessage());
                }
            }
        };
        
        enqueue(task);
    }
    
    /** 立即保存到 Flash（在发送线程中调用） */
    private void saveToFlashNow() {
        // Called only from queued tasks, by saveToFlash and writeMonitorStatus, so the save keeps
        // its place in queue order.
        ensureConnected();
        
        // 发送保存指令
        byte[] cmd = {
                0x4B, 0x00, 0x00, 0x00, 0x00, 0x53, 0x00,
                0x00, 0x00, 0x00, 0x00
        };
        connection.bulkTransfer(outEndpoint, cmd, cmd.length, 1000);
        
        // 等待完成
        byte[] in = new byte[20];
        // The reply is discarded; the read makes the task wait up to 1000 ms, so the next task
        // starts after the device answers or the timeout passes.
        connection.bulkTransfer(inEndpoint, in, in.length, 1000);
    }

    /** Write DAC analog output gain (dB -> raw) */
    public void writeDacGain(float dB) {
        enqueue(() -> {
            ensureConnected();
            // Gain is negated and scaled by 10 before writing to register 0x57
            int val = (int) (-dB * 10f);
            byte[] pkt = buildWriteRegPacket(0x57L, val, (byte) 0x57);
            sendPacket(pkt);
            // Holds the sender thread 10 ms after the exchange, so the next queued packet goes out
            // no sooner.
            SystemClock.sleep(10);
        });
    }

    /** ADC gain table: index corresponds to register value, value corresponds to dB */
    private static final int[] adcGainTable = {0, 6, 12, 18, 24, 30};

    /** Write ADC gain to KT chip */
    public void writeAdcGainDb(int dB) {
        enqueue(() -> {
            ensureConnected();
            // A dB value not in the table, e.g. 10, falls through to index 0 (0 dB) and is not
            // rejected; 18 dB finds index 3.
            int index = 0;
            // Find index by dB value
            for (int i = 0; i < adcGainTable.length; i++) {
                if (adcGainTable[i] == dB) {
                    index = i;
                    break;
                }
            }
            // ADC 增益索引寄存器地址固定为 0x56
            int indexAddress = 0x56;
            WpLog.wpD("WPKT", "写ADC增益：计算出的地址=0x" + String.format("%02X", indexAddress));
            // The register receives the table index, not the dB value.
            byte[] pkt = buildWriteRegPacket(indexAddress, index, (byte) 0x57);
            StringBuilder sb = new StringBuilder();
            // buildWriteRegPacket always returns 11 bytes, so the fixed bound covers the whole
            // packet.
            for(int i=0; i<11; i++) sb.append(String.format("%02X ", pkt[i]));
            WpLog.wpD("WPKT", "写ADC增益：寄存器=0x" + String.format("%02X", indexAddress) + "，索引=" + index + "，dB=" + dB + "，写入包=[" + sb + "]");
            sendPacket(pkt);
            SystemClock.sleep(10);
        });
    }

    /** Callback returning the ADC gain in dB */
    public interface OnAdcGainDbReadListener {
        void onAdcGainDbRead(int dB);
    }

    /** Read ADC gain in background (callback returns dB) */
    public void readAdcGainDb(OnAdcGainDbReadListener listener) {
        // Without a connection the listener gets 0 dB at once on the caller's thread, the same
        // value a real 0 dB reading gives.
        if (connection == null) {
            if (listener != null) listener.onAdcGainDbRead(0);
            return;
        }
        enqueue(() -> {
            // Outside any try, so a disconnect before the task runs is only logged by enqueue and
            // the listener is not called.
            ensureConnected();
            // ADC 增益索引寄存器地址固定为 0x56
            int indexAddress = 0x56;
            // A failed read returns Integer.MIN_VALUE, which lies outside 0-5 and so maps to 0 dB;
            // raw 3 gives 18 dB, and raw 9 also gives 0 dB.
            int index = readRegister(indexAddress);
            int dB;
            if (index >= 0 && index < adcGainTable.length) {
                dB = adcGainTable[index];
            } else {
                dB = adcGainTable[0];
            }
            if (listener != null) listener.onAdcGainDbRead(dB);
        });
    }

    /**
     * Results always carry 209, with 0 for success and -1 for failure.
     */
    public void writeMonitorStatus(boolean open, WpKTMonitorCallback callback) {
        if (connection == null) {
            if (callback != null) callback.onMBDataWriteResult(209, -1);
            return;
        }
        enqueue(() -> {
            // Outside the try, so a disconnect here skips the callback and is only logged by
            // enqueue.
            ensureConnected();
            // Writes 1 or 0 into register 0x60 with command code 0x57.
            byte[] pkt = buildWriteRegPacket(0x60L, open ? 1L : 0L, (byte) 0x57);
            WpLog.wpD("WPKT", "写耳返状态: " + (open ? "开启" : "关闭") + ", 地址=0x60, 数据=" + (open ? 1 : 0));
            try {
                sendPacket(pkt);
                SystemClock.sleep(10);
                // The save runs in the same task as the write, so no other queued task can slip
                // between them, unlike writeMonitorStatusWithCmd59, which does not save.
                saveToFlashNow();
                // A failed write in sendPacket lands in the catch below; 0 here means the write
                // went out, not that the device acknowledged it.
                if (callback != null) callback.onMBDataWriteResult(209, 0);
            } catch (Exception e) {
                WpLog.wpE("WPKT", "写耳返状态失败: " + e.getMessage());
                if (callback != null) callback.onMBDataWriteResult(209, -1);
            }
        });
    }

    /**
     * 读取寄存器（阻塞式，返回原始值，失败返回 Integer.MIN_VALUE）
     */
    private int readRegister(int regAddr) {
        ensureConnected();
        // 构造读命令：0x52 (读) + 地址
        byte[] cmd = buildWriteRegPacket(regAddr, 0, (byte) 0x52);
        int sent = connection.bulkTransfer(outEndpoint, cmd, cmd.length, 1000);
        
        if (sent != cmd.length) {
            return Integer.MIN_VALUE;
        }
        
        byte[] buf = new byte[20];
        int transferred = connection.bulkTransfer(inEndpoint, buf, buf.length, 1000);
        
        if (transferred > 9) {
            // Bytes 7-10 form a little-endian value, e.g. 01 00 00 00 gives 1.
            return (buf[7] & 0xFF) | ((buf[8] & 0xFF) << 8) | ((buf[9] & 0xFF) << 16) | ((buf[10] & 0xFF) << 24);
        }
        // Callers compare against Integer.MIN_VALUE to tell a failed send or short reply from a
        // real value.
        return Integer.MIN_VALUE;
    }

    /**
     * 读取耳返状态（0x60 地址）
     * 返回数据：byte0=0x4B, byte1=0x80, byte2=0x60, byte3=0x01, byte4=读取的值
     */
    public void readMonitorStatus(WpKTMonitorCallback callback) {
        if (connection == null) {
            if (callback != null) callback.onMBDataReadResult(209, -1, new byte[0]);
            return;
        }
        enqueue(() -> {
            ensureConnected();
            try {
                // 读取0x60地址的值
                int raw = readRegister(0x60);
                if (raw == Integer.MIN_VALUE) {
                    if (callback != null) callback.onMBDataReadResult(209, -1, new byte[0]);
                    return;
                }
                // Only a value of exactly 1 is logged as open; other values still pass through
                // unchanged in byte 4.
                boolean open = (raw == 1);
                WpLog.wpD("WPKT", "读取耳返状态: " + (open ? "开启" : "关闭") + " (原始值: " + raw + ")");
                // Bytes 5-63 stay zero; the callback always receives a 64-byte buffer on success.
                byte[] returnData = new byte[64];
                returnData[0] = 0x4B;  // byte0
                returnData[1] = (byte)0x80;  // byte1
                returnData[2] = 0x60;  // byte2
                returnData[3] = 0x01;  // byte3
                // The cast keeps only the low 8 bits, e.g. 0x101 becomes 1.
                returnData[4] = (byte)raw;  // byte4
                if (callback != null) callback.onMBDataReadResult(209, 0, returnData);
            } catch (Exception e) {
                WpLog.wpE("WPKT", "读取耳返状态失败: " + e.getMessage());
                if (callback != null) callback.onMBDataReadResult(209, -1, new byte[0]);
            }
        });
    }

    public void saveToFlash() {
        // Queued like the other tasks, so the save runs after every task queued before it.
        enqueue(this::saveToFlashNow);
    }

    /**
     * 写耳返状态（0x59 指令码，地址 0x00）
     * 只发送一次 0x59 写命令，不保存到 Flash
     */
    public void writeMonitorStatusWithCmd59(boolean open, WpKTMonitorCallback callback) {
        if (connection == null) {
            if (callback != null) callback.onMBDataWriteResult(209, -1);
            
            return;
        }
        enqueue(() -> {
            long value = open ? 1L : 0L;            
            try {
                // 发送写入命令
                byte[] writeCmd = buildWriteRegPacket(0x00L, value, (byte) 0x59);
                StringBuilder sb = new StringBuilder();
                for(int i=0; i<11; i++) sb.append(String.format("%02X ", writeCmd[i]));
                WpLog.wpD("WPKT", "写耳返状态(方案23-0x59): " + (open ? "开启" : "关闭") + ", 地址=0x00, 指令码=0x59, 数据=" + (open ? 1 : 0) + "，写入包=[" + sb.toString().trim() + "]");
                // Inside the try here, so a disconnect is reported through the callback as -1
                // rather than only logged.
                ensureConnected();
                // A short send throws IllegalStateException, which the catch turns into result -1.
                sendPacket(writeCmd);
                SystemClock.sleep(10);
                // 不执行保存和读取，只执行写入
                if (callback != null) callback.onMBDataWriteResult(209, 0);
            } catch (Exception e) {
                WpLog.wpE("WPKT", "写耳返状态失败(方案23-0x59): " + e.getMessage(),e);
                if (callback != null) callback.onMBDataWriteResult(209, -1);
            }
        });
    }

    /**
     * 读取耳返状态（0x59 指令码）
     * 读取0x00地址的值
     */
    public void readMonitorStatusWithCmd59(WpKTMonitorCallback callback) {
        if (connection == null) {
            if (callback != null) callback.onMBDataReadResult(209, -1, new byte[0]);
            return;
        }
        enqueue(() -> {
            // 使用0x59指令码读取0x00地址
            byte[] readCmd = {
                (byte)0x4B,
                0x00, 0x00,
                0x00, 0x00,
                (byte)0x59,
                0x00,
                0x00,
                0x00, 0x00, 0x00
            };
            StringBuilder sb = new StringBuilder();
            for(int i=0; i<11; i++) sb.append(String.format("%02X ", readCmd[i]));
            WpLog.wpD("WPKT", "读耳返状态(方案23-0x59): 地址=0x00, 指令码=0x59，发送包=[" + sb.toString().trim() + "]");
            
            try {
                ensureConnected();
                
                // 发送读取命令
                int sent = connection.bulkTransfer(outEndpoint, readCmd, readCmd.length, 1000);
                // A short send is turned into an exception so the single catch reports -1.
                if (sent != readCmd.length) {
                    throw new Exception("发送读取命令失败: sent=" + sent + ", expected=" + readCmd.length);
                }
                
                // 等待并读取响应
                byte[] in = new byte[20];
                int received = connection.bulkTransfer(inEndpoint, in, in.length, 1000);
                
                // 打印接收的数据
                if (received > 0) {
                    sb = new StringBuilder();
                    // The i<20 bound keeps the loop within the buffer whatever received says.
                    for(int i=0; i<received && i<20; i++) sb.append(String.format("%02X ", in[i] & 0xFF));
                    WpLog.wpD("WPKT", "读耳返状态(方案23-0x59): 接收包=[" + sb.toString().trim() + "], 长度=" + received);
                } else {
                    WpLog.wpW("KT0231","读耳返状态(方案23-0x59): 未接收到数据, received=" + received);
                }
                
                // The value is in byte 7, so at least 8 bytes are needed; a shorter reply throws
                // and reports -1.
                if (received > 7) {
                    int raw = in[7] & 0xFF;
                    // Any non-zero value counts as open here, while readMonitorStatus logs only 1
                    // as open.
                    boolean open = (raw != 0);
                    WpLog.wpD("WPKT", "读取耳返状态(方案23-0x59): " + (open ? "开启" : "关闭") + " (原始值: " + raw + ")");
                    
                    // 构造返回数据
                    byte[] returnData = new byte[64];
                    returnData[0] = 0x4B;
                    returnData[1] = (byte)0x80;
                    // Byte 2 carries 0x00, the address read, where readMonitorStatus puts 0x60.
                    returnData[2] = 0x00;
                    returnData[3] = 0x01;
                    returnData[4] = (byte)raw;
                    
                    if (callback != null) callback.onMBDataReadResult(209, 0, returnData);
                } else {
                    throw new Exception("读取数据长度不足: received=" + received);
                }
            } catch (Exception e) {
                WpLog.wpE("WPKT", "读取耳返状态失败(方案23-0x59): " + e.getMessage(), e);
                if (callback != null) callback.onMBDataReadResult(209, -1, new byte[0]);
            }
        });
    }

    public void saveAdcToFlash() {
        saveToFlash();
    }

    /** Write ADC gain and save to Flash */
    public void saveAdcGainToFlash(int dB) {
        // First write ADC gain value
        writeAdcGainDb(dB);
        // Then save to Flash
        saveToFlash();
    }

    /**
     * Sends command code 0x43 and reads one reply; neither transfer result is checked.
     */
    public void eraseFlash() {
        enqueue(() -> {
            ensureConnected();
            byte[] cmd = {
                    0x4B, 0x00, 0x00, 0x00, 0x00, 0x43, 0x00,
                    0x00, 0x00, 0x00, 0x00
            };
            connection.bulkTransfer(outEndpoint, cmd, cmd.length, 1000);
            byte[] in = new byte[20];
            connection.bulkTransfer(inEndpoint, in, in.length, 1000);
        });
    }

    // ================== 4. 内部实现（纯字节协议） ==================
    /** IIR 滤波参数设置（6 段） */
    private void applyEqBands(List<Map<String, Object>> bands, boolean isAdcMode ,int index) {
        ensureConnected();
        // ensureConnected runs first, so with no connection even a wrong-size list throws; with a
        // connection, any size other than 6 returns silently without sending.
        if (bands == null || bands.size() != 6) return;

        int startAddr;
        byte cmd;
        // ADC mode writes bands to 0x35-0x40 and commits at 0x34 with command 0x57; otherwise
        // bands go to 0x53-0x5E and the commit to 0x52 with command 0x58.
        if (isAdcMode) {
            startAddr = 0x35;
            cmd       = 0x57;
        } else {
            startAddr = 0x53;
            cmd       = 0x58;
        }

        // 每段写 2 包：增益+频率、Q+滤波类型
        for (int i = 0; i < 6; i++) {
            Map<String, Object> b = bands.get(i);
            // freq, gain and q must be present Numbers; a missing key throws mid-loop, leaving
            // earlier bands already written, and the exception is logged by enqueue.
            int freqHz = ((Number) b.get("freq")).intValue();
            // Truncates toward zero; e.g. gain -3.5 gives -35, sent as DD FF, and freq 1000 Hz as
            // E8 03; only the low 16 bits of each are sent.
            int gain10 = (int) (((Number) b.get("gain")).floatValue() * 10); // ×10
            // E.g. Q 0.707 gives 707, sent as C3 02.
            int q1000 = (int) (((Number) b.get("q")).floatValue() * 1000);      // ×1000
            // filterTypes is optional and defaults to 0.
            int filterTypes = (b.get("filterTypes") != null) ? ((Number) b.get("filterTypes")).intValue() : 0;

            // 1) 基本参数包 4B [addr] 00 00 00 [cmd] 00 [增益×10 低/高] [频率 低/高]
            byte[] pkt = new byte[11];
            pkt[0] = 0x4B;
            pkt[2] = 0x00;
            pkt[3] = 0x00;
            pkt[4] = 0x00;
            pkt[5] = cmd;
            pkt[6] = 0x00;
            // Each band takes two consecutive addresses; e.g. non-ADC band 2 uses 0x57 for gain
            // and frequency and 0x58 for Q and type.
            int baseAddr = startAddr + i * 2;
            pkt[1] = (byte) baseAddr;
            pkt[7] = (byte) (gain10 & 0xFF);
            pkt[8] = (byte) ((gain10 >> 8) & 0xFF);
            pkt[9] = (byte) (freqHz & 0xFF);
            pkt[10] = (byte) ((freqHz >> 8) & 0xFF);
            // A timeout of 1000 ms keeps a stalled OUT endpoint from holding the sender
            // thread and every queued task behind it.
            connection.bulkTransfer(this.outEndpoint, pkt, pkt.length, 1000);
            // The reply is discarded; the read only makes the next packet wait for it or the
            // timeout.
            byte[] ack1 = new byte[20];
            connection.bulkTransfer(inEndpoint, ack1, ack1.length, 1000);

            // 2) Q参数包
            pkt[1] = (byte) (baseAddr + 1);
            pkt[7] = (byte) (q1000 & 0xFF);
            pkt[8] = (byte) ((q1000 >> 8) & 0xFF);
            // Only the low 3 bits are kept, then 8 is added: type 2 gives 0x0A, and type 9 gives
            // 9.
            pkt[9] = (byte) ((filterTypes & 0x07) + 8);
            pkt[10] = 0x00;
            connection.bulkTransfer(this.outEndpoint, pkt, pkt.length, 1000);
            byte[] ack2 = new byte[20];
            connection.bulkTransfer(inEndpoint, ack2, ack2.length, 1000);

        }

        // 3) 提交包：4B [0x34/0x52] 00 00 00 [cmd] 00 01 00 00 00
        byte[] save = new byte[11];
        save[0] = 0x4B;
        save[2] = 0x00;
        save[3] = 0x00;
        save[4] = 0x00;
        save[5] = cmd;
        save[6] = 0x00;
        save[7] = 0x01;
        save[8] = 0x00;
        save[9] = 0x00;
        save[10] = 0x00;
        // The commit goes out after all 12 band packets, with 1 in byte 7.
        save[1] = (byte) (isAdcMode ? 0x34 : 0x52);
        connection.bulkTransfer(outEndpoint, save, save.length, 1000);
        byte[] ackSave = new byte[20];
        connection.bulkTransfer(inEndpoint, ackSave, ackSave.length, 1000);

        // 4) 写入索引（地址 0x16）
        ensureConnected();
        // The index byte keeps only the low 8 bits, e.g. 260 becomes 4.
        byte valueByte = (byte) (isAdcMode ? 0x57 : 0x58);
        byte indexByte = (byte) index;
        byte[] indexPkt = {
                0x4B,
                0x16,
                0x00, 0x00,
                0x00,
                valueByte,
                0x00,                           // byte6
                indexByte, 0x00, 0x00, 0x00    // byte7-10
        };
        connection.bulkTransfer(outEndpoint, indexPkt, indexPkt.length, 1000);
        byte[] in = new byte[20];
        connection.bulkTransfer(inEndpoint, in, in.length, 1000);
    }
    
    /**
     * 发送包并等待响应
     */
    private void sendPacket(byte[] pkt) {
        // Starting at -1 makes an exception thrown by the send itself, caught below, still end in
        // the throw.
        int sentBytes = -1;
        try {
            sentBytes = connection.bulkTransfer(outEndpoint, pkt, pkt.length, 1000);
            // The acknowledgement is read only after a complete send; its contents are ignored.
            // A failed or short send throws IllegalStateException.
            if (sentBytes == pkt.length) {
                byte[] ackBuf = new byte[20];
                connection.bulkTransfer(inEndpoint, ackBuf, ackBuf.length, 1000);
            }
        } catch (Exception e) {
            // 忽略应答错误
        }
        // Ack errors are swallowed above, but a short or failed write still reaches the caller
        // through this throw.
        if (sentBytes != pkt.length) {
            throw new IllegalStateException("USB write failed: sent=" + sentBytes + ", expected=" + pkt.length);
        }
    }

    // 构造寄存器命令包：byte1 为地址，byte5 为命令码，byte7-10 为数据（小端）
    private static byte[] buildWriteRegPacket(long addr, long val, byte cmd) {
        // Only the low 8 bits of addr and the low 32 bits of val are kept; e.g. val 0x1234 gives
        // bytes 34 12 00 00.
        byte[] pkt = new byte[11];
        pkt[0] = 0x4B;
        pkt[1] = (byte) (addr & 0xFF);      // 寄存器地址
        pkt[2] = 0x00;
        pkt[3] = 0x00;
        pkt[4] = 0x00;       // 固定 0
        pkt[5] = cmd;                  // 命令码
        pkt[6] = 0x00;                          // 固定 0
        pkt[7] = (byte) (val & 0xFF);        // 值 LSB
        pkt[8] = (byte) ((val >> 8) & 0xFF);   // 值
        pkt[9] = (byte) ((val >> 16) & 0xFF); // 值
        pkt[10] = (byte) ((val >> 24) & 0xFF);  // 值 MSB
        WpLog.wpD("WPKT", "buildWriteRegPacket: 传入addr=0x" + String.format("%02X", addr) + "，pkt[1]=0x" + String.format("%02X", pkt[1]));
        return pkt;
    }

    /** 检查设备是否已连接 */
    private void ensureConnected() {
        if (connection == null) {
            throw new IllegalStateException("USB device not connected");
        }
    }

    /** 读取KT设备版本号（带重试） */
    public void readKTDeviceVersion(OnDeviceVersionReadListener listener) {
        // There are up to three attempts; any exception only ends the current attempt.
        Runnable task = () -> {
            // There is no connection check before queuing; a disconnect fails each attempt
            // and is reported through onError.
            Exception lastError = null;
            for (int i = 0; i < 3; i++) {
                try {
                    ensureConnected();
                    byte[] version = new byte[16];
                    boolean success = true;

                    // The 16-byte version comes from four reads at 0x06-0x09, each contributing
                    // bytes 7-10 of its reply.
                    for (int j = 0; j < 4; j++) {
                        byte[] cmd = {
                                0x4B,
                                (byte) (0x06 + j),
                                (byte) 0x00,
                                (byte) 0x00, (byte) 0x00,
                                (byte) 0x52,                // Read command
                                (byte) 0x00, (byte) 0x00,
                                (byte) 0x00, (byte) 0x00, (byte) 0x00
                        };

                        // The send result is not checked; only the reply length decides whether
                        // the attempt continues.
                        connection.bulkTransfer(outEndpoint, cmd, cmd.length, 1000);
                        byte[] ack = new byte[11];
                        int len = connection.bulkTransfer(inEndpoint, ack, ack.length, 1000);

                        // A short reply ends this attempt, and the outer loop tries again.
                        if (len < ack.length) {
                            success = false;
                            break;
                        }

                        System.arraycopy(ack, 7, version, j * 4, 4);
                    }

                    if (success) {
                        // Decodes with the platform default charset and strips everything outside
                        // printable ASCII 0x20-0x7E; a result with nothing left leads to another
                        // attempt.
                        String ver = new String(version, 0, 16).replaceAll("[^\\x20-\\x7E]", "");
                        if (!ver.isEmpty()) {
                            if (listener != null) listener.onVersionRead(ver);
                            return;
                        }
                    }
                } catch (Exception e) {
                    lastError = e;
                }
            }
            // lastError holds the most recent exception from any attempt; if none threw, the fixed
            // message is sent.
            if (listener != null) listener.onError(lastError != null ? lastError.getMessage() : "Read version failed after 3 tries");
        };

        // 用队列执行，不占主线程
        enqueue(task);
    }

    /** 把任务丢进队列 */
    private static void enqueue(Runnable task) {
        // The queue is unbounded, so offer never drops a task.
        commandQueue.offer(() -> {
            // Exceptions are caught per task so one failure cannot end the sender loop; Errors are
            // not caught.
            try {
                task.run();
            } catch (Exception e) {
                WpLog.wpE("WPKT", "队列任务异常: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one instance.
     */
    public static synchronized WpKT0231DataSender getInstance() {
        if (instance == null) {
            instance = new WpKT0231DataSender();
        }
        return instance;
    }

    public interface OnDeviceVersionReadListener {
        void onVersionRead(String version);

        void onError(String error);
    }

}
