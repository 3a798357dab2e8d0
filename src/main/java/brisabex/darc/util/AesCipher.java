/*
 * Encrypts strings with AES-128 in CBC mode and decrypts them back. A fresh random IV is stored in
 * front of the ciphertext, so the output is 16 bytes longer than the padded text.
 */
package brisabex.darc.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES (CBC, PKCS5 padding) with a 128-bit key derived from a string; the IV leads the output. */
public class AesCipher {
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec keyOf(String key) throws Exception {
        // The key is the first 16 bytes of the SHA-256 digest of the key string's UTF-8 bytes, so
        // a string of any length gives a 128-bit key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static byte[] encrypt(String key, String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyOf(key), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Layout: bytes 0 to 15 hold the IV, followed by the ciphertext; e.g. a 5-byte text pads
        // to 16 bytes, giving 32 in all.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + body.length);
        System.arraycopy(body, 0, result, IV_LENGTH, body.length);
        return result;
    }

    public static byte[] decrypt(String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is read back from the first 16 bytes and only the rest is deciphered; data
        // shorter than 16 bytes makes IvParameterSpec throw.
        cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
