/*
 * Keeps decoded bitmaps in one static LRU cache shared by every instance, with sizes in kilobytes:
 * the limit is an eighth of the heap maximum, and each entry counts its pixel bytes divided by
 * 1024.
 */
package com.tortarex.forumutil;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCacheHelper {
	// 所有实例共用一个缓存，占最大内存的1/8，以KB计
	private static LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
		}
	};

	/**
	 * A null bitmap or a key already present is ignored, so the first bitmap stored under a key
	 * stays.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (bitmap != null && getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
}
