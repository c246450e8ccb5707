/*
 * Turns a password into an AES key with PBKDF2, then encrypts text to Base64 and decrypts that
 * Base64 back, with the cipher transformation and IV chosen by the caller. The salt is a fixed
 * constant, so deriveKey is deterministic: one password always yields one key. That lets a stored
 * cipher text be decrypted later by deriving the key again from the same password.
 */
package com.pelbevik.braina.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored credential. The AES key is derived from a password, so the same password
 * always gives the same key.
 */
public class CryptoUtil {
    private static final byte[] SALT = "com.pelbevik.braina".getBytes(StandardCharsets.UTF_8);

    public static SecretKey deriveKey(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // 10000 PBKDF2 iterations with a 256-bit output: the 32 derived bytes become the key, so
        // the cipher runs as AES-256.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), SALT, 10000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /** Returns the cipher text as Base64. */
    public static String encrypt(String transformation, String plainText, SecretKey key, byte[] iv)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        // NO_WRAP keeps the Base64 on one line for storing in a preference; decrypt's DEFAULT
        // decoding accepts that form.
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /** Takes the Base64 cipher text that encrypt returns. */
    public static String decrypt(String transformation, String cipherText, SecretKey key, byte[] iv)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
