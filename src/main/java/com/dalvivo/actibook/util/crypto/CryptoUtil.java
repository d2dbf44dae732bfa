/*
 * Builds the AES encrypter for the encrypted cache from a key string, hashing the string so that a
 * key of any length yields a key of valid size.
 */
package com.dalvivo.actibook.util.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	private static final int BUFFER_SIZE = 1024;

	/**
	 * Returns an AES encrypter for the given key string (the device id). The 128-bit AES key is the
	 * MD5 digest of the key's UTF-8 bytes, so the same string always gives the same key.
	 */
	public static AESEncrypter getEncrypter(String key) {
		try {
			// The MD5 digest is 16 bytes, which is exactly an AES-128 key.
			byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			SecretKey secretKey = new SecretKeySpec(keyBytes, "AES");
			return new AESEncrypter(secretKey, BUFFER_SIZE);
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so these checked exceptions are
			// rethrown unchecked instead of being handled.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
