/*
 * Wraps javax.crypto AES in CBC mode without padding: both encrypt and decrypt go through one
 * helper, which builds the transformation name from the enum names (for example
 * "AES/CBC/NoPadding") and runs a single doFinal.
 */
package com.oblevex.justinmobile.obscured;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    public enum AesMode { CBC }

    public enum AesPadding { NoPadding }

    private static final int BLOCK_SIZE = 16;

    /**
     * The IV shared with the lock: a zero block, as the SSP session starts with.
     */
    public static byte[] generateIv() {
        return new byte[BLOCK_SIZE];
    }

    /**
     * Encrypts without padding, so the data length must be a multiple of 16 bytes, or doFinal
     * throws a GeneralSecurityException.
     */
    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, AesMode mode) throws GeneralSecurityException {
        return encrypt(data, key, iv, mode, AesPadding.NoPadding);
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, AesMode mode, AesPadding padding)
            throws GeneralSecurityException {
        return cipher(Cipher.ENCRYPT_MODE, data, key, iv, mode, padding);
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv, AesMode mode, AesPadding padding)
            throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE, data, key, iv, mode, padding);
    }

    private static byte[] cipher(int opMode, byte[] data, byte[] key, byte[] iv, AesMode mode, AesPadding padding)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/" + mode.name() + "/" + padding.name());
        // The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws; each call builds
        // a new Cipher, so calls do not share cipher state.
        cipher.init(opMode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
