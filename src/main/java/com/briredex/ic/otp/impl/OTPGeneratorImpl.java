/*
 * Turns a numeric challenge, and optionally an amount and currency, into a decimal one-time
 * password. The challenge is packed as BCD and combined with the counter into the input for
 * createWK. The resulting key drives an ANSI X9.19 MAC over a 40-byte transaction record built
 * from a static template. The OTP joins an amount flag, the low counter byte and the first two MAC
 * bytes into one number.
 */
package com.briredex.ic.otp.impl;

import com.briredex.ic.codec.Hex;
import com.briredex.ic.otp.InvalidChallengeException;
import com.briredex.ic.otp.OTPGenerationException;
import com.briredex.ic.otp.OTPGenerator;
import com.briredex.ic.otp.PersonalizationData;

import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OTPGeneratorImpl extends GeneratorBase implements OTPGenerator {

    /**
     * Eight decimal digits at most, so the challenge fits the 4-byte BCD field used below.
     */
    public static final int MIN_CHALLENGE = 0;
    public static final int MAX_CHALLENGE = 99999999;
    /**
     * Template that prepareTransactionData copies on every call, overwriting bytes 0-5 (amount),
     * 19-20 (currency), 25-28 (challenge) and 31-32 (counter); all other bytes are kept.
     */
    private static byte[] mma_td = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x80, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00,
            0x00, 0x03, (byte) 0xa4, 0x30, 0x06, (byte) 0x80, 0x00, 0x00
    };
    private final Logger logger = LoggerFactory.getLogger(OTPGeneratorImpl.class);

    public OTPGeneratorImpl(PersonalizationData personalizationData) {
        super(personalizationData);
    }

    @Override
    public String generateOTP() throws OTPGenerationException {
        return generateOTP(0, 0L, 0);
    }

    @Override
    public String generateOTP(int challenge) throws OTPGenerationException {
        return generateOTP(challenge, 0L, 0);
    }

    @Override
    public String generateOTP(int challenge, long amount, int currency) throws OTPGenerationException {
        if (challenge > MAX_CHALLENGE || challenge < MIN_CHALLENGE) {
            throw new InvalidChallengeException("Challenge '" + challenge + "' does not fit [" + MIN_CHALLENGE
                    + ".." + MAX_CHALLENGE + "]");
        }
        byte[] unpredictedNumber = CipherUtils.dec2bcd(Integer.toString(challenge), 4);
        logger.debug("BCD Unpredicted Number: {} = [{}]", challenge, Hex.encodeHexString(unpredictedNumber));

        // Key derivation data: bytes 0-1 take bytes 2-3 of int2bytes(prepareTransactionCounter()),
        // bytes 2-3 stay zero, and bytes 4-7 hold the BCD challenge.
        byte[] kdd = new byte[8];
        System.arraycopy(unpredictedNumber, 0, kdd, 4, 4);
        System.arraycopy(CipherUtils.int2bytes(prepareTransactionCounter()), 2, kdd, 0, 2);

        byte[] wk;
        try {
            wk = createWK(kdd);
        } catch (CipherException ce) {
            throw new OTPGenerationException("Failed to create data transaction key", ce);
        }

        byte[] request;
        boolean isAmountBased;
        try {
            // Only a positive amount selects the amount-based cryptogram; zero or a negative
            // amount takes the plain path, and currency is then ignored.
            if (amount > 0) {
                isAmountBased = true;
                byte[] amountBCD = CipherUtils.dec2bcd(Long.toString(amount), 6);
                logger.debug("BCD Amount: {} = [{}]", amount, Hex.encodeHexString(amountBCD));
                byte[] currencyBCD = CipherUtils.dec2bcd(Integer.toString(currency), 2);
                logger.debug("BCD Currency: {} = [{}]", currency, Hex.encodeHexString(currencyBCD));
                request = generateApplicationRequestCryptogram(wk, unpredictedNumber, amountBCD, currencyBCD);
            } else {
                isAmountBased = false;
                request = generateApplicationRequestCryptogram(wk, unpredictedNumber, null, null);
            }
        } catch (CipherException ce) {
            throw new OTPGenerationException("Failed to generate Application Request Cryptogram", ce);
        }
        // Null means the MAC was not 8 bytes long.
        if (request == null) {
            throw new OTPGenerationException("Generated null Application Request Cryptogram");
        }
        byte[] atc = CipherUtils.int2bytes(getTransactionCounter());
        // Bit 24 is the amount flag, bits 16-23 the last counter byte, and bits 0-15 the first two
        // cryptogram bytes. For example, amount-based with atc[3] 0x05 and request 0x12 0x34 gives
        // 0x01051234, returned as "17109556". The value never exceeds 0x01FFFFFF, so the int
        // expression cannot overflow before widening.
        long otp = (isAmountBased ? 1 : 0) << 24
                | (atc[3] & 0xff) << 16
                | (request[0] & 0xff) << 8
                | (request[1] & 0xff);

        logger.debug("Application Transaction Counter: {}", (atc[2] & 0xff) << 8 | (atc[3] & 0xff));
        logger.debug("Unpredicted Number: {}", Hex.encodeHexString(unpredictedNumber));
        logger.debug("Request Cryptogram: {}", Hex.encodeHexString(request));

        return Long.toString(otp);
    }

    private byte[] generateApplicationRequestCryptogram(byte[] wk, byte[] unpredictedNumber, byte[] amount,
                                                        byte[] currency) throws
            CipherException {
        if (wk == null) {
            throw new IllegalArgumentException("OTP key is null");
        }
        if (unpredictedNumber == null) {
            throw new IllegalArgumentException("Unpredicted Number is null");
        }
        if (unpredictedNumber.length != 4) {
            throw new IllegalArgumentException("Unsupported Unpredicted Number length: expected 4, actual '" +
                    unpredictedNumber.length + "'");
        }
        byte[] data = prepareTransactionData(unpredictedNumber, amount, currency);
        logger.debug("Transaction Data: {}", Hex.encodeHexString(data));
        try {
            // A MAC of any length other than 8 becomes null, which the caller rejects; security
            // exceptions are rethrown as CipherException.
            byte[] mac = CipherUtils.generateANSI_X_9_19_MAC(data, wk);
            logger.debug("Application Request Cryptogram: {}", Hex.encodeHexString(mac));
            return mac.length == 8 ? mac : null;
        } catch (GeneralSecurityException e) {
            throw new CipherException("Failed to calculate ANSI X9.19 MAC for transaction data");
        }
    }

    private byte[] prepareTransactionData(byte[] unpredictedNumber, byte[] amount, byte[] currency) {
        // Copying keeps the shared static template unchanged between calls.
        byte[] transactionData = new byte[mma_td.length];
        System.arraycopy(mma_td, 0, transactionData, 0, mma_td.length);
        System.arraycopy(unpredictedNumber, 0, transactionData, 25, 4);
        System.arraycopy(CipherUtils.int2bytes(getTransactionCounter()), 2, transactionData, 31, 2);
        // When amount or currency is null, the template bytes at those positions stay as they are.
        if (amount != null) {
            System.arraycopy(amount, 0, transactionData, 0, 6);
        }
        if (currency != null) {
            System.arraycopy(currency, 0, transactionData, 19, 2);
        }
        return transactionData;
    }
}
