/*
 * Low-level helpers for the generators: packing decimal strings into BCD, turning an int into
 * big-endian bytes, and computing a retail-style MAC. The MAC chains single-DES blocks under the
 * first key and finishes with a decrypt-then-encrypt step under the second.
 */
package com.briredex.ic.otp.impl;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * An internal utility class to help with cipher.
 */
class CipherUtils {

	/**
	 * Right-aligns the digits with leading zero nibbles and keeps only the last length*2 digits of
	 * a longer value. For example, "123" with length 2 gives 0x01 0x23, and null gives all zeros.
	 */
	public static byte[] dec2bcd(final String val, final int length) {
		final byte[] bcd = new byte[length];
		if (val == null) {
			return bcd;
		}
		final int digits = length * 2;
		// leading zero nibbles; a longer value keeps only its last digits
		int padding = digits - val.length();
		int valIndex = 0;
		if (padding < 0) {
			valIndex = -padding;
			padding = 0;
		}
		int digit = 0;
		int byteIndex = 0;
		boolean high = true;
		for (int n = 0; n < digits; n++) {
			if (padding == 0) {
				digit = Character.digit(val.charAt(valIndex), 10);
				valIndex++;
			} else {
				padding--;
			}
			if (high) {
				bcd[byteIndex] = (byte) (digit << 4);
			} else {
				bcd[byteIndex] |= digit;
				byteIndex++;
			}
			high = !high;
		}

		return bcd;
	}

	public static byte[] int2bytes(final int i) {
		// Big-endian, so 194 gives 00 00 00 C2.
		return ByteBuffer.allocate(4).putInt(i).array();
	}

	public static byte[] generateANSI_X_9_19_MAC(final byte[] data, final byte[] wk) throws GeneralSecurityException {
		final DESKeySpec dks1 = new DESKeySpec(Arrays.copyOfRange(wk, 0, 8));
		final DESKeySpec dks2 = new DESKeySpec(Arrays.copyOfRange(wk, 8, 16));

		final SecretKey key1 = SecretKeyFactory.getInstance("DES").generateSecret(dks1);
		final SecretKey key2 = SecretKeyFactory.getInstance("DES").generateSecret(dks2);

		final Cipher cipher1 = Cipher.getInstance("DES/ECB/NoPadding");
		cipher1.init(Cipher.ENCRYPT_MODE, key1);

		final Cipher cipher2 = Cipher.getInstance("DES/ECB/NoPadding");
		cipher2.init(Cipher.DECRYPT_MODE, key2);

		return cipher1.doFinal(cipher2.doFinal(processMAC(data, cipher1)));
	}

	private static byte[] processMAC(final byte[] data, final Cipher cipher) throws GeneralSecurityException {
		byte[] result = new byte[8];
		// Each 8-byte chunk is XORed into the running block, which is then encrypted. A short last
		// chunk XORs only its own bytes, which acts as zero padding, and empty data leaves eight
		// zero bytes.
		for (int offset = 0, length = data.length; (length - offset) > 0; ) {
			final int blockLength = Math.min(length - offset, 8);
			for (int i = 0; i < blockLength; i++) {
				result[i] = (byte) (result[i] ^ data[offset]);
				++offset;
			}
			result = cipher.doFinal(result);
		}

		return result;
	}
}
