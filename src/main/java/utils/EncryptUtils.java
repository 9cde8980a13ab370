/*
 * Encrypts and decrypts strings with AES-GCM. The key is the first 16 bytes of the SHA-256 hash of
 * the key string's UTF-8 bytes, giving AES-128. `encrypt` prepends a fresh random 12-byte IV, and
 * `decrypt` reads it back from the same place, so the two methods must agree on `IV_LENGTH`.
 */
package utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a key derived from the given key string; the text comes out as Base64 of the
 * random IV followed by the cipher text.
 */
public class EncryptUtils {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * A 16-byte authentication tag is appended to the cipher text. For example, "s3cret" (6 bytes)
     * becomes 12 + 6 + 16 = 34 bytes, which is 48 Base64 characters.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String text, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV per call means the same text and key give a different result each time.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    public static String decrypt(String text, String key) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(text);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read from the first 12 decoded bytes. A wrong key or altered data fails the
        // tag check in `doFinal` and throws a GeneralSecurityException instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // Truncating the 32-byte digest to 16 bytes selects AES-128.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
