/*
 * Sits between the SDK and a WpBP1532Transport. Outgoing commands are framed with FrameCodec and
 * sent on the red channel for command 4, otherwise on the blue channel. Incoming bytes are decoded
 * and then handled in one of three ways: keepalives are echoed, command 0x03 reports go to the
 * callback, and everything else is matched to a waiting request. request registers a
 * PendingRequest before sending, then blocks on its latch until onBytesReceived fills it in or the
 * timeout passes. Sequence allocation and reply matching both lock pendingRequests, which the
 * sending and receiving threads share.
 */
package com.melnemex.sdk.bp1532.transport;

import com.melnemex.sdk.bp1532.WpBP1532DeviceCallback;
import com.melnemex.sdk.bp1532.WpBP1532Transport;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * 帧处理器，负责发送和接收帧，处理回调
 */
public final class FrameProcessor {

    public static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Volatile so that a reset on another thread is seen by senders; sendRaw copies it into a
     * local before checking and using it.
     */
    public volatile WpBP1532Transport transport;
    public volatile WpBP1532DeviceCallback callback;
    // callback 超时时间设置，单位毫秒
    public volatile int timeoutMs = 1500;
    /**
     * Shared with the receive path; its own monitor guards sequence allocation, registration and
     * matching.
     */
    public final PendingRequests pendingRequests = new PendingRequests();

    /**
     * 发送数据到设备
     * @param frameData 要发送的完整帧数据 [totalSize = 7 + PAYLOAD_SIZE]
     * @param isRed true 通过 wpSendRed 发送; false 通过 wpSendBlue 发送
     * @return true 成功；false 失败
     */
    public boolean sendRaw(byte[] frameData, boolean isRed) {
        final WpBP1532Transport t = transport;
        if (t == null) {
            TransportLog.logError();
            return false;
        }
        // 打印TX数据
        String hex;
        if (frameData == null) {
            hex = "null";
        } else {
            StringBuilder sb = new StringBuilder(frameData.length * 3);
            // Each byte becomes two hex digits and a space, so {0x55, 0xAA} is logged as "55 AA".
            for (byte b : frameData) sb.append(String.format("%02X ", b));
            hex = sb.toString().trim();
        }
        TransportLog.logDebug("TX" + (isRed ? "(red)" : "") + ": " + hex);

        if (isRed) {
            return t.wpSendRed(frameData);
        }
        return t.wpSendBlue(frameData);
    }

    /**
     * 发送请求并等待响应
     */
    public WriteResult request(final int command, Integer sequence, final byte[] payload, final long timeoutMs) {
        if (transport == null) {
            TransportLog.logError();
            return new WriteResult(-2, null);
        }
        int seq;
        // Automatic sequences are incremented before use and wrap at 256. Starting from the reset
        // value 0, the first one is 1, and 0 follows 255.
        if (sequence == null) {
            synchronized (pendingRequests) {
                pendingRequests.nextSequence = (pendingRequests.nextSequence + 1) & 0xFF;
                seq = pendingRequests.nextSequence;
            }
        } else {
            // 指定 sequence 时只取低 8 位；enqueue 支持同一 sequence 下多个等待
            seq = sequence & 0xFF;
        }
        
        // The waiter is registered before the frame is sent, because a reply arriving before await
        // would otherwise find no waiter.
        final PendingRequest reqItem = pendingRequests.enqueue(seq, timeoutMs);

        // 命令 4 走红色通道发送，其余命令走蓝色通道
        boolean isRed = command == 4;

        if (!sendRaw(FrameCodec.encode(payload, seq, command), isRed)) {
            pendingRequests.remove(seq, reqItem);
            return new WriteResult(-2, null);
        }

        boolean ok;
        try {
            // The latch is released either by onBytesReceived when a reply matches, or by clearAll
            // during reset, which leaves response null.
            ok = reqItem.latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {
            // Restores the interrupt flag for the caller and unregisters the waiter, so no later
            // reply is delivered to it.
            Thread.currentThread().interrupt();
            pendingRequests.remove(seq, reqItem);
            return new WriteResult(-2, null);
        }
        // On timeout the waiter is removed, so a reply for this sequence that arrives later no
        // longer finds it.
        if (!ok) {
            pendingRequests.remove(seq, reqItem);
            return new WriteResult(-1, null);
        }

        // A released latch with no response means reset cleared the waiters; this is reported as
        // status -2.
        if (reqItem.response == null) {
            return new WriteResult(-2, null);
        }
        return new WriteResult(0, reqItem.response);
    }

    /**
     * 重置设备连接
     */
    public synchronized void reset() {
        // Clearing transport first makes new calls fail with -2 while clearAll wakes every blocked
        // request.
        transport = null;
        callback = null;
        pendingRequests.clearAll();
    }

    /**
     * 发送数据到设备，不等待响应
     * @param command 命令
     * @param seq 指定的 sequence，为 null 时自动分配
     * @param payload 负载数据
     */
    public void sendNoWait(int command, Integer seq, byte[] payload) {
        if (transport == null) {
            TransportLog.logError();
            return;
        }
        int sequence;
        // Draws from the same counter as request; no waiter is registered and the result of the
        // send is ignored.
        if (seq == null) {
            synchronized (pendingRequests) {
                pendingRequests.nextSequence = (pendingRequests.nextSequence + 1) & 0xFF;
                sequence = pendingRequests.nextSequence;
            }
        } else {
            sequence = seq & 0xFF;
        }
        // 命令 4 走红色通道发送，其余命令走蓝色通道
        boolean isRed = command == 4;
        sendRaw(FrameCodec.encode(payload, sequence, command), isRed);
    }

    /**
     * 解析响应数据
     * @param data 需要解析的数据
     * @param isRed 数据是否来自红色通道（仅用于日志）
     */
    public void onBytesReceived(byte[] data, boolean isRed) {
        // Empty input is ignored. Frames of at least eight bytes with the 0x55 0xAA header and
        // command byte 0xFF are echoed unchanged on the blue channel, with no checksum check.
        if (data == null || data.length == 0) return;

        // 检测并处理设备心跳包
        if (data.length >= 8 &&
            ((data[0] & 0xFF) == 0x55 && (data[1] & 0xFF) == 0xAA) &&
            (data[4] & 0xFF) == 0xFF) {
            // 原样透传
            sendRaw(data, false);
            TransportLog.logDebug("[KEEPALIVE] 收到设备心跳包(0xFF)，已原样回显");
            return;
        }

        ParsedFrame parsed = null;
        // Input shorter than seven bytes or without the header is dropped without logging.
        if (data.length >= 7 && ((data[0] & 0xFF) == 0x55 && (data[1] & 0xFF) == 0xAA)) {
            int seq = data[2] & 0xFF;
            int length = data[3] & 0xFF;
            // The length byte may or may not include the extra byte that encode adds for command
            // 4, and the 0xFE trailer may be absent, so up to four layouts are tried. For a 9-byte
            // frame with length 3, the first try succeeds because 3 + 4 + 2 = 9.
            if (length < 1) return;

            // 优先按“实际长度 = length”解析；不行再按“实际长度 = length-1”解析
            parsed = FrameCodec.decode(data, seq, length, length, true);
            if (parsed == null && length > 1) {
                parsed = FrameCodec.decode(data, seq, length, length - 1, true);
            }
            if (parsed == null) {
                parsed = FrameCodec.decode(data, seq, length, length, false);
                if (parsed == null && length > 1) {
                    parsed = FrameCodec.decode(data, seq, length, length - 1, false);
                }
            }
        }

        if (parsed == null) {
            return;
        }

        TransportLog.logDebug("[RX] seq=" + parsed.sequence + " cmd=0x" + String.format("%02X", parsed.command)
                + " payloadLen=" + parsed.payload.length + (isRed ? " (red)" : ""));

        // Command 0x03 reports are never matched to a waiter; the slot value decides which
        // callback runs.
        if (parsed.command == 3) {
            // 命令 0x03 为设备主动上报
            int payloadLen = parsed.payload.length;
            if (payloadLen < 1) {
                return;
            }
            // 负载首字节为 0x00 且长度 >= 2 时 slot 取第二字节，否则取首字节
            int slot;
            // Payload {0x00, 0x05} gives slot 5, a custom EQ report. Payload {0x02} gives slot 2,
            // and {0x00} alone gives slot 0, both sound mode reports.
            if (payloadLen >= 2 && parsed.payload[0] == 0x00) {
                slot = parsed.payload[1] & 0xFF;
            } else {
                slot = parsed.payload[0] & 0xFF;
            }

            WpBP1532DeviceCallback cb = callback;
            if (cb == null) return;

            if (slot <= 0x03) {
                // 音效模式切换上报
                TransportLog.logDebug("[REPORT] 音效模式切换上报: slotId=" + slot);
                cb.onSoundModeReported(slot);
            } else {
                // 其他 slot 为自定义 EQ 选择上报
                TransportLog.logDebug("[REPORT] 自定义EQ选择上报: slotId=0x" + String.format("%02X", slot));
                cb.onCustomEqReported(slot);
            }
            return;
        }

        int errorCode;
        final byte[] payload;
        // 回复负载首字节为错误码
        if (parsed.payload.length < 1) {
            TransportLog.logWarn("[WARN] 回复包无错误码字段: seq=0x" + String.format("%02X", parsed.sequence)
                    + " cmd=0x" + String.format("%02X", parsed.command));
            return;
        }
        // Payload {0x00, 0xAB} gives error code 0 and a response payload of {0xAB}.
        errorCode = parsed.payload[0] & 0xFF;
        payload = Arrays.copyOfRange(parsed.payload, 1, parsed.payload.length);
        final ResponseFrame response = new ResponseFrame(payload, parsed.sequence, errorCode);

        // 同一个 seq 允许同时等待多个回包；优先按 seq 精确匹配，
        // 对不上时再按 FIFO 取“最早请求”。
        synchronized (pendingRequests) {
            // Matching runs entirely under the pendingRequests lock, so request threads cannot add
            // or remove waiters mid-scan.
            long now = System.currentTimeMillis();
            int sequence = response.sequence;

            // When no live waiter holds this sequence, order is walked oldest first and empty or
            // fully expired queues are pruned along the way. The first sequence that still has a
            // live waiter takes the reply. If none is found, sequence keeps the reply's own value.
            if (!pendingRequests.hasUnexpired(sequence, now)) {
                // fallback：按 FIFO 取“最早请求”，跳过空队列与已过期的请求。
                Iterator<Integer> it = pendingRequests.order.iterator();
                while (it.hasNext()) {
                    Integer seq = it.next();
                    ArrayDeque<PendingRequest> q = pendingRequests.queues.get(seq);
                    if (q == null || q.isEmpty()) {
                        pendingRequests.queues.remove(seq);
                        it.remove();
                        continue;
                    }
                    // 清理掉该 seq 内已过期的
                    while (!q.isEmpty() && q.peekFirst().deadlineMs < now) {
                        q.pollFirst();
                    }
                    if (!q.isEmpty()) {
                        sequence = seq;
                        break;
                    }
                    // 该 seq 已无有效等待，移出顺序表
                    pendingRequests.queues.remove(seq);
                    it.remove();
                }

                if (sequence != response.sequence) {
                    TransportLog.logWarn("设备回复 sequence=0x" + String.format("%02X", response.sequence & 0xFF)
                            + " 无直接匹配，按 FIFO 匹配最早请求 sequence=0x" + String.format("%02X", sequence & 0xFF));
                }
            }

            // Expired heads are skipped here too, so the earliest waiter that is still live
            // receives the reply.
            ArrayDeque<PendingRequest> q = pendingRequests.queues.get(sequence);
            if (q != null && !q.isEmpty()) {
                // 清理掉队头已过期的请求
                while (!q.isEmpty() && q.peekFirst().deadlineMs < now) {
                    q.pollFirst();
                }
                if (q.isEmpty()) {
                    pendingRequests.queues.remove(sequence);
                    pendingRequests.order.remove((Integer) sequence);
                    TransportLog.logWarn("seq=0x" + String.format("%02X", sequence & 0xFF) + " 的所有回调均已超时");
                    return;
                }

                // An emptied queue is dropped from both queues and order so the two stay in step.
                PendingRequest p = q.pollFirst();
                if (q.isEmpty()) {
                    pendingRequests.queues.remove(sequence);
                    pendingRequests.order.remove((Integer) sequence);
                }
                // response is set before countDown so the woken request thread reads it.
                p.response = response;
                p.latch.countDown();
                return;
            }
        }

        // Reached only when no waiter took the reply: a command 0 frame counts as a heartbeat and
        // is echoed back on the blue channel.
        if (parsed.command == 0) {
            // 心跳包原样回传，不解析内容
            sendRaw(data, false);
            TransportLog.logDebug("[KEEPALIVE] 收到设备心跳包，已原样回显");
            return;
        }
        TransportLog.logWarn("[WARN] 收到回复但无对应回调: seq=0x" + String.format("%02X", parsed.sequence));
    }

    /**
     * 发送数据到设备并通过回调返回结果
     * @param command 命令
     * @param seq 指定的 sequence，为 null 时自动分配
     * @param payload 负载数据
     * @param callback 接收结果的回调
     */
    public void sendWithCallback(int command, Integer seq, byte[] payload, WpBP1532DeviceCallback callback) {
        // Blocks the calling thread for up to timeoutMs. The callback receives the device error
        // code when a reply arrived, otherwise -1 for a timeout or -2 for a send failure.
        final WriteResult wr = request(command, seq, payload, this.timeoutMs);
        callback.onWriteResult(command, (wr.response != null) ? wr.response.errorCode : wr.status);
    }
}
