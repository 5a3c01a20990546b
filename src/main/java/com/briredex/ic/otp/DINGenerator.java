package com.briredex.ic.otp;

/**
 * DIN (Dynamic Identification Number) Generator.
 *
 * This provides implementation of proprietary
 * dynamic identification numbers (also known as DIN).
 */
public interface DINGenerator {
	/**
	 * Generate DINT (DIN where the last digits of the DIN represent the time part (T).
	 * The time part is the number of minutes since midnight UTC divided by 15.
	 */
	String generateTimeDIN() throws OTPGenerationException;

	/**
	 * Generate DIN plus counter (DINC) with C the 2 LS digits of the issuer transaction counter (inner transaction counter)
	 */
	String generateCounterDIN() throws OTPGenerationException;

	/**
	 * Generate both time and Counter based DIN.
	 *
	 * (Time and counter are provided)
	 */
	String generateTimeCounterDIN() throws OTPGenerationException;
}
