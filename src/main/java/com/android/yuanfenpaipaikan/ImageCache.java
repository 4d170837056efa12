package com.android.yuanfenpaipaikan;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Process-wide memory cache of bitmaps by url. Soft references let the system reclaim them.
 */
public class ImageCache {
	private static ImageCache instance;
	private HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	public static synchronized ImageCache getInstance() {
		if (instance == null)
			instance = new ImageCache();
		return instance;
	}

	public synchronized Bitmap getBitmapFromCache(String url) {
		SoftReference<Bitmap> ref = cache.get(url);
		return ref == null ? null : ref.get();
	}

	public synchronized void addBitmapToCache(String url, Bitmap bmp) {
		cache.put(url, new SoftReference<Bitmap>(bmp));
	}
}
