/*
 * Checks the three DIN kinds against fixed expected values, using the shared test key and PIN at
 * counter 10 and a subclass that pins getCurrentDate so the time-based DINs repeat.
 */
package com.briredex.ic.otp.impl;

import static org.junit.Assert.assertEquals;

import com.briredex.ic.otp.DINGenerator;

import java.util.Date;

import org.junit.Test;

/** Expected values were computed apart from this code, from the MAC layout, with Python's cryptography. */
public class DINGeneratorImplTest {

    private final PersonalizationDataImpl data;
    private final DINGenerator generator;

    public DINGeneratorImplTest() throws Exception {
        data = PersonalizationDataImplTest.data(PersonalizationDataImplTest.ENCRYPTED_KEY, "1234", 10);
        generator = new DINGeneratorImpl(data) {
            @Override
            protected Date getCurrentDate() {
                return new Date(1797417000000L); // 2026-12-16 10:30 UTC, quarter-hour 42
            }
        };
    }

    @Test
    public void counterDin() throws Exception {
        assertEquals("945977", generator.generateCounterDIN());
        // The counter DIN consumes one counter step, from 10 to 11.
        assertEquals(11, data.getTransactionCounter());
    }

    @Test
    public void timeDin() throws Exception {
        assertEquals("498346", generator.generateTimeDIN());
        // The time DIN leaves the counter untouched.
        assertEquals(10, data.getTransactionCounter());
    }

    @Test
    public void timeCounterDin() throws Exception {
        // The combined time-and-counter DIN has eight digits, against six for the other two.
        assertEquals("53797758", generator.generateTimeCounterDIN());
    }
}
