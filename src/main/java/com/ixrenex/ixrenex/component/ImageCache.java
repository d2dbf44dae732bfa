/*
 * A single static map serves the whole process. setImage replaces the entry under a key, and an
 * entry's bitmap can disappear when the system reclaims it.
 */
package com.ixrenex.ixrenex.component;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * In-memory bitmap cache keyed by a string (the image URI). Bitmaps are held by soft references,
 * so the system may reclaim them when memory runs short. The methods are synchronized because the
 * download tasks call them from their background threads.
 */
public class ImageCache {

	private static HashMap<String, SoftReference<Bitmap>> mCache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * キャッシュから画像を取得
	 * @param key
	 * @return null when nothing is stored under the key or the bitmap was reclaimed
	 */
	public static synchronized Bitmap getImage(String key) {
		SoftReference<Bitmap> ref = mCache.get(key);
		// A reclaimed bitmap gives null just as a missing key does, so a caller has to reload in
		// either case.
		return ref == null ? null : ref.get();
	}

	/**
	 * キャッシュに画像を保存
	 * @param key
	 * @param bitmap
	 */
	public static synchronized void setImage(String key, Bitmap bitmap) {
		// Storing under an existing key replaces the older reference.
		mCache.put(key, new SoftReference<Bitmap>(bitmap));
	}
}
