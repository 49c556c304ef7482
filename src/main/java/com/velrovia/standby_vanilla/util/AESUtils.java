/*
 * Encrypts a UTF-8 string with AES-GCM under a 128-bit key created on first use, putting a fresh
 * random 12-byte IV in front of each result.
 */
package com.velrovia.standby_vanilla.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM encryption with a key generated once per process; the result (IV + ciphertext) is
 * Base64 on one line, as it travels in a header.
 */
public final class AESUtils {
    /**
     * Set on the first call to key() and kept only in this field for the life of the process.
     */
    private static SecretKey sKey;

    /**
     * Synchronized so two threads encrypting at once cannot each generate a different key.
     */
    private static synchronized SecretKey key() throws Exception {
        if (sKey == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            sKey = generator.generateKey();
        }
        return sKey;
    }

    public static String encrypt(String plain) throws Exception {
        // A new random IV on every call, since GCM must not reuse an IV with the same key.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the tag length in bits, so doFinal appends a 16-byte tag to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // For a 5-byte input: 12 IV + 5 ciphertext + 16 tag = 33 bytes, which Base64 turns into 44
        // characters.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
