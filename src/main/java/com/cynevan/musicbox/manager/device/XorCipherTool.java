/*
 * Turns strings into Base64 text by XOR-ing their bytes against a repeating key, and turns that
 * text back again. encrypt takes the platform default charset bytes of the plaintext, runs them
 * through processBytes with the key unreversed, and Base64-encodes the result without line
 * wrapping. decrypt keeps only Base64 characters, pads to a multiple of four, decodes, and runs
 * the same processBytes step, because XOR with the same key restores the original bytes. Neither
 * method reads the shared static key field; callers always pass the key in.
 */
package com.cynevan.musicbox.manager.device;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public  class XorCipherTool {

    /**
     * 异或加密密钥
     */
    public static String xorCipherToolKey = "XOR_KEY_PLACEHOLDER";

    /**
     * 异或加密/解密核心（对称算法，同一密钥可双向处理）
     * @param data 输入字节数组
     * @param key 异或密钥
     * @param reverseKey 是否反转密钥
     * @return 异或处理后的字节数组
     */
    private static byte[] processBytes(byte[] data, String key, boolean reverseKey) {
        // 密钥预处理：密钥转UTF-8字节
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        // 密钥反转
        if (reverseKey) {
            // The key bytes are copied back to front, so key bytes "ABC" become "CBA" before they
            // are used.
            byte[] reversedKey = new byte[keyBytes.length];
            for (int i = 0; i < keyBytes.length; i++) {
                reversedKey[i] = keyBytes[keyBytes.length - 1 - i];
            }
            keyBytes = reversedKey;
        }
        // 按字节异或运算
        byte[] result = new byte[data.length];
        // Output byte i uses key byte i mod key length, so with a 3-byte key data byte 4 pairs
        // with key byte 1, and the output always matches the input length. A key that encodes to
        // zero bytes throws ArithmeticException here once data is non-empty.
        for (int i = 0; i < data.length; i++) {
            // 密钥循环复用：data每个字节和密钥对应字节异或，密钥用完循环使用
            result[i] = (byte) (data[i]&0xFF ^ keyBytes[i % keyBytes.length]&0xFF);
        }
        return result;
    }

    /**
     * 字符串加密：明文→异或加密→字节→Base64编码
     * @param plain 明文
     * @param key 异或密钥
     * @return Base64编码的加密结果
     */
    public static String encrypt(String plain, String key) {
        // 明文→默认字符集字节 → 异或加密 → 字节→Base64编码
        byte[] plainBytes = plain.getBytes();

        // 输出格式化：Base64转字符串（不换行）
        byte[] encodeData =Base64.encode(processBytes(plainBytes, key, false), Base64.NO_WRAP);

        // Base64 output is pure ASCII, so reading it back as UTF-8 gives the same characters.
        return new String(encodeData, StandardCharsets.UTF_8);
    }


    /**
     * 字符串解密：Base64解码 -> 异或解密 -> 字节转明文
     * @param base64Cipher Base64编码的加密数据
     * @param key 异或密钥
     * @return 明文字符串
     * @throws RuntimeException 输入为空或Base64数据无效
     */
    public static String decrypt(String base64Cipher,String key) {
        // The explicit checks and a malformed-input failure from Base64.decode all raise
        // IllegalArgumentException, and the catch below rewraps each of them as RuntimeException.
        try {
            // 解密前数据合法性校验
            if (base64Cipher == null || base64Cipher.isEmpty()) {
                throw new IllegalArgumentException("输入数据为空");
            }

            // 清理Base64（仅保留合法字符）
            String cleanCipher = base64Cipher
                    .replaceAll("[^A-Za-z0-9+/=]", "")
                    .replace("-", "+")
                    .replace("_", "/");
            // Input made only of stripped characters, such as "!!", ends here.
            if (cleanCipher.isEmpty()) {
                throw new IllegalArgumentException("清理后数据为空");
            }

            // 补充Base64填充符，跨设备/编码不一致的Base64字符串，可能缺少=，标准Base64长度必须是4的倍数
            while (cleanCipher.length() % 4 != 0) {
                // A 6-character string gets two '=' to reach length 8.
                cleanCipher += "=";
            }
            if (cleanCipher.length() % 4 != 0) {
                throw new IllegalArgumentException("Base64数据长度无效");
            }

            // Base64解码 → 逆向异或 → 字节转明文
            byte[] cipherBytes = Base64.decode(cleanCipher, Base64.NO_WRAP);
            // XOR is its own inverse, so the unreversed key that encrypt used restores the
            // original bytes.
            byte[] decryptedBytes = processBytes(cipherBytes, key, false);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // 输入校验失败或Base64解码失败
            throw new RuntimeException("解密失败：密钥不匹配或数据损坏", e);
        }
    }
}
