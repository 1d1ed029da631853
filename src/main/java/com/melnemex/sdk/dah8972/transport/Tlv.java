/*
 * Splits a payload into tag-length-value entries, each made of a tag byte, a length byte and that
 * many value bytes. For example, 25 01 03 FF 02 00 01 gives tag 0x25 with value 03 and tag 0xFF
 * with value 00 01.
 */
package com.melnemex.sdk.dah8972.transport;

import java.util.ArrayList;
import java.util.Arrays;

/** 单个 TLV 条目 */
public final class Tlv {
    /** 标签 */
    public final int tag;
    /** 值 */
    public final byte[] value;

    public Tlv(int tag, byte[] value) {
        this.tag = tag & 0xFF;
        this.value = value != null ? value : new byte[0];
    }

    /** 解析 payload 中的所有 TLV 条目，遇到 len 超出边界的条目即停止。 */
    public static ArrayList<Tlv> parseAll(byte[] payload) {
        ArrayList<Tlv> out = new ArrayList<>();
        int i = 0;
        while (i + 2 <= payload.length) {
            int tag = payload[i] & 0xFF;
            int len = payload[i + 1] & 0xFF;
            // An entry whose value runs past the end stops parsing; a lone trailing byte is
            // ignored.
            if (i + 2 + len > payload.length) break;
            byte[] val = Arrays.copyOfRange(payload, i + 2, i + 2 + len);
            out.add(new Tlv(tag, val));
            i += 2 + len;
        }
        return out;
    }
}
