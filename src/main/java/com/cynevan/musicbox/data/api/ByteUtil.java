/*
 * Converts a 16-bit short to two bytes and back, in either little- or big-endian order. A
 * self-check round-trips one value and logs the result.
 */
package com.cynevan.musicbox.data.api;

import android.util.Log;

public class ByteUtil {
    /**
     * Splits the value into its low and high bytes and puts the low byte first for little-endian.
     * So 0x1234 gives {0x34, 0x12} little-endian and {0x12, 0x34} big-endian.
     */
    public static byte[] shortToByteArray(short value, boolean isLittleEndian) {
        byte[] byteArray = new byte[2];
        if (isLittleEndian) { // little endian
            byteArray[0] = (byte) (value & 0xFF);
            byteArray[1] = (byte) ((value >> 8) & 0xFF);
        } else { // big endian
            byteArray[0] = (byte) ((value >> 8) & 0xFF);
            byteArray[1] = (byte) (value & 0xFF);
        }
        return byteArray;
    }

    /**
     * Reads only the first two elements, so the array must hold at least two. Masking each byte
     * with 0xFF stops a negative byte from sign-extending before the two halves are added.
     */
    public static short byteArrayToShort(byte[] byteArray, boolean isLittleEndian) {
        short value = 0;
        if (isLittleEndian) {
            value = (short) ((byteArray[0] & 0xFF) + ((byteArray[1] & 0xFF) << 8));
        } else {
            value = (short) ((byteArray[1] & 0xFF) + ((byteArray[0] & 0xFF) << 8));
        }
        return value;
    }

    /**
     * Round-trips 0xfa00 in little-endian order, so the log shows the bytes 00 and fa and the
     * restored value fa00.
     */
    public static void test() {
        short originalValue = (short) 0xfa00;
        boolean isLittleEndian = true;
        byte[] byteArray = shortToByteArray(originalValue, isLittleEndian);
        short newValue = byteArrayToShort(byteArray, isLittleEndian);
        String log = "Little Endian";
        if (!isLittleEndian) {
            log = "Big Endian";
        }
        Log.d("ERIC", String.format("%s: %x -> %x %x ->%x", log, originalValue, byteArray[0], byteArray[1], newValue));
    }
}
