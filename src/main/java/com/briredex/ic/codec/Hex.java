/*
 * Passes byte-to-hex encoding and hex-to-byte decoding straight to commons-codec's Hex class,
 * letting its DecoderException reach the caller unchanged.
 */
package com.briredex.ic.codec;

import org.apache.commons.codec.DecoderException;

/**
 * Hexadecimal encoding and decoding, handed on to commons-codec.
 */
public final class Hex {

	private Hex() {
	}

	public static String encodeHexString(final byte[] data) {
		return org.apache.commons.codec.binary.Hex.encodeHexString(data);
	}

	public static byte[] decodeHex(final char[] data) throws DecoderException {
		return org.apache.commons.codec.binary.Hex.decodeHex(data);
	}
}
