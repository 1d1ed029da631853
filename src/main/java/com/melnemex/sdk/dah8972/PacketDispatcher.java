/*
 * Feeds raw bytes from the transport into the session's frame parser and routes each complete
 * frame. Frames with cmd 40 and type 3 are scanned as TLV for an ack value, which is stored on the
 * session under its lock. Type 2 frames become Replies that complete the oldest pending request
 * for the same cmd. Any other frame is only logged. All parsing state lives in the shared
 * DeviceSession, so this class keeps none of its own.
 */
package com.melnemex.sdk.dah8972;

import com.melnemex.sdk.dah8972.transport.DeviceLog;
import com.melnemex.sdk.dah8972.transport.DeviceSession;
import com.melnemex.sdk.dah8972.transport.Frame;
import com.melnemex.sdk.dah8972.transport.Reply;

import java.util.ArrayList;

/**
 * 链路层数据接收分发器
 * 职责：
 * 1. 接收透传过来的原始硬件字节数据
 * 2. 使用 FrameParser 组帧解析，提取 Reply (type==0x02) 并交由 RequestQueue 处理。
 */
public final class PacketDispatcher implements WpDah8972PacketListener {

    public final WpDah8972DeviceApi api;

    public PacketDispatcher(WpDah8972DeviceApi api) {
        this.api = api;
    }

    @Override
    public void onDah8972Packet(byte[] rawBytes) {
        DeviceSession session = api.commandSender;
        // Null input must stop here because the parser reads chunk.length.
        if (rawBytes == null || rawBytes.length == 0) {
            return;
        }
        // The parser buffers frames that are split across calls, so one call may yield zero or
        // several frames.
        ArrayList<Frame> frames = session.frameParser.parse(rawBytes);
        for (Frame frame : frames) {
            DeviceLog.logDebug("[RX] seq=" + frame.seq
                    + " cmd=0x" + String.format("%02X", frame.cmd)
                    + " type=0x" + String.format("%02X", frame.type)
                    + " payloadLen=" + frame.payload.length);
            if (frame.cmd == 40 && frame.type == 3) {
                // 遍历 TLV，遇到 tag 37 且长度为 1 时记录其值并唤醒等待方
                byte[] payload = frame.payload;
                int offset = 0;
                while (offset + 2 <= payload.length) {
                    int tag = payload[offset] & 0xFF;
                    int len = payload[offset + 1] & 0xFF;
                    int valueStart = offset + 2;
                    if (valueStart + len > payload.length) {
                        break;
                    }
                    if (tag == WpDah8972DeviceApi.TLV_EQ_MODE && len == 1) {
                        // Both ack fields change together under the lock, and notifyAll wakes
                        // every thread waiting on it.
                        synchronized (session.lock) {
                            session.lastAckValue = payload[valueStart] & 0xFF;
                            session.ackCount += 1L;
                            session.lock.notifyAll();
                        }
                        break;
                    }
                    offset += len + 2;
                }
                continue;
            }
            if (frame.type == 2) {
                Reply reply = new Reply(frame.cmd, frame.payload);
                // A result of 1 means no unexpired request with this cmd was waiting, so the reply
                // is dropped after the warning.
                if (session.requests.complete(reply) == 1) {
                    DeviceLog.logWarn("[WARN] 收到响应但无对应回调: cmd=0x"
                            .concat(String.format("%02X", frame.cmd)));
                }
                continue;
            }
            DeviceLog.logWarn("[WARN] 收到非响应帧，忽略: cmd=0x"
                    + String.format("%02X", frame.cmd) + " type=0x"
                    + String.format("%02X", frame.type));
        }
    }
}
