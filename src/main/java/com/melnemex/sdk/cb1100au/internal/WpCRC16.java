/*
 * Computes a 16-bit CRC, most significant bit first, with polynomial 0x1021, start value 0xFFFF
 * and no final XOR; the array overload returns 0xFFFF for null or empty input and otherwise covers
 * the whole array.
 */
package com.melnemex.sdk.cb1100au.internal;

class WpCRC16 {
    private static final int POLYNOMIAL = 0x1021;
    private static final int INITIAL_VALUE = 0xFFFF;


    public static int calculate(byte[] data) {
        if (data == null || data.length == 0) {
            return INITIAL_VALUE;
        }
        return calculate(data, 0, data.length);
    }


    /**
     * offset and len are not checked, so a range past the array end throws
     * ArrayIndexOutOfBoundsException, and len 0 returns 0xFFFF.
     */
    public static int calculate(byte[] data, int offset, int len) {
        int crc = INITIAL_VALUE;
        for (int i = offset; i < offset + len; i++) {
            // 将字节与CRC高8位异或
            crc ^= ((data[i] & 0xFF) << 8);
            for (int j = 0; j < 8; j++) {
                // 检查CRC最高位是否为1
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ POLYNOMIAL;
                } else {
                    crc = crc << 1;
                }
            }
        }
        // crc is an int, so the shifts leave bits above bit 15; those bits never reach the tested
        // bit 0x8000 or anything below it, so this mask gives the correct 16-bit value.
        return crc & 0xFFFF;
    }
}
