package com.briredex.ic.otp;

import com.briredex.ic.otp.impl.CipherException;

/**
 * Personalization Data.
 *
 * Holds personalization data.
 * The implementations are pluggable by applications to facilitate different ways persisted personalization data
 * should be preserved.
 * 
 */
public interface PersonalizationData {

	/**
	 * Returns issuer (inner) transaction counter
	 *
	 * @return The value of the issuer transaction counter
	 */
	public int getTransactionCounter();

	/**
	 * Sets the value of the issuer (inner) transaction counter
	 *
	 * @param transactionCounter the value to be set
	 */
	public void setTransactionCounter(final int transactionCounter);

	/**
	 * Returns master key (DES EDE) used for the calculation of OTP.
	 *
	 * @return The value of the master Key
	 * @throws CipherException failed to generate key
	 */
	public byte[] getMasterKey() throws CipherException;
}
