/*
 * Interface for one-time password generation, with or without a challenge, amount and currency.
 */
package com.briredex.ic.otp;

/**
 * OTP (One Time Password) Generator.
 */
public interface OTPGenerator {

    String generateOTP() throws OTPGenerationException;

    String generateOTP(int challenge) throws OTPGenerationException;

    String generateOTP(int challenge, long amount, int currency) throws OTPGenerationException;
}
