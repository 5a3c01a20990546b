/*
 * Derives an AES key once at construction from a password, salt, iteration count and key length,
 * then decrypts AES/CBC/PKCS5Padding data with that key and a fixed IV. Derivation uses
 * PBKDF2WithHmacSHA1 unless another SecretKeyFactory name is passed.
 */
package com.briredex.ic.otp.impl;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PbeAESDecryptor {

    private static final String DEFAULT_KEY_DERIVATION = "PBKDF2WithHmacSHA1";
    private final String keyDerivation;
    private final int iterationCount;
    /**
     * Length in bits, as PBEKeySpec expects; 128 yields a 16-byte AES key.
     */
    private final int keyLength;
    private final Key key;
    private final byte[] initialVector;

    public PbeAESDecryptor(String password, byte[] salt, int iterationCount, int keyLength, byte[] initialVector)
            throws GeneralSecurityException {
        this(password, salt, DEFAULT_KEY_DERIVATION, iterationCount, keyLength, initialVector);
    }

    public PbeAESDecryptor(String password, byte[] salt, String keyDerivation, int iterationCount, int keyLength,
                           byte[] initialVector) throws GeneralSecurityException {
        // These fields must be assigned before generateKey runs, because buildKeySpec and
        // generateKey read them.
        this.keyDerivation = keyDerivation;
        this.iterationCount = iterationCount;
        this.keyLength = keyLength;
        this.key = generateKey(buildKeySpec(password, salt));
        this.initialVector = initialVector;
    }

    public byte[] decrypt(byte[] encrypted) throws GeneralSecurityException{
        IvParameterSpec ivSpec = new IvParameterSpec(initialVector);
        // Each call creates a new Cipher, so calls share no cipher state; a wrong password usually
        // shows up as a padding failure from doFinal.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key, ivSpec);
        return c.doFinal(encrypted);
    }

    private PBEKeySpec buildKeySpec(String password, byte[] salt) {
        return new PBEKeySpec(password.toCharArray(), salt, iterationCount, keyLength);
    }

    private Key generateKey(PBEKeySpec spec) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(keyDerivation);
        SecretKey secretKey = factory.generateSecret(spec);
        // Rewraps the derived bytes under the "AES" name for Cipher.init, then wipes the spec's
        // copy of the password.
        Key key = new SecretKeySpec(secretKey.getEncoded(), "AES");
        spec.clearPassword();
        return key;
    }
}
