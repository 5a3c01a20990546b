/*
 * Pins OTPGeneratorImpl's challenge and amount OTPs to precomputed values and checks how each call
 * moves the transaction counter held in the shared PersonalizationDataImpl.
 */
package com.briredex.ic.otp.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.briredex.ic.otp.InvalidChallengeException;
import com.briredex.ic.otp.OTPGenerator;

import org.junit.Test;

/** Expected values were computed apart from this code, from the MAC layout, with Python's cryptography. */
public class OTPGeneratorImplTest {

    private final PersonalizationDataImpl data;
    private final OTPGenerator generator;

    public OTPGeneratorImplTest() throws Exception {
        data = PersonalizationDataImplTest.data(PersonalizationDataImplTest.ENCRYPTED_KEY, "1234", 10);
        generator = new OTPGeneratorImpl(data);
    }

    @Test
    public void challengeOtpStepsTheCounter() throws Exception {
        assertEquals("757127", generator.generateOTP(12345678));
        assertEquals(11, data.getTransactionCounter());
    }

    @Test
    public void amountOtpSetsBit24() throws Exception {
        // The amount form takes the challenge, an amount and a currency code and yields eight
        // digits instead of six.
        assertEquals("17538398", generator.generateOTP(12345678, 1999L, 978));
    }

    @Test
    public void challengeOutsideEightDigitsIsRejectedWithoutCounting() {
        assertThrows(InvalidChallengeException.class, () -> generator.generateOTP(-1));
        assertThrows(InvalidChallengeException.class, () -> generator.generateOTP(100000000));
        // Validation runs before the counter is touched, so two rejected challenges leave it at
        // 10.
        assertEquals(10, data.getTransactionCounter());
    }

    @Test
    public void counterExpiresPast0xffff() throws Exception {
        data.setTransactionCounter(0xfffe);
        // A call starting at 0xfffe still succeeds and steps the counter to 0xffff, after which
        // generateOTP throws IllegalStateException.
        assertEquals("16712406", generator.generateOTP(1));
        assertThrows(IllegalStateException.class, () -> generator.generateOTP(1));
    }
}
