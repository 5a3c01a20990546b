/*
 * Holds the personalization data shared by the OTP and DIN generators and gives them two
 * operations. One advances the stored transaction counter; the other derives a 16-byte work key
 * from 8 bytes of per-code data under the Triple-DES master key.
 */
package com.briredex.ic.otp.impl;

import com.briredex.ic.codec.Hex;
import com.briredex.ic.otp.PersonalizationData;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for OTP and DIN generator.
 */
public abstract class GeneratorBase {

	private final Logger logger = LoggerFactory.getLogger(GeneratorBase.class);

	private final PersonalizationData personalizationData;

	protected GeneratorBase(final PersonalizationData personalizationData) {
		this.personalizationData = personalizationData;
	}

	/**
	 * Generates the next value of ATC Counter value.
	 * Notice that we also update the ATC Counter in the personalization data since the next calculation of ATC Counter value
	 * should "know" what was the previous value in order to calculate the next one.
	 *
	 * @return The value of ATC (Application Transaction Counter).
	 * @throws IllegalStateException if ATC value is out of range.
	 */
	protected final int prepareTransactionCounter() {
		// The DIN data holds only two counter bytes, so 0xffff is the last allowed value; at 65535
		// the next call throws and the stored counter is left unchanged.
		int counter = this.personalizationData.getTransactionCounter() + 1;
		if (counter > 0xffff) {
			throw new IllegalStateException("Expired Application Transaction Counter");
		}

		this.personalizationData.setTransactionCounter(counter);
		return counter;
	}

	protected final int getTransactionCounter() {
		return this.personalizationData.getTransactionCounter();
	}

	/**
	 * The work key is the Triple-DES ECB encryption of a 16-byte block made of two copies of
	 * rnd16, with the high nibble of byte 2 and the low nibble of byte 10 inverted.
	 */
	protected final byte[] createWK(final byte[] rnd16) throws CipherException {
		Cipher macCipher = null;

		if (rnd16.length != 8) {
			throw new IllegalArgumentException("Unsupported Random Data length: expected 8, actual '" + rnd16.length + "'");
		}

		try {
			final byte[] masterKeyBytes = this.personalizationData.getMasterKey();
			if (masterKeyBytes == null) {
				// Thrown outside the GeneralSecurityException handler, so it reaches the caller
				// unwrapped.
				throw new IllegalStateException("Master Key is null");
			}

			// Fewer than 24 key bytes make this throw InvalidKeyException, which is reported as
			// CipherException.
			final DESedeKeySpec dks = new DESedeKeySpec(masterKeyBytes);

			final SecretKey key = SecretKeyFactory.getInstance("DESede").generateSecret(dks);
			macCipher = Cipher.getInstance("DESede/ECB/NoPadding");
			macCipher.init(Cipher.ENCRYPT_MODE, key);
			// The master key array is overwritten with zeros, so getMasterKey must return an array
			// the caller may destroy.
			Arrays.fill(masterKeyBytes, (byte) 0);
		} catch (final GeneralSecurityException e) {
			throw new CipherException("Failed to create master key cipher", e);
		}

		// Prepare DAT
		final byte[] dat = new byte[16];
		System.arraycopy(rnd16, 0, dat, 0, 8);
		dat[2] ^= 0xf0;
		System.arraycopy(rnd16, 0, dat, 8, 8);
		dat[10] ^= 0x0f;

		logger.debug("DAT: {}", Hex.encodeHexString(dat));

		// Perform Triple-DES encryption of DAT with Master Key
		final byte[] finalDtk;
		try {
			finalDtk = macCipher.doFinal(dat);
		} catch (final GeneralSecurityException e) {
			throw new CipherException("Failed to create DTK from DAT [" + Hex.encodeHexString(dat) + "]", e);
		} finally {
			// The block is wiped whether or not encryption succeeds.
			Arrays.fill(dat, (byte) 0);
		}

		return finalDtk;
	}

}
