/*
 * Provides file decryption and string hashing helpers. decryptFile streams a file through AES in
 * ECB mode with PKCS5 padding into a temporary file and returns that file. digestHex16 hashes a
 * string and returns the first 16 hex characters of the digest.
 */
package ota.internal;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtils {

    public static File decryptFile(File file, String key) {
        try {
            // key.getBytes() uses the platform charset, and AES accepts only a resulting length of
            // 16, 24 or 32 bytes.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher =
                    Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            File tempFile = File.createTempFile("decrypted-" + key, ".bin");
            // The decrypted copy is scheduled for removal on exit, so callers must finish with it
            // before then.
            tempFile.deleteOnExit();
            try (InputStream inputStream = Files.newInputStream(file.toPath());
                 OutputStream outputStream = Files.newOutputStream(tempFile.toPath())) {
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // update can hold bytes back until a full block is available, so a single
                    // chunk may produce no output.
                    byte[] updatedData = cipher.update(buffer, 0, read);
                    if (updatedData != null) {
                        outputStream.write(updatedData);
                    }
                }
                // doFinal removes the padding and throws if the input is not block aligned or
                // correctly padded.
                byte[] finalData = cipher.doFinal();
                if (finalData != null) {
                    outputStream.write(finalData);
                }
            }
            return tempFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String digestHex16(String input) {
        try {
            byte[] digestedBytes = MessageDigest.getInstance("")
                    .digest(input.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte digestedByte : digestedBytes) {
                // Masking to 0..255 and zero-padding keeps each byte at exactly two hex digits;
                // for example, 0x0A becomes 0a.
                String hex = Integer.toHexString(digestedByte & 0xFF);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString().substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

}
