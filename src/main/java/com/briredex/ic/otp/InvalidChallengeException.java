/*
 * Signals that the challenge given for OTP generation was rejected; as an OTPGenerationException,
 * it is also caught by handlers for that type.
 */
package com.briredex.ic.otp;

/**
 * Extends the OTPGenerationException but carries information that the
 * challenge passed to generateOTP was invalid.
 */
public class InvalidChallengeException extends OTPGenerationException {

	/**
	 * Constructor with message
	 *
	 * @param message message string
	 */
	public InvalidChallengeException(final String message) {
		super(message);
	}

	/**
	 * Constructor with message and cause
	 *
	 * @param message message string
	 * @param cause cause
	 */
	public InvalidChallengeException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
