/*
 * Keeps at most 32 bitmaps in one static least-recently-used cache shared by the whole process;
 * destroy empties it.
 */
package com.ixvatra.singleLoadImage;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Process-wide cache of single loaded images, keyed by URL.
 */
public class SingleImageCache {

	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(32);

	/**
	 * Drops every cached image.
	 */
	public static void destroy() {
		sCache.evictAll();
	}
}
