/*
 * Streams bytes through AES ciphers built once from a single key: the constructor prepares one
 * encrypting and one decrypting Cipher, and encrypt and decrypt each copy an input stream to an
 * output stream in chunks of the configured buffer size, wrapping the output or the input in a
 * cipher stream. Both copy methods lock on the instance, so two calls on the same object never use
 * a cipher at the same time. Both close the streams they are given on success, and readAll gathers
 * a whole stream into a byte array.
 */
package com.dalvivo.actibook.util.crypto;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class AESEncrypter {

	private Cipher ecipher;
	private Cipher dcipher;
	private int mBufferSize;

	/**
	 * If getting or initialising a cipher fails, the exception is only logged, so the object is
	 * still built but a cipher field may be null or uninitialised.
	 */
	public AESEncrypter(SecretKey key, int bufferSize) {
		mBufferSize = bufferSize;

		try {
			ecipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			dcipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// Initialize the ciphers with the given key
			ecipher.init(Cipher.ENCRYPT_MODE, key);
			dcipher.init(Cipher.DECRYPT_MODE, key);

		} catch (NoSuchPaddingException e) {
			Log.w(this.getClass().toString(), e.getMessage());

		} catch (NoSuchAlgorithmException e) {
			Log.w(this.getClass().toString(), e.getMessage());

		} catch (InvalidKeyException e) {
			Log.w(this.getClass().toString(), e.getMessage());
		}
	}

	public void encrypt(InputStream in, OutputStream out) throws IOException {
		// The lock matters because each cipher keeps state between update calls within one stream.
		synchronized (this) {
			try {
				// Replacing the parameter routes the later close through the cipher wrapper, which
				// writes the final padded block and then closes the caller's stream.
				out = new CipherOutputStream(out, ecipher);
				// Bytes written to out will be encrypted
				// write the in to out
				byte[] buf = new byte[mBufferSize];
				int numRead = 0;
				// read returns -1 only at end of stream; a zero count writes nothing and the loop
				// continues.
				while ((numRead = in.read(buf)) >= 0) {
					out.write(buf, 0, numRead);
				}
				in.close();
				// need to close if writing to file
				out.close();

			} catch (IOException e) {
				Log.w(this.getClass().toString(), e.getMessage());
				e.printStackTrace();
				// The output is incomplete: close both streams and let the caller drop it.
				in.close();
				out.close();
				// Rethrowing after closing lets the caller see the failure, unlike decrypt.
				throw e;
			}
		}
	}

	/**
	 * On an IOException this method only logs, so the caller gets no exception and must judge from
	 * out whether the plaintext is complete; neither stream is closed on that path.
	 */
	public void decrypt(InputStream in, OutputStream out) {
		synchronized (this) {
			try {
				// Bytes read from in will be decrypted
				in = new CipherInputStream(in, dcipher);
				// write the in to out
				byte[] buf = new byte[mBufferSize];
				int numRead = 0;
				while ((numRead = in.read(buf)) >= 0) {
					out.write(buf, 0, numRead);
				}
				out.close();
				in.close();
			} catch (IOException e) {
				Log.e(this.getClass().toString(), e.getMessage());
				Log.e("error", this.getClass().toString() + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads to end of stream in 1 KB chunks and returns the collected bytes; any exception returns
	 * null instead of partial data, and the stream is left open.
	 */
	public byte[] readAll(InputStream inputStream) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		byte[] buf = new byte[1024];
		int len = 0;
		try {
			while ((len = inputStream.read(buf)) >= 0) {
				bout.write(buf, 0, len);
			}
		} catch (Exception e) {
			return null;
		}

		return bout.toByteArray();
	}
}
