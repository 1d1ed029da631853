/*
 * Converts a 16-bit short to and from a two-byte array in either byte order, and has a log-only
 * round-trip check.
 */
package com.melnemex.sdk.cb1300.internal;

import android.util.Log;

class WpCB1300ByteUtil {

    /**
     * Each byte is masked with 0xFF before narrowing; little endian puts the low byte first, so
     * 0x1234 gives {0x34, 0x12}, otherwise {0x12, 0x34}.
     */
    public static byte[] shortToByteArray(short input, boolean isLittleEndian) {
        byte[] output = new byte[2];
        if (isLittleEndian) {
            output[0] = (byte) (input & 0xFF);
            output[1] = (byte) ((input >> 8) & 0xFF);
        } else {
            output[0] = (byte) ((input >> 8) & 0xFF);
            output[1] = (byte) (input & 0xFF);
        }
        return output;
    }

    /**
     * Reads only input[0] and input[1], so the array needs at least two bytes; the int sum is cast
     * back to short, so {0x00, 0xFA} little endian gives 0xFA00, which is -1536.
     */
    public static short byteArrayToShort(byte[] input, boolean isLittleEndian) {
        int result = 0;
        if (isLittleEndian) {
            result += (input[0] & 0xFF);
            result += ((input[1] & 0xFF) << 8);
        } else {
            result += (input[1] & 0xFF);
            result += ((input[0] & 0xFF) << 8);
        }
        return (short) result;
    }

    /**
     * Round-trips a negative value through little-endian bytes and writes the value, both bytes
     * and the result to the debug log.
     */
    public static void test() {
        short originalValue = (short) (-1536);
        final byte[] littleEndianBytes = shortToByteArray(originalValue, true);
        final short littleEndianShort = byteArrayToShort(littleEndianBytes, true);
        Log.d("ERIC", String.format("Little Endian: %x -> %x %x ->%x", originalValue, littleEndianBytes[0], littleEndianBytes[1], littleEndianShort));
    }

}
