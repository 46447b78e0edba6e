/*
 * Encrypts and decrypts credential bytes with AES-GCM, mixing a fixed associated-data value into
 * both directions so a ciphertext authenticates only under that value and key.
 */
package com.velribex.app;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class CredentialCipher {
    // Associated data binding stored credentials to this login context
    private static final byte[] REALM = "https://shopledger.example/login:v1".getBytes(StandardCharsets.UTF_8);

    public static byte[][] encrypt(SecretKey key, byte[] plaintext) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(REALM);
        // Index 0 is the IV the provider chose during init; index 1 is the ciphertext with its tag
        // appended.
        return new byte[][]{cipher.getIV(), cipher.doFinal(plaintext)};
    }

    public static byte[] decrypt(SecretKey key, byte[] iv, byte[] ciphertext) throws GeneralSecurityException {
        // Envelopes with an IV other than 12 bytes, or shorter than a 16-byte tag, are refused
        // before any decryption.
        if (iv.length != 12 || ciphertext.length < 16 || ciphertext.length > 4096) {
            throw new GeneralSecurityException("Invalid credential envelope");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(REALM);
        return cipher.doFinal(ciphertext);
    }
}
