package com.galvedex.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Field encryption with a key derived from a seed (the configured field encryption key). The same
 * text and seed always give the same ciphertext, because handles and e-mail addresses are looked up
 * by their ciphertext: the IV is a keyed hash of the text, stored ahead of the AES/CBC ciphertext.
 */
public final class CryptoUtils {

    /** The seed that ConfigurationImpl sets at start from the field encryption key. */
    public static String keyGenerationSeed;

    private CryptoUtils() {
    }

    public static void setKeyGenerationSeed(String seed) {
        keyGenerationSeed = seed;
    }

    public static String encrypt(String text, String seed) {
        if (text == null) {
            // Null passes through, so a null column stays null instead of turning into ciphertext.
            return null;
        }
        try {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            // The IV key and the AES key come from the same seed with different purpose strings,
            // so neither key reveals the other.
            mac.init(new SecretKeySpec(key(seed, "iv"), "HmacSHA256"));
            // AES blocks are 16 bytes, so only the first 16 bytes of the 32-byte HMAC serve as the
            // IV.
            byte[] iv = Arrays.copyOf(mac.doFinal(plain), 16);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(plain);
            // Stored layout is the 16-byte IV followed by the ciphertext. decrypt splits it the
            // same way, so changing it makes stored values unreadable.
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeBase64String(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public static String decrypt(String cipherText, String seed) {
        if (cipherText == null) {
            return null;
        }
        try {
            byte[] in = Base64.decodeBase64(cipherText);
            // A wrong seed or altered text usually fails the padding check and comes out as
            // IllegalStateException.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, seed, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }

    private static Cipher cipher(int mode, String seed, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key(seed, "aes"), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** A 128-bit key for one purpose, derived from the seed; a missing seed is refused. */
    private static byte[] key(String seed, String purpose) throws GeneralSecurityException {
        if (seed == null) {
            // Thrown as is, not wrapped, because it is not a GeneralSecurityException.
            throw new IllegalStateException("No field encryption key is set");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(purpose.getBytes(StandardCharsets.UTF_8));
        // SHA-256 over the purpose bytes followed by the seed bytes, cut to 16 bytes for AES-128.
        // Changing this derivation makes existing ciphertexts unreadable.
        return Arrays.copyOf(digest.digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
    }
}
