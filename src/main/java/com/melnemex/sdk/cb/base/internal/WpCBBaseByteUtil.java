/*
 * Converts a 16-bit value to and from two bytes in either byte order; test logs one little-endian
 * round trip.
 */
package com.melnemex.sdk.cb.base.internal;

import android.util.Log;

class WpCBBaseByteUtil {

    /**
     * For 0x1234, little-endian yields {0x34, 0x12} and big-endian {0x12, 0x34}; masking with 0xFF
     * keeps only the wanted byte of the shifted value.
     */
    public static byte[] shortToByteArray(short value, boolean littleEndian) {
        byte[] bytes = new byte[2];
        if (littleEndian) {
            bytes[0] = (byte) (value & 0xFF);        // 低位
            bytes[1] = (byte) ((value >> 8) & 0xFF); // 高位
        } else {
            bytes[0] = (byte) ((value >> 8) & 0xFF); // 高位
            bytes[1] = (byte) (value & 0xFF);        // 低位
        }
        return bytes;
    }

    /**
     * Needs at least two bytes; the short cast turns results above 0x7FFF negative, so {0x00,
     * 0xFA} little-endian gives -1536.
     */
    public static short byteArrayToShort(byte[] bytes, boolean littleEndian) {
        int result;
        if (littleEndian) {
            result = (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
        } else {
            result = (bytes[1] & 0xFF) | ((bytes[0] & 0xFF) << 8);
        }
        return (short) result;
    }


    public static void test() {
        short originalValue = (short) 0xFA00;// (-1536) = 0x FA 00
        byte[] littleEndianBytes = shortToByteArray(originalValue, true);
        short littleEndianShort = byteArrayToShort(littleEndianBytes, true);
        Log.d("ByteUtil", String.format("Little Endian: %x -> %x %x ->%x", originalValue, littleEndianBytes[0], littleEndianBytes[1], littleEndianShort));
    }

}
