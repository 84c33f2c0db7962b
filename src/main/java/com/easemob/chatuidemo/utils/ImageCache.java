/*
 * Keeps one process-wide LRU cache of bitmaps, created lazily by getInstance, with a budget of an
 * eighth of the heap in kilobytes.
 */
package com.easemob.chatuidemo.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory cache of chat thumbnails keyed by path, sized to an eighth of the heap.
 */
public class ImageCache {

	private static ImageCache sInstance;
	private final LruCache<String, Bitmap> cache;

	private ImageCache() {
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Kilobytes, matching the budget's unit; integer division counts a bitmap under 1
				// KB as 0.
				return value.getRowBytes() * value.getHeight() / 1024;
			}
		};
	}

	public static synchronized ImageCache getInstance() {
		if (sInstance == null) {
			sInstance = new ImageCache();
		}
		return sInstance;
	}

	public Bitmap get(String key) {
		return key == null ? null : cache.get(key);
	}

	public Bitmap put(String key, Bitmap bitmap) {
		return cache.put(key, bitmap);
	}
}
