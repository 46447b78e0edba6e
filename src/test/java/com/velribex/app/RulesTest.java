/*
 * Unit checks of the plain rules, run without the Robolectric runner. They cover SitePolicy's
 * origin trust, admin path test, file name cleaning and mime list. They also cover
 * CredentialCipher's sealing and opening, and CredentialStore's bounds on login and password.
 */
package com.velribex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.GeneralSecurityException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;

public class RulesTest {
    @Test
    public void sitePolicyTrustsOnlyTheExactHttpsOriginAndFindsAdminPaths() {
        // An explicit :443 is the default HTTPS port, so this URL counts as the same origin.
        assertTrue(SitePolicy.trusted("https://shopledger.example:443/workspace"));
        // Each is refused: plain http, another port, a subdomain, user info, a broken percent
        // escape, and null.
        for (String url : new String[]{"http://shopledger.example/", "https://shopledger.example:8443/",
            "https://a.shopledger.example/", "https://u@shopledger.example/", "https://shopledger.example/%", null}) {
            assertFalse(url, SitePolicy.trusted(url));
        }
        assertTrue(SitePolicy.admin("https://shopledger.example/admin"));
        assertTrue(SitePolicy.admin("https://shopledger.example/admin/users"));
        // Only /admin as a whole path segment counts, so /administrator does not.
        assertFalse(SitePolicy.admin("https://shopledger.example/administrator"));
        assertFalse(SitePolicy.admin("https://example.com/admin"));
    }

    @Test
    public void sitePolicyMakesSafeNamesAndAllowsListedMimeTypes() {
        assertEquals("a_b_c", SitePolicy.safeName("a/b:c"));
        assertEquals("download", SitePolicy.safeName("   "));
        assertEquals("download", SitePolicy.safeName(null));
        // A 300-character name is cut to 120 characters.
        assertEquals(120, SitePolicy.safeName("x".repeat(300)).length());
        // The mime is trimmed, lowercased and stripped of its parameters before the list check.
        assertEquals("text/csv", SitePolicy.allowedMime(" Text/CSV; charset=utf-8"));
        assertNull(SitePolicy.allowedMime(";"));
        assertNull(SitePolicy.allowedMime("text/html"));
        assertNull(SitePolicy.allowedMime(null));
    }

    @Test
    public void credentialCipherOpensOnlyItsOwnUntouchedEnvelope() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        SecretKey key = generator.generateKey();
        byte[][] sealed = CredentialCipher.encrypt(key, "secret".getBytes());
        // sealed[0] is the 12-byte IV, and sealed[1] holds the sealed bytes.
        assertEquals(12, sealed[0].length);
        assertArrayEquals("secret".getBytes(), CredentialCipher.decrypt(key, sealed[0], sealed[1]));
        // One flipped bit must fail to open; it is flipped back so the next checks use intact
        // data.
        sealed[1][0] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> CredentialCipher.decrypt(key, sealed[0], sealed[1]));
        sealed[1][0] ^= 1;
        assertThrows(GeneralSecurityException.class,
            () -> CredentialCipher.decrypt(generator.generateKey(), sealed[0], sealed[1]));
        // A 16-byte IV, a 15-byte body and a 4097-byte body are all rejected, even with the right
        // key.
        assertThrows(GeneralSecurityException.class, () -> CredentialCipher.decrypt(key, new byte[16], sealed[1]));
        assertThrows(GeneralSecurityException.class, () -> CredentialCipher.decrypt(key, sealed[0], new byte[15]));
        assertThrows(GeneralSecurityException.class, () -> CredentialCipher.decrypt(key, sealed[0], new byte[4097]));
    }

    @Test
    public void credentialRulesBoundLoginAndPassword() {
        // The cases bound logins at 3 to 100 characters with no spaces and passwords at 10 to 128;
        // each false case sits one step past a bound or adds a space.
        assertTrue(CredentialStore.valid("a.b", "p".repeat(10)));
        assertTrue(CredentialStore.valid("x".repeat(100), "p".repeat(128)));
        assertFalse(CredentialStore.valid("ab", "p".repeat(10)));
        assertFalse(CredentialStore.valid("x".repeat(101), "p".repeat(10)));
        assertFalse(CredentialStore.valid("a b", "p".repeat(10)));
        assertFalse(CredentialStore.valid("abc", "p".repeat(9)));
        assertFalse(CredentialStore.valid("abc", "p".repeat(129)));
    }
}
