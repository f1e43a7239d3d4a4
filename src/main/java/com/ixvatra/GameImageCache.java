/*
 * Keeps bitmaps in memory at two levels for Volley's ImageLoader, through one instance shared
 * across the process. putBitmap stores into a byte-bounded LruCache, and when that cache evicts an
 * entry, entryRemoved moves the bitmap into a map of soft references that the garbage collector
 * may clear under memory pressure. getBitmap looks in the LRU first, then in the soft map, and
 * removes soft entries whose bitmap has already been collected.
 */
package com.ixvatra;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;

/**
 * 本类实现ImageCache类，主要用于使图片缓存到内存中
 * 用于ImageLoader类
 *	使用方法：
 *	GameImageCache.getInstance(mContext);
 *	RequestQueue requestQueue = GameApplication.getInstance(mContext).getRequestQueueData();
 *	ImageLoader imageLoader = new ImageLoader(requestQueue, GameImageCache.getInstance(mContext));
 *	imageLoader.get(url, imageListener);
 * 也可以使用此类的实例作为ImageLoader的默认图片缓存器
 */
public class GameImageCache implements ImageLoader.ImageCache {
	private static final String TAG = "GameImageCache";
	private LruCache<String, Bitmap> mLruCache;
	private LinkedHashMap<String, SoftReference<Bitmap>> mHashMap;
	private static GameImageCache mInstance = null;
	
	/**
	 * 获取此类的实例
	 * @param ctx 上下文
	 * @return 此类的实例
	 */
	public static GameImageCache getInstance(Context ctx) {
		// Double-checked creation: only the Context passed on the first call is used to size the
		// cache, and later arguments are ignored.
		if (mInstance == null) {
			synchronized (GameImageCache.class) {
				if (mInstance == null) {
					mInstance = new GameImageCache(ctx);
				}
			}
		}
		return mInstance;
	}
	
	/*
	 * 只能通过getInstance来获得此类的实例
	 */
	private GameImageCache(Context ctx) {
		// 此类主要特点是加入了软引用作缓存机制
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = am.getMemoryClass();
		// 设置缓存大小：应用可用内存的八分之一（字节）
		int cacheSize = 1024 * 1024 * memoryClass / 8;
		// 重写LruCache的一些方法，主要用于使内存缓存满了后添加软缓存
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// 获取bitmap实际占用内存大小
				return value.getRowBytes() * value.getHeight();
			}
			
			@Override
			protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
				// Only evictions are moved to the soft map; an entry replaced by a put with the
				// same key is not kept.
				if (evicted) {
					// 此时添加到软引用中
					// 软引用可以保证内存不足时系统自动回收
					mHashMap.put(key, new SoftReference<Bitmap>(oldValue));
				}
			}
		};
		mHashMap = new LinkedHashMap<String, SoftReference<Bitmap>>();
	}

	@Override
	public Bitmap getBitmap(String key) {
		Bitmap b = mLruCache.get(key);
		if (b == null) {
			// 内存缓存未命中则在软引用中查找是否存在该图片
			// 软引用可能已被回收，所以需要检查一下
			SoftReference<Bitmap> sf = mHashMap.get(key);
			if (sf != null) {
				// A soft hit is returned without being put back into the LRU.
				b = sf.get();
				if (b == null) {
					// 这张图片被系统收回
					mHashMap.remove(key);
				}
			}
		}
		return b;
	}

	@Override
	public void putBitmap(String key, Bitmap bitmap) {
		// 添加到内存缓存中
		mLruCache.put(key, bitmap);
	}
	
}
