package com.weldator.lock.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

    /**
     * AES/ECB/NoPadding with the lock's 16-byte key. mode is Cipher's own: 1 encrypts, 2
     * decrypts. Returns null when it cannot, e.g. without a key or for a length that is not a
     * multiple of 16.
     */
    public static byte[] Encrypt(byte[] data, int mode, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            WeldatorLog.e("Encrypt: " + e);
            return null;
        }
    }
}
