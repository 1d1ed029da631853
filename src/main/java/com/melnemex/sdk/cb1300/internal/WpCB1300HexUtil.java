/*
 * Converts between bytes and hexadecimal text, with several encoders and decoders that differ in
 * case, separators and how they treat bad input. The encoders split each byte into a high and a
 * low nibble and look each one up in a 16-character digit table. The decoders pair characters from
 * the start of the string. When a character is not a hex digit, hexStringToByteArray and
 * hexStringToBytes do not check for it, parse skips it, and decodeHex throws. hexToInt, subBytes,
 * byteToShort and intToByte cover single values and slices.
 */
package com.melnemex.sdk.cb1300.internal;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

class WpCB1300HexUtil {

    /**
     * Same digits as DIGITS_UPPER; only byteArrayToHexString reads it.
     */
    private static final char[] hexCode = "0123456789ABCDEF".toCharArray();
    private static final char[] DIGITS_LOWER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
            'e', 'f' };
    private static final char[] DIGITS_UPPER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
            'E', 'F' };

    /**
     * Integer.toString keeps a minus sign, so 255 gives "0xff" and -1 gives "0x-1".
     */
    public static String int2hex (int i) {
        return "0x" + Integer.toString(i, 16);
    }

    /**
     *
     * @Description: Hex String -> Byte Array
     * 16进制字符串转字节数组
     * @param hexString 16进制字符串
     * @return byte[] 字节数组
     */
    public static byte[] hexStringToByteArray(String hexString) {
        if (hexString == null) {
            return null;
        }
        // With an odd length, the last pass reads charAt(i + 1) past the end and throws
        // StringIndexOutOfBoundsException.
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // 两位一组，表示一个字节,把这样表示的16进制字符串，还原成一个字节
            bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return bytes;
    }
    /**
     *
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
            // b >> 4 sign-extends negative bytes, and & 0x0F keeps only the high nibble, so -1
            // (0xFF) gives "FF".
            sb.append(hexCode[(b >> 4) & 0x0F]);
            sb.append(hexCode[(b & 0x0F)]);
        }
        return sb.toString();
    }

    /**
     * Parses a hex string into bytes, skipping pairs whose second character is not a hex digit
     *
     */
    public static byte[] parse(final String string) {
        if (string == null) {
            return null;
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(string.length() / 2);
        final char[] chars = string.toCharArray();
        int ch = -1;
        // ch holds the pending high digit, or -1 when none is pending. A non-hex first character
        // stays -1, so the next character becomes the high digit instead: "x1a2" yields {0x1A},
        // with the trailing 2 dropped. A non-hex second character drops the pair, so "1z2b" yields
        // {0x2B}.
        for (char aChar : chars) {
            if (ch == -1) {
                ch = Character.digit(aChar, 16);
            } else {
                int lo = Character.digit(aChar, 16);
                if (lo != -1) {
                    // ch*16+lo is at most 255, and write keeps the low 8 bits.
                    baos.write((char) (ch * 16 + lo));
                }
                ch = -1;
            }
        }
        return baos.toByteArray();
    }

    /**
     * 转换字节数组为16进制字符数组
     *
     * @param data 字节数组
     * @return 16进制字符数组
     */
    public static char[] encodeHex(byte[] data) {
        return encodeHex(data, true);
    }

    /**
     * 转换字节数组为16进制字符数组
     *
     * @param data        字节数组
     * @param toLowerCase <code>true</code>传换成小写格式 ， <code>false</code>传换成大写格式
     * @return 16进制字符数组
     */
    public static char[] encodeHex(byte[] data, boolean toLowerCase) {
        return encodeHex(data, toLowerCase ? DIGITS_LOWER : DIGITS_UPPER);
    }

    /**
     * 转换字节数组为16进制字符数组
     *
     * @param data     字节数组
     * @param toDigits 用于控制输出的char[]
     * @return 16进制字符数组
     */
    protected static char[] encodeHex(byte[] data, char[] toDigits) {
        if (data == null) {
            return null;
        }
        int l = data.length;
        // Allocates two output characters per input byte.
        char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // Masking with 0xF0 before the shift removes sign extension, so the index stays within
            // 0..15.
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }
        return out;
    }
    /**
     * 转换字节数组为16进制字符串
     *
     * @param data 字节数组
     * @return 16进制字符串
     */
    public static String encodeHexStr(byte[] data) {
        return encodeHexStr(data, true);
    }
    /**
     * 转换字节数组为16进制字符串
     *
     * @param data        字节数组
     * @param toLowerCase <code>true</code> 传换成小写格式 ， <code>false</code> 传换成大写格式
     * @return 16进制字符串
     */
    public static String encodeHexStr(byte[] data, boolean toLowerCase) {
        return encodeHexStr(data, toLowerCase ? DIGITS_LOWER : DIGITS_UPPER);
    }
    /**
     * 转换字节数组为16进制字符串
     *
     * @param data     字节数组
     * @param toDigits 用于控制输出的char[]
     * @return 16进制字符串
     */
    protected static String encodeHexStr(byte[] data, char[] toDigits) {
        return new String(encodeHex(data, toDigits));
    }

    // 按16进制格式化为字符串
    public static String formatHexString(byte[] buffer) {
        return formatHexString(buffer, false);
    }

    public static String formatHexString(byte[] buffer, boolean separator) {
        // Null or empty input gives null rather than an empty string.
        if (buffer == null || buffer.length < 1) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String str = null;
        for (int i = 0; i < buffer.length; i++) {
            // Digits come out lowercase, and a single digit is padded with a leading 0. With
            // separator set, trim removes the final space, so {0x0A, 0xFF} gives "0a ff".
            str = Integer.toHexString(buffer[i] & 0xFF);
            if (str.length() == 1) {
                sb.append("0" + str);
            } else {
                sb.append(str);
            }
            if (separator) {
                sb.append(" ");
            }
        }
        return sb.toString().trim();
    }

    /**
     * 解码16进制的字符串为字节数组
     *
     * @param data 字符数组
     * @return 字节数组
     * @throws RuntimeException 如果源字符数组的长度是奇数
     */
    public static byte[] decodeHex(char[] data) {
        int len = data.length;

        // An odd length is rejected before any output is allocated.
        if ((len & 0x01) != 0) {
            throw new RuntimeException("Odd number of characters.");
        }

        byte[] out = new byte[len >> 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; j < len; i++) {
            int f = toDigit(data[j], j) << 4;
            j++;
            f = f | toDigit(data[j], j);
            j++;
            out[i] = (byte) (f & 0xFF);
        }

        return out;
    }
    /**
     * 把单个16进制字符转换为整数
     *
     * @param ch    hex char
     * @param index The index of the Character in source char[]
     * @return 16进制字符转换为10进制后的整数
     * @throws RuntimeException 当ch不是16进制字符时
     */
    protected static int toDigit(char ch, int index) {
        int digit = Character.digit(ch, 16);
        if (digit == -1) {
            throw new RuntimeException("Illegal hexadecimal character " + ch + " at index " + index);
        }
        return digit;
    }

    /**
     * 从16进制字符串到字节数组转换
     *
     * @param hexstr 16进制字符串
     * @return byte[]
     */
    public static byte[] hexStringToBytes(String hexstr) {
        // Upper-casing is needed because charToByte matches only uppercase digits. len rounds
        // down, so an odd final character is ignored.
        if (hexstr == null || hexstr.equals("")) {
            return null;
        }
        hexstr = hexstr.trim().toUpperCase();
        int len = hexstr.length() / 2;
        char[] achar = hexstr.toCharArray();
        byte[] bytes = new byte[len];
        int pos = 0;
        for (int i = 0; i < len; i++) {
            pos = i * 2;
            bytes[i] = (byte) (charToByte(achar[pos]) << 4 | charToByte(achar[pos + 1]));
        }
        return bytes;
    }

    public static byte charToByte(char c) {
        // Gives -1 as a byte for any character outside "0123456789ABCDEF".
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static String extractData(byte[] data, int index) {
        // index must lie within data; the result is two lowercase hex digits.
        return formatHexString(new byte[] { data[index] });
    }

    public static int hexToInt(String hex) {

        // Null or empty input gives 0, and text that Integer.valueOf rejects gives -1. "0x1F"
        // gives 31, while "FFFFFFFF" is above Integer.MAX_VALUE, throws, and so gives -1.
        if (TextUtils.isEmpty(hex)) {
            return 0;
        }

        String tempStr = hex;
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            tempStr = hex.substring(2);
        }
        int result;
        try {
            result = Integer.valueOf(tempStr, 16);
        } catch (Exception e) {
            result = -1;
        }

        return result;
    }

    /**
     * 字节数组截取
     */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        // Throws if begin + count runs past the end of src.
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    public static short byteToShort(byte[] src) {
        // ByteBuffer starts as big-endian and reads the first two bytes; fewer than two bytes
        // throws BufferUnderflowException.
        return ByteBuffer.wrap(src).getShort();
    }

    public static byte intToByte(int n, int shift) {
        // shift counts bytes from the least significant end, so intToByte(0x1234, 1) gives 0x12.
        return (byte) ((n >> (8 * shift)) & 0xFF);
    }
}
