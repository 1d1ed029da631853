/*
 * Reassembles frames from a byte stream that may arrive in arbitrary pieces. Each frame is a
 * 5-byte header, whose fifth byte gives the payload length, followed by that many payload bytes.
 * Bytes of an incomplete trailing frame stay in buffer until the next parse call. parse and reset
 * are synchronized on the same instance, so a reset cannot interleave with a parse.
 */
package com.melnemex.sdk.dah8972.transport;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 串口数据缓冲区。
 * 内部累积收到的数据；{@link #parse(byte[])} 追加后返回所有完整帧，不完整的尾部留待下次。
 */
public final class FrameParser {

    /** 累积缓冲区 */
    public byte[] buffer = new byte[0];

    /**
     * 追加增量数据并返回所有解析到的完整帧。
     *
     * @param chunk 新收到的字节
     * @return 0 个或多个完整 Frame（可直接遍历）
     */
    public synchronized ArrayList<Frame> parse(byte[] chunk) {
        ArrayList<Frame> frames = new ArrayList<>();
        // chunk must not be null; an empty chunk returns no frames and leaves the buffer
        // untouched.
        if (chunk.length == 0) return frames;

        // 拼接
        byte[] newBuf = new byte[buffer.length + chunk.length];
        System.arraycopy(buffer, 0, newBuf, 0, buffer.length);
        System.arraycopy(chunk, 0, newBuf, buffer.length, chunk.length);

        int offset = 0;
        int avail = newBuf.length - offset;

        // 循环拆帧
        while (avail >= 5) {
            int payloadLen = newBuf[offset + 4] & 0xFF;
            int totalLen = 5 + payloadLen;
            // Example: 3 buffered bytes plus a 10-byte chunk give 13; if byte 4 is 6, the frame
            // takes 11 bytes and the last 2 are kept.
            if (avail < totalLen) break;

            byte[] frameBytes = Arrays.copyOfRange(newBuf, offset, offset + totalLen);
            Frame frame = parseFrame(frameBytes);
            // A frame rejected by parseFrame is still consumed, so parsing continues at the next
            // header.
            if (frame != null) frames.add(frame);

            offset += totalLen;
            avail -= totalLen;
        }

        // 保留尾部不完整数据
        if (offset < newBuf.length) {
            buffer = Arrays.copyOfRange(newBuf, offset, newBuf.length);
        } else {
            buffer = new byte[0];
        }
        return frames;
    }

    public synchronized void reset() {
        buffer = new byte[0];
    }

    private static Frame parseFrame(byte[] buf) {
        if (buf == null || buf.length < 5) return null;
        int payloadLen = buf[4] & 0xFF;
        if (buf.length != 5 + payloadLen) return null;
        // 命令过滤：仅接受 0x20、0x27 与 0x3D~0x4C
        int cmd = buf[1] & 0xFF;
        if (cmd != 32 && cmd != 39 && (cmd < 61 || cmd > 76)) {
            return null;
        }
        byte[] payload = payloadLen > 0
                ? Arrays.copyOfRange(buf, 5, 5 + payloadLen)
                : PacketCodec.EMPTY;
        return new Frame(
                buf[0] & 0xFF,
                buf[1] & 0xFF,
                buf[2] & 0xFF,
                payload
        );
    }
}
