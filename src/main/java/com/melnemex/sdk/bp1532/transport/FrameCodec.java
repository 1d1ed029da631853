/*
 * Builds and checks the device's frame layout: 0x55 0xAA, then sequence, length field and command,
 * then the payload, an 8-bit checksum and a trailing 0xFE. encode produces frames seven bytes
 * longer than the payload. decode validates a received frame against sequence and length values
 * supplied by the caller. Both go through checksum, so sent and received frames are summed the
 * same way.
 */
package com.melnemex.sdk.bp1532.transport;

import java.util.Arrays;

/**
 * 帧编码/解码工具
 */
public abstract class FrameCodec {
    public static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * 编码帧数据
     * 
     * @param payload 要发送的数据
     * @param sequence 序列号
     * @param command 命令
     * @return 编码后的完整帧
     */
    public static byte[] encode(final byte[] payload, final int sequence, final int command) {
        // The length field counts the payload plus the command byte, plus one more for command 4.
        // A 3-byte payload gives 4, or 5 for command 4. That extra byte is not part of the frame
        // size.
        final int lengthField = payload.length + 1 + (command == 4 ? 1 : 0);
        final byte[] frame = new byte[payload.length + 7];
        int index = 0;

        // 帧头 0x55 0xAA
        frame[index++] = (byte) 0x55;
        frame[index++] = (byte) 0xAA;
        frame[index++] = (byte) sequence;
        // Only the low 8 bits of the length field are written into the frame.
        frame[index++] = (byte) (lengthField & 0xFF);
        frame[index++] = (byte) command;
        System.arraycopy(payload, 0, frame, index, payload.length);
        index += payload.length;

        final int checksum = checksum(sequence, lengthField, command, payload);
        frame[index++] = (byte) checksum;
        // 帧尾 0xFE
        frame[index++] = (byte) 0xFE;
        return frame;
    }

    /**
     * 解码帧数据
     * 
     * @param frame 完整帧数据
     * @param sequence 序列号
     * @param lengthField 长度字段值
     * @param actualDataLength 实际数据长度
     * @param hasEndByte 是否有结束字节
     * @return 解析后的帧对象，如果解析失败则返回 null
     */
    public static ParsedFrame decode(byte[] frame, int sequence, int lengthField, int actualDataLength, boolean hasEndByte) {
        // actualDataLength counts the command plus the payload; four header bytes, the checksum
        // and an optional 0xFE are added. With actualDataLength 3 and an end byte, the frame must
        // be exactly 9 bytes.
        final int expectedLength = actualDataLength + 4 + (hasEndByte ? 2 : 1);
        if (frame.length != expectedLength) {
            return null;
        }

        final int command = frame[4] & 0xFF;
        // Command bytes outside 0x00 to 0x09, 0x11 to 0x19, 0x20 and 0xFF make the frame invalid.
        if (!((command >= 0x00 && command <= 0x09) ||
            (command >= 0x11 && command <= 0x19) ||
            command == 0x20 || command == 0xFF)) {
            return null;
        }

        final byte[] payload;
        final int payloadLength = actualDataLength - 1;
        if (payloadLength > 0) {
            payload = Arrays.copyOfRange(frame, 5, 5 + payloadLength);
        } else {
            payload = EMPTY_BYTES;
        }

        // The checksum sits right after the payload, at index 5 + payloadLength, and the 0xFE
        // trailer follows it.
        final int checksum = frame[5 + payloadLength] & 0xFF;
        if (hasEndByte && (frame[6 + payloadLength] & 0xFF) != 0xFE) {
            return null;
        }

        int lenForChecksum = lengthField & 0xFF;
        final int expected = checksum(sequence, lenForChecksum, command, payload);
        
        // 校验和为 0x00 时也视为有效
        boolean checksumValid = (checksum == expected) || checksum == 0x00;

        if (!checksumValid) {
            return null;
        }

        return new ParsedFrame(payload, sequence, command);
    }

    /**
     * 计算校验和（初值 0xFF）
     * 
     * @param sequence 序列号
     * @param lengthField 长度字段值
     * @param command 命令
     * @param payload 数据负载
     * @return 校验和（0-255）
     */
    public static int checksum(final int sequence, final int lengthField, final int command, final byte[] payload) {
        // The sum starts at 0xFF and adds the sequence, length and command, then each payload
        // byte, keeping the low 8 bits. For sequence 1, length 2, command 5 and payload {0x10}:
        // 0xFF+1+2+5+0x10 = 0x117, which gives 0x17.
        int sum = (sequence & 0xFF) + 0xFF + (lengthField & 0xFF) + (command & 0xFF);
        if (payload != null) {
            for (final byte b : payload) {
                sum += (b & 0xFF);
            }
        }
        return sum & 0xFF;
    }

}
