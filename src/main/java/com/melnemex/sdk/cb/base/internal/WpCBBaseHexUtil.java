/*
 * Package-private hex helpers: turns a byte array into uppercase hex with no separators (null
 * gives null) and takes one byte from an int.
 */
package com.melnemex.sdk.cb.base.internal;

class WpCBBaseHexUtil {

    private static final char[] hexCode = "0123456789ABCDEF".toCharArray();

    /**
     * @Description: Byte Array -> Hex String
     * 字节数组转16进制字符串
     * @param bytes 字节数组
     * @return String 16进制字符串
     */
    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(hexCode[(b >> 4) & 0x0F]);
            sb.append(hexCode[(b & 0x0F)]);
        }
        return sb.toString();
    }

    public static byte intToByte(int n, int shift) {
        // shift counts bytes from the low end, e.g. shift 1 on 0x12345678 gives 0x56.
        return (byte) ((n >> (8 * shift)) & 0xFF);
    }
}
