/*
 * Holds one device connection's state and turns high-level reads and writes into encoded frames
 * sent through the transport. A read enqueues a PendingRequest before sending, then blocks on its
 * latch until one of three things happens: PacketDispatcher completes it with a reply, the timeout
 * passes, or reset clears the queue. Writes only report whether the bytes were handed to the
 * transport; they do not wait for a reply. A successful device info read that reports a maximum
 * packet length changes maxChunkSize, which then splits every later send.
 */
package com.melnemex.sdk.dah8972.transport;

import com.melnemex.sdk.dah8972.WpDah8972DeviceApi;
import com.melnemex.sdk.dah8972.WpDah8972DeviceCallback;
import com.melnemex.sdk.dah8972.WpDah8972Transport;
import com.melnemex.sdk.dah8972.model.WpDah8972DeviceInfo;
import com.melnemex.sdk.dah8972.model.WpDah8972EqBand;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 设备会话。
 * <p>串口 I/O、组帧解析、请求-回调匹配全部由本类管理，业务层只关注"发什么命令、收什么结果"。
 */
public final class DeviceSession {

    /** 串口传输对象，重置时置 null */
    public volatile WpDah8972Transport transport;
    /** 最大 chunk size，0 表示不分包 */
    public volatile int maxChunkSize = 0;
    /** 请求超时（毫秒） */
    public volatile int timeoutMillis = WpDah8972DeviceApi.DEFAULT_TIMEOUT_MS;
    /** 请求队列（含 seq 生成器） */
    public final RequestQueue requests = new RequestQueue();
    /** 串口帧解析器 */
    public final FrameParser frameParser = new FrameParser();

    /**
     * Monitor guarding lastAckValue and ackCount; the dispatcher updates both inside it and calls
     * notifyAll.
     */
    public final Object lock = new Object();

    /** 最近一次上报的 ACK 值，-1 表示尚未收到 */
    public int lastAckValue = -1;
    /** 收到的 ACK 总数 */
    public long ackCount = 0;

    /** 同步读取设备信息，阻塞直到收到响应或超时。 */
    public synchronized void readDeviceInfo(int[] types, WpDah8972DeviceCallback cb) {
        // Status -4 marks invalid input here, as in the write methods; the callback runs on the
        // caller's thread in every path.
        if (types == null || types.length == 0) {
            cb.onDeviceInfoRead(-4, null);
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Each requested tag becomes a two-byte pair [tag, 0x00]; for example, types {0x25, 0xFF}
        // give payload 25 00 FF 00.
        for (int t : types) {
            baos.write(t & 0xFF);
            baos.write(0x00);
        }
        byte[] payload = baos.toByteArray();
        ReadResult result = readDeviceInfoNow(payload);
        if (result.reply == null) {
            cb.onDeviceInfoRead(result.status, null);
            return;
        }
        WpDah8972DeviceInfo info = WpDah8972DeviceInfo.fromTlvs(Tlv.parseAll(result.reply.payload));
        // Once set, maxChunkSize applies to every later send; a reported length of 20 splits a
        // 45-byte frame into 20, 20 and 5 bytes.
        if (info.maxPacketLength != null) {
            maxChunkSize = Math.max(info.maxPacketLength, 0);
            DeviceLog.logDebug("最大包长已更新: " + info.maxPacketLength);
        }
        cb.onDeviceInfoRead(0, info);
    }

    private ReadResult readDeviceInfoNow(byte[] payload) {
        long timeout = timeoutMillis;
        if (transport == null) {
            DeviceLog.logError();
            return new ReadResult(-2, null);
        }
        // Enqueuing before sending means a reply that arrives before await starts still finds the
        // request; the latch then returns at once.
        PendingRequest pr = requests.enqueue(timeout);
        boolean sent = send(PacketCodec.encode(requests.nextSeq(), 39, payload));
        if (!sent) {
            requests.cancel(pr);
            return new ReadResult(-2, null);
        }
        boolean arrived;
        try {
            arrived = pr.latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            requests.cancel(pr);
            return new ReadResult(-2, null);
        }
        // On timeout the request is cancelled, so a late reply can no longer complete it.
        if (!arrived) {
            requests.cancel(pr);
            return new ReadResult(-1, null);
        }
        // A counted-down latch with no response means reset cleared the queue, so this returns -2,
        // the same as a send failure.
        if (pr.response == null) {
            return new ReadResult(-2, null);
        }
        return new ReadResult(0, pr.response);
    }

    /** 发送数据，maxChunkSize>0 时分包发送。 */
    public boolean send(byte[] data) {
        WpDah8972Transport t = transport;
        if (t == null) {
            DeviceLog.logError();
            return false;
        }
        // Reads maxChunkSize once, so a concurrent update cannot change the chunk size in the
        // middle of a frame.
        int chunk = maxChunkSize;
        if (chunk <= 0 || data.length <= chunk) {
            DeviceLog.logDebug("TX: " + hexDump(data));
            return t.wpSend(data);
        }
        int off = 0;
        while (off < data.length) {
            int len = Math.min(chunk, data.length - off);
            byte[] part = Arrays.copyOfRange(data, off, off + len);
            DeviceLog.logDebug("TX(chunk): " + hexDump(part));
            // Stops at the first failed chunk and returns false; chunks already handed to the
            // transport stay sent.
            if (!t.wpSend(part)) return false;
            off += len;
        }
        return true;
    }

    /** 以空格分隔的十六进制字符串表示字节数组。 */
    private static String hexDump(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /** 重置会话状态：清空 transport、分包大小、解析缓冲区、请求队列。 */
    public void reset() {
        // Clearing the queue counts down every pending latch, so threads blocked in
        // readDeviceInfoNow return -2 at once.
        this.transport = null;
        this.maxChunkSize = 0;
        this.frameParser.reset();
        this.requests.clear();
    }

    // ===== 数据写入 =====

    /**
     * 写入单字节值（命令 0x20），payload 为 [0x00, value]。
     */
    public synchronized void writeByteValue(int value, WpDah8972DeviceCallback callback) {
        // Values outside 0..255 are rejected before encoding, since the cast to byte would wrap
        // them.
        if (value < 0x00 || value > 0xFF) {
            if (callback != null) callback.onWriteResult(32, -4);
            return;
        }
        writeBytes(32, new byte[]{0x00, (byte) value}, callback);
    }

    /**
     * 写入字符串。字符串仅支持 ASCII 且长度 ≤ 255，否则回调 -4。
     */
    public void writeString(int cmd, String value, WpDah8972DeviceCallback callback) {
        byte[] raw = null;
        // Accepts 1 to 255 chars, each at most 0x7F, copied one byte per char, so "AB" becomes 41
        // 42. Null, empty, longer or non-ASCII input leaves raw null and yields -4.
        if (value != null && !value.isEmpty() && value.length() <= 255) {
            byte[] tmp = new byte[value.length()];
            boolean ok = true;
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c > 0x7F) { ok = false; break; }
                tmp[i] = (byte) c;
            }
            if (ok) raw = tmp;
        }
        if (raw == null) {
            if (callback != null) callback.onWriteResult(cmd, -4);
            return;
        }
        writeBytes(cmd, raw, callback);
    }

    /** 写入单字节枚举值，超出 [0, maxValue] 范围回调 -4。 */
    public void writeBoundedByte(int cmd, int value, int maxValue, WpDah8972DeviceCallback callback) {
        // maxValue is inclusive, so maxValue 3 accepts 0..3 and sends a single-byte payload.
        if (value < 0x00 || value > maxValue) {
            if (callback != null) callback.onWriteResult(cmd, -4);
            return;
        }
        writeBytes(cmd, new byte[]{(byte) value}, callback);
    }

    /**
     * 写入 EQ 频段列表。
     * <p>Payload 格式：[num_bands(1B)] [margin_db(4B float32 LE)] [band_data(每段 13B)]
     *
     * @param cmd       命令
     * @param maxBands  允许的最大频段数
     * @param marginDb  margin 值（dB）
     * @param bands     频段列表，不可为 null 或空
     * @param callback  回调
     */
    public void writeEqBands(int cmd, int maxBands, float marginDb,
                              List<WpDah8972EqBand> bands, WpDah8972DeviceCallback callback) {
        if (bands == null || bands.isEmpty() || bands.size() > maxBands) {
            if (callback != null) {
                callback.onWriteResult(cmd, -4);
            }
            return;
        }
        // The payload is 5 bytes plus 13 per band; for example, 3 bands give 44 bytes. Above 19
        // bands the payload exceeds 255 bytes and encode throws IllegalArgumentException.
        int payloadLen = 1 + 4 + bands.size() * 13;
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(payloadLen)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) bands.size());
        bb.putFloat(marginDb);
        for (WpDah8972EqBand band : bands) {
            // A null band aborts with -4 after part of the buffer is filled, and nothing is sent.
            if (band == null) {
                if (callback != null) {
                    callback.onWriteResult(cmd, -4);
                }
                return;
            }
            bb.put(band.toDeviceBytes());
        }
        writeBytes(cmd, bb.array(), callback);
    }

    /** 所有写命令的统一发送入口。 */
    public void writeBytes(int cmd, byte[] payload, WpDah8972DeviceCallback callback) {
        // Code 0 means only that the transport accepted the bytes; no reply is awaited, though the
        // seq still advances.
        int code;
        if (transport == null) {
            DeviceLog.logError();
            code = -2;
        } else {
            boolean sent = send(PacketCodec.encode(requests.nextSeq(), cmd, payload));
            code = sent ? 0 : -2;
        }
        if (callback != null) callback.onWriteResult(cmd, code);
    }
}
