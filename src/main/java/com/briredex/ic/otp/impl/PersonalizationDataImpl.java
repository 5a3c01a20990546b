/*
 * Holds hex-decoded personalization inputs and the transaction counter, and recovers the master
 * key on demand. Each getMasterKey call derives an AES key from the PIN with PBKDF2, decrypts the
 * stored key, and widens it to 24 bytes for triple DES. The constructor accepts only
 * PBKDF2WithHmacSHA1 and AES/CBC/PKCS5Padding, and requires salt, iteration count, key length and
 * IV.
 */
package com.briredex.ic.otp.impl;

import com.briredex.ic.codec.Hex;
import com.briredex.ic.otp.PersonalizationData;

import java.security.GeneralSecurityException;
import java.util.Map;

import org.apache.commons.codec.DecoderException;

public class PersonalizationDataImpl implements PersonalizationData {

    public static final String PBKDF2_WITH_HMAC_SHA1 = "PBKDF2WithHmacSHA1";
    public static final String AES_CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding";
    private byte[] encryptedKey;
    private final String pin;
    private int transactionCounter;
    private byte[] salt;
    private int iterationCount;
    private int keyLength;
    private byte[] initialVector;

    /**
     * All presence checks run before any parameter is decoded. Bad hex fails with
     * DecoderException; an iterationCount or keyLength that is not a valid int fails with
     * NumberFormatException.
     */
    public PersonalizationDataImpl(String encryptedKey, String pin, int transactionCounter,
                                   Map<String, String> keyDerivationParams,
                                   Map<String, String> cipherParams) throws DecoderException {
        this.encryptedKey = Hex.decodeHex(encryptedKey.toCharArray());
        this.pin = pin;
        this.transactionCounter = transactionCounter;

        if (!PBKDF2_WITH_HMAC_SHA1.equals(keyDerivationParams.get("algorithm"))) {
            throw new UnsupportedOperationException("Only PBKDF2WithHmacSHA1 PBE algorithm is supported");
        }
        if (keyDerivationParams.get("salt") == null) {
            throw new IllegalStateException("Salt should not be null");
        }
        if (keyDerivationParams.get("iterationCount") == null) {
            throw new IllegalStateException("Iteration counter should not be null");
        }
        if (keyDerivationParams.get("keyLength") == null) {
            throw new IllegalStateException("Key length should not be null");
        }
        if (!AES_CBC_PKCS5_PADDING.equals(cipherParams.get("algorithm"))) {
            throw new UnsupportedOperationException("Only AES/CBC/PKCS5Padding cipher is supported");
        }
        if (cipherParams.get("iv") == null) {
            throw new IllegalStateException("Initial vector should not be null");
        }
        this.salt = Hex.decodeHex(keyDerivationParams.get("salt").toCharArray());
        this.iterationCount = Integer.parseInt(keyDerivationParams.get("iterationCount"));
        this.keyLength = Integer.parseInt(keyDerivationParams.get("keyLength"));
        this.initialVector = Hex.decodeHex(cipherParams.get("iv").toCharArray());
    }

    @Override
    public byte[] getMasterKey() throws CipherException {

        byte[] decrypted;
        try {
            // The key is derived again on every call; a wrong PIN typically surfaces as a padding
            // error, wrapped in CipherException.
            decrypted = new PbeAESDecryptor(pin, salt, iterationCount, keyLength, initialVector).decrypt(encryptedKey);
        } catch (GeneralSecurityException e) {
            throw new CipherException("Failed to decrypt master key", e);
        }
        return this.prepare3DesKey(decrypted);
    }

    @Override
    public int getTransactionCounter() {
        return transactionCounter;
    }

    @Override
    public void setTransactionCounter(int transactionCounter) {
        this.transactionCounter = transactionCounter;
    }

    /**
     * A 24-byte key is returned unchanged. A 16-byte key K1||K2 becomes K1||K2||K1 by appending
     * its first 8 bytes (triple DES keying option 2). Any other length throws
     * IllegalArgumentException.
     */
    private byte[] prepare3DesKey(byte[] key) {
        if (key.length == 24) {
            return key;
        }
        if (key.length != 16) {
            throw new IllegalArgumentException("Provided key of length " + key.length + " is not 2-DES nor 3-DES");
        }
        byte[] double2des = new byte[24];
        System.arraycopy(key, 0, double2des, 0, 16);
        System.arraycopy(key, 0, double2des, 16, 8);
        return double2des;
    }
}
