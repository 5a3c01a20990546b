/*
 * Tests PersonalizationDataImpl and supplies the fixtures the other test classes build their data
 * from. The class takes a hex wrapped key, a PIN, a counter and string maps of PBE and cipher
 * settings; getMasterKey unwraps the key with the PIN, a wrong PIN surfaces as CipherException,
 * and the constructor accepts only PBKDF2WithHmacSHA1 and AES/CBC/PKCS5Padding.
 */
package com.briredex.ic.otp.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

public class PersonalizationDataImplTest {

    /** Master key 0123456789abcdeffedcba9876543210 wrapped with PIN 1234 by openssl. */
    public static final String ENCRYPTED_KEY = "63dfb3b370f8fa75e6ddb4f33e823a1f167c2ab8ae753d8c89b758c6514b77c1";

    /**
     * Every value is a string, numbers included, as the constructor takes them; the salt is eight
     * bytes in hex.
     */
    static Map<String, String> pbeParams(String algorithm) {
        Map<String, String> params = new HashMap<>();
        params.put("algorithm", algorithm);
        params.put("salt", "0102030405060708");
        params.put("iterationCount", "1000");
        params.put("keyLength", "128");
        return params;
    }

    /**
     * The IV is sixteen bytes in hex, one AES block.
     */
    static Map<String, String> cipherParams(String algorithm) {
        Map<String, String> params = new HashMap<>();
        params.put("algorithm", algorithm);
        params.put("iv", "000102030405060708090a0b0c0d0e0f");
        return params;
    }

    /**
     * Fixes salt, iteration count, key length and IV so callers vary only the wrapped key, PIN and
     * counter.
     */
    public static PersonalizationDataImpl data(String encryptedKey, String pin, int transactionCounter) throws Exception {
        return new PersonalizationDataImpl(encryptedKey, pin, transactionCounter,
                pbeParams(PersonalizationDataImpl.PBKDF2_WITH_HMAC_SHA1),
                cipherParams(PersonalizationDataImpl.AES_CBC_PKCS5_PADDING));
    }

    @Test
    public void pinUnwrapsMasterKeyWideningTwoKeysToK1K2K1() throws Exception {
        byte[] k1k2k1 = Hex.decodeHex("0123456789abcdeffedcba98765432100123456789abcdef");
        // A sixteen-byte key comes back as twenty-four bytes, its first eight bytes repeated at
        // the end.
        assertArrayEquals(k1k2k1, data(ENCRYPTED_KEY, "1234", 0).getMasterKey());
        // the same master key wrapped in its 24-byte form comes back as is
        assertArrayEquals(k1k2k1, data("63dfb3b370f8fa75e6ddb4f33e823a1f"
                + "d1108a70eb176da25e9efadbdfa9f97c", "1234", 0).getMasterKey());
    }

    @Test
    public void wrongPinFailsToUnwrap() throws Exception {
        // Here a wrong PIN is an exception, whereas the plug-in answers it with a random decoy.
        assertThrows(CipherException.class, () -> data(ENCRYPTED_KEY, "0000", 0).getMasterKey());
    }

    @Test
    public void onlyPbkdf2AndAesCbcAreAccepted() {
        // Each map is checked on its own when the object is built: a SHA-256 PBE or a DESede
        // cipher is refused even when the other map is valid.
        assertThrows(UnsupportedOperationException.class, () -> new PersonalizationDataImpl(ENCRYPTED_KEY, "1234", 0,
                pbeParams("PBKDF2WithHmacSHA256"), cipherParams(PersonalizationDataImpl.AES_CBC_PKCS5_PADDING)));
        assertThrows(UnsupportedOperationException.class, () -> new PersonalizationDataImpl(ENCRYPTED_KEY, "1234", 0,
                pbeParams(PersonalizationDataImpl.PBKDF2_WITH_HMAC_SHA1), cipherParams("DESede/CBC/PKCS5Padding")));
    }
}
