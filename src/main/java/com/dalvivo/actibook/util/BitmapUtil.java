/*
 * Turns a bitmap into the bytes of an encoded image held in memory, in whatever format the caller
 * picks.
 */
package com.dalvivo.actibook.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

	/**
	 * Compresses the bitmap in the given format at full quality and returns the bytes. A null
	 * bitmap throws; every caller catches it.
	 */
	public static byte[] bmp2data(Bitmap bmp, Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 is the highest setting; a lossless format such as PNG ignores the quality
		// value.
		bmp.compress(format, 100, out);
		return out.toByteArray();
	}
}
