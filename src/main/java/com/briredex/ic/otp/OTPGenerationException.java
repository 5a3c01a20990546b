/*
 * Checked exception that the generators throw when a code cannot be computed, optionally wrapping
 * the underlying cause.
 */
package com.briredex.ic.otp;

/**
 * An exception indicating a failure to generate OTP.
 */
public class OTPGenerationException extends Exception {

	/**
	 * Constructor with message
	 *
	 * @param message message string
	 */
	public OTPGenerationException(final String message) {
		super(message);
	}

	/**
	 * Constructor with message and cause
	 *
	 * @param message message string
	 * @param cause cause
	 */
	public OTPGenerationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
