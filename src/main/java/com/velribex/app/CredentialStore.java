/*
 * Keeps one login and password in app-private preferences, encrypted through CredentialCipher
 * under an AES key held in the Android keystore. save validates the pair, serialises it to JSON,
 * encrypts it and commits the Base64 IV and ciphertext, and load reverses those steps. Any failure
 * while loading wipes both the preferences and the key, so a bad entry is discarded rather than
 * retried.
 */
package com.velribex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

final class CredentialStore {
    private static final String ALIAS = "amar_dokan_credentials_v1";
    private final SharedPreferences prefs;

    CredentialStore(Context context) {
        prefs = context.getSharedPreferences("amar_secure_login", Context.MODE_PRIVATE);
    }

    private KeyStore keyStore() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        return keys;
    }

    /**
     * Returns the existing key. When there is none, a 256-bit GCM key is generated only if create
     * is true; otherwise null is returned.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore keys = keyStore();
        if (keys.containsAlias(ALIAS)) return (SecretKey) keys.getKey(ALIAS, null);
        if (!create) return null;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    /**
     * Login needs 3 to 100 characters from letters, digits and _ . @ + -, and the password 10 to
     * 128 chars. For example, "ab" or a 9-character password fails.
     */
    static boolean valid(String login, String password) {
        return login.matches("[a-zA-Z0-9_.@+\\-]{3,100}") && password.length() >= 10 && password.length() <= 128;
    }

    void save(String login, String password) throws Exception {
        if (!valid(login, password)) throw new IllegalArgumentException();
        JSONObject body = new JSONObject().put("login", login).put("password", password);
        byte[][] enc = CredentialCipher.encrypt(key(true), body.toString().getBytes(StandardCharsets.UTF_8));
        boolean stored = prefs.edit()
            .putString("iv", Base64.encodeToString(enc[0], Base64.NO_WRAP))
            .putString("data", Base64.encodeToString(enc[1], Base64.NO_WRAP))
            .commit();
        // commit writes synchronously and reports failure, which becomes an IOException so callers
        // never assume the credentials were kept.
        if (!stored) throw new IOException();
    }

    JSONObject load() throws Exception {
        String encodedData = prefs.getString("data", null);
        String encodedIv = prefs.getString("iv", null);
        if (encodedData == null || encodedIv == null) return null;
        try {
            SecretKey credentialKey = key(false);
            // A missing key means the data can no longer be decrypted, so it is handled like
            // corruption.
            if (credentialKey == null) throw new GeneralSecurityException();
            byte[] plaintext = CredentialCipher.decrypt(
                credentialKey,
                Base64.decode(encodedIv, Base64.DEFAULT),
                Base64.decode(encodedData, Base64.DEFAULT)
            );
            JSONObject credentials = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
            Arrays.fill(plaintext, (byte) 0);
            // Decrypted content is held to the same rules as save, so a missing field fails here.
            if (!valid(credentials.optString("login"), credentials.optString("password"))) {
                throw new GeneralSecurityException();
            }
            return credentials;
        } catch (Exception corruptedOrRevoked) {
            // If clearing itself fails, its exception escapes load instead of null being returned.
            clear();
            return null;
        }
    }

    void clear() throws Exception {
        // Preferences are cleared before the key is deleted. If the commit fails, the key is kept
        // and an IOException is thrown.
        if (!prefs.edit().clear().commit()) throw new IOException();
        KeyStore keys = keyStore();
        if (keys.containsAlias(ALIAS)) keys.deleteEntry(ALIAS);
    }
}
