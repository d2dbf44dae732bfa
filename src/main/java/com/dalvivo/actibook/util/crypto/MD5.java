/*
 * Hashes a byte array with MD5 and renders the digest as lower-case hexadecimal text.
 */
package com.dalvivo.actibook.util.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * Returns the MD5 digest of the data as 32 lower-case hex characters, so the result can be
	 * used in a file name.
	 */
	public static String hashByte2MD5(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(data);
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// & 0xff turns the signed byte into the range 0 to 255, so -1 prints as ff rather
				// than ffffffff, and %02x pads 10 to 0a.
				buf.append(String.format("%02x", digest[i] & 0xff));
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
