/*
 * Builds and parses a framed little-endian message: a 14-byte header (magic, cmd, seq, flag, body
 * length, and a CRC-32 of the first 10 header bytes), then, when length is non-zero, the body
 * bytes and a CRC-32 of the body. A sender calls msg_create to fill msg_head and msg_body and then
 * msg_to_array to get the wire bytes. A receiver calls msg_recv_init once and then feeds each
 * incoming byte to msg_recv_handler. That handler runs a state machine over msg_step and
 * msg_field_offset and writes into the same msg_head and msg_body objects. A received message must
 * therefore be read before the next frame's header replaces it.
 */
package com.pelmeVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * 通信协议消息格式：
 * typedef struct MSG_S
 * {
 *     //1.1 消息头
 *     struct MSG_HEAD_T stMsgHead; = {.magic=0x58585542; .cmd; .seq; .flag; .length .crc;}
 *     //2.1 消息
 *     U8 aucBuf[MSG_MAX_BUF_LEN];
 *     //3.1 消息尾
 *     u32 u32CRC32;
 * }MSG_T;
 */

public class Message
{
    /**
     * These values occupy the high byte of a 16-bit cmd, apart from the low-byte command codes
     * below.
     */
    public final static short msg_cmd_type_req = 0x0100;
    public final static short msg_cmd_type_rsp = 0x0200;
    public final static short msg_cmd_type_ntf = 0x0300;

    /**
     * Low-byte command codes: 0x0020–0x0027 act on flash, 0x0028–0x002C act on RAM.
     */
    public final static short MSG_CMD_HANDSHAKE     	= 0x0010;
    public final static short MSG_CMD_SET_FLASH_WRITE_AREA     	= 0x0020;
    public final static short MSG_CMD_WRITE_FLASH_DATA     	= 0x0021;
    public final static short MSG_CMD_SET_FLASH_READ_AREA     	= 0x0022;
    public final static short MSG_CMD_READ_FLASH_DATA     	= 0x0023;
    public final static short MSG_CMD_END_AND_REBOOT          = 0x0024;
    public final static short MSG_CMD_READ_FLASH_ID          = 0x0025;
    public final static short MSG_CMD_READ_FLASH_SR          = 0x0026;
    public final static short MSG_CMD_WRITE_FLASH_SR          = 0x0027;

    public final static short MSG_CMD_SET_RAM_WRITE_AREA     	= 0x0028;
    public final static short MSG_CMD_WRITE_RAM_DATA     	= 0x0029;
    public final static short MSG_CMD_SET_RAM_READ_AREA     	= 0x002A;
    public final static short MSG_CMD_READ_RAM_DATA     	= 0x002B;
    public final static short MSG_CMD_RAM_JUMP     	= 0x002C;

    public final static short MSG_CMD_SWITCH_FLASH     	= 0x002F;

    /**
     * Sent little-endian, so its lowest byte goes on the wire first and is the first byte
     * msg_recv_handler matches.
     */
    public final int msg_magic = 0x58585542;

    /**
     * Fields are in wire order; serialized they take 4+2+1+1+2+4 = 14 bytes, and crc covers the
     * first 10.
     */
    public class msg_head_type {
        public int magic = 0;
        public short cmd = 0;
        public byte seq = 0;
        public byte flag = 0;
        public short length = 0;
        public int crc = 0;
    }
    /**
     * content holds only the payload; the body CRC travels after it on the wire.
     */
    public class msg_body_type {
        public byte[] content = new byte[0];
        public int crc = 0;
    }

    /**
     * One state per wire field, in wire order. msg_field_offset counts bytes already taken within
     * a multi-byte field, or payload bytes in the content state.
     */
    final int msg_step_magic = 0;
    final int msg_step_cmd = 1;
    final int msg_step_seq = 2;
    final int msg_step_flag = 3;
    final int msg_step_length = 4;
    final int msg_step_head_crc = 5;
    final int msg_step_content = 6;
    final int msg_step_body_crc = 7;

    private int msg_step = 0;
    private int msg_field_offset = 0;

    public msg_head_type msg_head;
    public msg_body_type msg_body;

    public Message() {
        msg_head = new msg_head_type();
        msg_body = new msg_body_type();
    }

    /**
     * Reads bs[off..off+3] as a little-endian int. Masking with 0xFF stops sign extension, so
     * bytes 42 55 58 58 give 0x58585542. Needs off+3 < bs.length.
     */
    public static int bytesToInt(byte[] bs, int off)
    {
        int b0 = bs[off] & 0xFF;
        int b1 = bs[off + 1] & 0xFF;
        int b2 = bs[off + 2] & 0xFF;
        int b3 = bs[off + 3] & 0xFF;
        return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    /**
     * Inverse of bytesToInt: the least significant byte goes at index 0.
     */
    public static byte[] intToBytes(int value)
    {
        byte[] b = new byte[4];

        b[0] = (byte) (value & 0xff);
        b[1] = (byte) ((value >> 8) & 0xff);
        b[2] = (byte) ((value >> 16) & 0xff);
        b[3] = (byte) ((value >> 24) & 0xff);
        return b;
    }

    /**
     * Unboxes each element in order; a null element would throw NullPointerException.
     */
    public static byte[] toPrimitives(ArrayList<Byte> oBytes)
    {
        byte[] bytes = new byte[oBytes.size()];
        for (int i = 0; i < oBytes.size(); i++)
        {
            bytes[i] = oBytes.get(i).byteValue();
        }
        return bytes;
    }

    /**
     * The header CRC is computed over the first 10 serialized bytes, so magic, cmd, seq, flag and
     * length must be set before it, and the crc field itself stays outside the hashed range. buf
     * must be non-null, and its length is stored in a 16-bit field.
     */
    public void msg_create(short cmd, byte sn, byte flag, byte[] buf) {
        msg_head.magic = msg_magic;
        msg_head.cmd = cmd;
        msg_head.seq = sn;
        msg_head.flag = flag;
        msg_head.length = (short)buf.length;

        CRC32 crctest = new CRC32();
        crctest.update(msg_head_to_array(), 0, 10);
        long crc32 = crctest.getValue();
        msg_head.crc =  (int)crc32;

        // With an empty buf the body is left as it was, holding whatever a previous call or
        // receive stored. msg_to_array skips the body in that case anyway.
        if(msg_head.length != 0) {
            msg_body.content = new byte[msg_head.length];
            msg_body.content = Arrays.copyOf(buf, buf.length);

            crctest.reset();
            crctest.update(msg_body.content);
            crc32 = crctest.getValue();
            msg_body.crc =  (int)crc32;
        }
    }

    /**
     * Byte layout: magic 0–3, cmd 4–5, seq 6, flag 7, length 8–9, crc 10–13, each field low byte
     * first. The CRC checks read only indices 0–9.
     */
    public byte[] msg_head_to_array() {
        ArrayList<Byte> buf = new ArrayList<Byte>();
        buf.add((byte)msg_head.magic);
        buf.add((byte)(msg_head.magic>>8));
        buf.add((byte)(msg_head.magic>>16));
        buf.add((byte)(msg_head.magic>>24));

        buf.add((byte)msg_head.cmd);
        buf.add((byte)(msg_head.cmd>>8));
        buf.add((byte)msg_head.seq);

        buf.add((byte)msg_head.flag);

        buf.add((byte)msg_head.length);
        buf.add((byte)(msg_head.length>>8));

        buf.add((byte)msg_head.crc);
        buf.add((byte)(msg_head.crc>>8));
        buf.add((byte)(msg_head.crc>>16));
        buf.add((byte)(msg_head.crc>>24));

        return toPrimitives(buf);
    }

    /**
     * Output length is content.length + 4, with the CRC bytes low byte first.
     */
    public byte[] msg_body_to_array() {
        ArrayList<Byte> buf = new ArrayList<Byte>();
        for(int i = 0; i < msg_body.content.length; i++)
            buf.add(msg_body.content[i]);

        buf.add((byte)msg_body.crc);
        buf.add((byte)(msg_body.crc>>8));
        buf.add((byte)(msg_body.crc>>16));
        buf.add((byte)(msg_body.crc>>24));

        return toPrimitives(buf);
    }

    /**
     * A 3-byte payload yields 14 + 3 + 4 = 21 bytes; a zero length yields the 14 header bytes
     * alone.
     */
    public byte[] msg_to_array() {

        ArrayList<Byte> buf = new ArrayList<Byte>();

        byte[] buf1 = msg_head_to_array();
        for(int i = 0; i < buf1.length; i++)
            buf.add(buf1[i]);

        if(msg_head.length != 0) {
            buf1 = msg_body_to_array();
            for(int i = 0; i < buf1.length; i++)
                buf.add(buf1[i]);
        }

        return toPrimitives(buf);
    }

    /**
     * Call this before the first byte and whenever a partial frame should be dropped; the parser
     * then waits for the first magic byte.
     */
    public void msg_recv_init() {
        msg_step = msg_step_magic;
        msg_field_offset = 0;
    }

    // 逐字节解析，收到完整且校验通过的消息时返回true；校验失败时重新从魔数开始匹配当前字节
    public boolean msg_recv_handler(byte ch) {
        boolean undone;
        boolean ret = false;
        // A pass that sets undone has rejected ch partway through, after resetting to the magic
        // state. The loop then runs the switch again with the same ch, so a byte that breaks one
        // frame can still start the next.
        do {
            undone = false;
            switch (msg_step) {
                case msg_step_magic:
                    // At offset 0 a mismatch just waits for the next byte; there is no earlier
                    // position to retry from.
                    if (msg_field_offset == 0) {
                        if ((byte) msg_magic == ch) {
                            msg_field_offset++;
                        }
                    } else if (msg_field_offset == 1) {
                        if ((byte) (msg_magic >> 8) == ch) {
                            msg_field_offset++;
                        } else {
                            msg_field_offset = 0;
                            undone = true;
                        }
                    } else if (msg_field_offset == 2) {
                        if ((byte) (msg_magic >> 16) == ch) {
                            msg_field_offset++;
                        } else {
                            msg_field_offset = 0;
                            undone = true;
                        }
                    } else if (msg_field_offset == 3) {
                        // The last magic byte is matched. The other header fields are cleared so
                        // the OR-based assembly below starts from zero.
                        if ((byte) (msg_magic >> 24) == ch) {
                            msg_field_offset = 0;
                            msg_head.magic = msg_magic;
                            msg_head.cmd = 0;
                            msg_head.seq = 0;
                            msg_head.flag = 0;
                            msg_head.length = 0;
                            msg_head.crc = 0;
                            msg_step = msg_step_cmd;
                        } else {
                            msg_field_offset = 0;
                            undone = true;
                        }
                    }
                    break;
                case msg_step_cmd:
                    if (msg_field_offset == 0) {
                        // The low byte comes first; masking with 0xff keeps a byte of 0x80 or more
                        // from filling the upper bits with ones.
                        msg_head.cmd = (short) (ch & 0xff);
                        msg_field_offset++;
                    } else if (msg_field_offset == 1) {
                        msg_head.cmd |= ch << 8;
                        msg_field_offset = 0;
                        msg_step = msg_step_seq;
                    }
                    break;
                case msg_step_seq:
                    msg_head.seq = ch;
                    msg_step = msg_step_flag;
                    break;
                case msg_step_flag:
                    msg_head.flag = ch;
                    msg_step = msg_step_length;
                    break;
                case msg_step_length:
                    if (msg_field_offset == 0) {
                        msg_head.length = (short) (ch & 0xff);
                        msg_field_offset++;
                    }
                    else if (msg_field_offset == 1) {
                        msg_head.length |= ch << 8;
                        msg_field_offset = 0;
                        msg_step = msg_step_head_crc;
                    }
                    break;
                case msg_step_head_crc:
                    // The CRC is built one byte at a time. After each step the mask keeps only the
                    // bytes received so far, which removes sign-extension bits from a negative ch.
                    // For example, ch = 0x9A at offset 0 gives 0xFFFFFF9A, masked to 0x9A. At
                    // offset 3 the shift by 24 leaves nothing below to clean.
                    msg_head.crc += ch << (msg_field_offset * 8);
                    switch (msg_field_offset) {
                        case 0:
                            msg_head.crc &= 0xff;
                            break;
                        case 1:
                            msg_head.crc &= 0xffff;
                            break;
                        case 2:
                            msg_head.crc &= 0xffffff;
                            break;
                        default:
                            break;
                    }

                    msg_field_offset++;
                    if (msg_field_offset >= 4) {
                        msg_field_offset = 0;
                        // The first 10 header bytes are rebuilt from the parsed fields and hashed,
                        // which reproduces the bytes the sender hashed in msg_create.
                        byte[] head_buf = msg_head_to_array();
                        CRC32 crctest = new CRC32();
                        crctest.update(head_buf, 0, 10);
                        long crc32 = crctest.getValue();
                        if ((int) crc32 == msg_head.crc) {
                            // A header-only frame is complete here. Otherwise a body buffer of
                            // exactly length bytes is allocated, and the body CRC accumulator is
                            // zeroed for the OR below.
                            if (msg_head.length == 0) {
                                msg_step = msg_step_magic;
                                ret = true;
                            } else {
                                msg_body.content = new byte[msg_head.length];
                                msg_body.crc = 0;
                                msg_step = msg_step_content;
                            }
                        } else {
                            // On a header CRC mismatch the parser goes back to the magic state,
                            // and this last CRC byte is retried as a possible first magic byte.
                            msg_step = msg_step_magic;
                            undone = true;
                        }
                    }
                    break;
                case msg_step_content:
                    // Payload bytes are stored as they arrive, with no magic matching, so a magic
                    // pattern inside the payload is kept as data.
                    msg_body.content[msg_field_offset++] = ch;
                    if (msg_field_offset >= msg_head.length) {
                        msg_field_offset = 0;
                        msg_step = msg_step_body_crc;
                    }
                    break;
                case msg_step_body_crc:
                    // This uses the same byte-by-byte assembly and masking as the header CRC,
                    // starting from the zero set when the body was allocated.
                    msg_body.crc |= ch << (msg_field_offset * 8);
                    switch (msg_field_offset) {
                        case 0:
                            msg_body.crc &= 0xff;
                            break;
                        case 1:
                            msg_body.crc &= 0xffff;
                            break;
                        case 2:
                            msg_body.crc &= 0xffffff;
                            break;
                        default:
                            break;
                    }

                    msg_field_offset++;
                    if (msg_field_offset >= 4) {
                        msg_field_offset = 0;
                        msg_body_to_array();
                        CRC32 crctest = new CRC32();
                        crctest.update(msg_body.content);
                        long crc32 = crctest.getValue();
                        if ((int) crc32 == msg_body.crc) {
                            ret = true;
                        } else {
                            undone = true;
                        }
                        // The parser returns to the magic state whether the check passed or
                        // failed. On a mismatch, undone makes the final CRC byte get rechecked as
                        // a possible start of the next magic.
                        msg_step = msg_step_magic;
                    }
                    break;
                default:
                    // An unknown state resets to the magic search without consuming ch as a frame
                    // byte.
                    msg_step = msg_step_magic;
                    break;
            }
        }while(undone);
        // Returns true only for the byte that completes a valid frame. msg_head and msg_body hold
        // that frame until the next magic match clears the header.
        return ret;
    }
}
