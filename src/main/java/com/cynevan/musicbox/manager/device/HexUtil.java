package com.cynevan.musicbox.manager.device;

import android.text.TextUtils;

/**
 * 十六进制工具：日志打印、产品 ID 解析、按字节取整数。
 * 与 SDK 内部的 WpCB1300HexUtil 同一实现（那份是包内可见，应用层用这一份）。
 */
public class HexUtil {

    private static final char[] hexCode = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转大写 16 进制字符串，无分隔符，例如 {0x0A, (byte) 0xFA} 得到 "0AFA"。null 返回 null。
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

    /**
     * 按 16 进制格式化为小写字符串，separator 为 true 时字节间用空格分隔，例如 "0a ff"。
     * null 或空数组返回 null。
     */
    public static String formatHexString(byte[] buffer, boolean separator) {
        if (buffer == null || buffer.length < 1) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            String str = Integer.toHexString(b & 0xFF);
            if (str.length() == 1) {
                sb.append('0');
            }
            sb.append(str);
            if (separator) {
                sb.append(' ');
            }
        }
        return sb.toString().trim();
    }

    /**
     * 解析 16 进制字符串（可带 0x 前缀）。空串返回 0，无法解析（含超过 0x7FFFFFFF）返回 -1。
     */
    public static int hexToInt(String hex) {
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
     * 取整数的第 shift 个字节（按字节计，不是按位），例如 intToByte(0x12345678, 1) 得到 0x56。
     */
    public static byte intToByte(int n, int shift) {
        return (byte) ((n >> (8 * shift)) & 0xFF);
    }
}
