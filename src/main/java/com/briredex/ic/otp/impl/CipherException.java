/*
 * Checked exception for key or cipher failures, such as building the work key, carrying a message
 * and optionally the underlying security exception.
 */
package com.briredex.ic.otp.impl;

/**
 * An exception indicating general security error.
 */
public class CipherException extends Exception {
	/**
	 * Constructor with message
	 * @param message message string
	 */
	public CipherException(final String message) {
		super(message);
	}

	/**
	 * Constructor with message and cause
	 * @param message message string
	 * @param cause cause
	 */
	public CipherException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
