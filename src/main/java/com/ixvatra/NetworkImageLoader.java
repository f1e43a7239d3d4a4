/*
 * Loads images from URLs into views through the picture request queue that GameApplication
 * provides. Plain ImageViews go through Volley's ImageLoader backed by the shared GameImageCache.
 * RoundImageView and FadeImageView get a bare ImageRequest added straight to the same queue, with
 * no cache lookup in this code. Each public entry point builds its callbacks first and then hands
 * them to a synchronized worker overload. Every callback records the view's String tag when it is
 * built, and drops the result if the view's tag has changed by the time the answer arrives.
 */
package com.ixvatra;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.xu.xutvgame.view.FadeImageView;
import com.xu.xutvgame.view.RoundImageView;

import debug.XuDebug;

/**
 * 网络图片加载类
 *
 */
public class NetworkImageLoader {

	/**
	 * 加载网络图片的方法
	 * @param ctx
	 * @param imageView
	 * @param url
	 * @param defaultImageResId
	 * @param errorImageResId
	 */
	public static void startLoad(Context ctx, ImageView imageView, String url, int defaultImageResId, int errorImageResId){
		// Decodes within fixed 100 by 100 bounds, so callers that need a larger image must use the
		// overload that takes maxWidth and maxHeight.
		startLoad(ctx, imageView, url, 100, 100, defaultImageResId, errorImageResId);
	}

	public static void startLoad(Context ctx, ImageView imageView, String url, int maxWidth, int maxHeight, int defaultImageResId, int errorImageResId){
		// The listener is built here, before anything is queued, because it records the view's tag
		// at this moment and later compares against it.
		ImageLoader.ImageListener listener = getImageListener(imageView, defaultImageResId, errorImageResId);
		startLoad(ctx, imageView, listener, url, maxWidth, maxHeight, defaultImageResId, errorImageResId);
	}

	/**
	 * 加载网络图片的方法
	 * @param ctx
	 * @param roundImageView：圆形ImageView
	 * @param url
	 * @param maxWidth
	 * @param maxHeight
	 * @param defaultImageResId
	 * @param errorImageResId
	 */
	public static void startLoadRoundImage(Context ctx, RoundImageView roundImageView, String url, int maxWidth, int maxHeight, int defaultImageResId, int errorImageResId){
		// Both callbacks record the view's current tag now. The success one sets the bitmap, or
		// defaultImageResId for a null bitmap. The error one sets errorImageResId.
		Response.Listener<Bitmap> listener = getRoundViewResponListener(roundImageView, defaultImageResId, errorImageResId);
		Response.ErrorListener errorListener = getRoundViewErrorListener(roundImageView, defaultImageResId, errorImageResId);
		startLoadRoundImage(ctx, roundImageView, listener, errorListener, url, maxWidth, maxHeight, defaultImageResId, errorImageResId);
	}


	/**
	 * 加载网络图片的方法
	 * @param ctx
	 * @param fadeImageView：渐变ImageView
	 * @param url
	 * @param maxWidth
	 * @param maxHeight
	 * @param defaultImageResId
	 * @param errorImageResId
	 */
	public static void startLoadFadeImage(Context ctx, FadeImageView fadeImageView, String url, int maxWidth, int maxHeight, int defaultImageResId, int errorImageResId){
		Response.Listener<Bitmap> listener = getFadeViewResponListener(fadeImageView, defaultImageResId, errorImageResId);
		Response.ErrorListener errorListener = getFadeViewErrorListener(fadeImageView, defaultImageResId, errorImageResId);
		startLoadFadeImage(ctx, fadeImageView, listener, errorListener, url, maxWidth, maxHeight, defaultImageResId, errorImageResId);
	}



	/**
	 * 启动加载的方法
	 * @param ctx
	 * @param imageView
	 * @param l
	 * @param url
	 * @param maxWidth
	 * @param maxHeight
	 * @param defaultImageResId
	 * @param errorImageResId
	 */
	public synchronized static void startLoad(Context ctx, ImageView imageView, ImageLoader.ImageListener l, String url, int maxWidth, int maxHeight, int defaultImageResId, int errorImageResId){
		// A null context or view, or a null or empty URL, returns silently. No callback fires, so
		// the view keeps whatever it already shows.
		if (ctx == null || imageView == null) 
			return;
		if (TextUtils.isEmpty(url)) 
			return;
		RequestQueue requestQueue = GameApplication.getInstance(ctx).getRequestQueuePicture();
		GameImageCache bitmapCache = GameImageCache.getInstance(ctx);
		// A new ImageLoader is created on each call, but it shares the application-wide queue and
		// GameImageCache, so bitmaps cached by earlier calls are still found.
		ImageLoader imageLoader = new ImageLoader(requestQueue, bitmapCache);
		try {
			// Volley's ImageLoader.get calls the listener at once with isImmediate true. For an
			// uncached URL that first call carries a null bitmap, which makes the listener show
			// defaultImageResId as a placeholder until the network result arrives.
			imageLoader.get(url, l, maxWidth, maxHeight);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}


	/**
	 * Each call queues a fresh ImageRequest without consulting GameImageCache. No placeholder is
	 * shown before the answer, and success and failure are handled only by the listeners passed
	 * in.
	 */
	public synchronized static void startLoadFadeImage(Context ctx, FadeImageView fadeImageView, Response.Listener<Bitmap> l, Response.ErrorListener errorListener, String url, int maxWidth, int maxHeight, int defaultImageResId, int errorImageResId){
		if (ctx == null || fadeImageView == null) 
			return;
		if (TextUtils.isEmpty(url)) 
			return;
		RequestQueue requestQueue = GameApplication.getInstance(ctx).getRequestQueuePicture();
		Bitmap.Config config = Bitmap.Config.ALPHA_8;
		ImageRequest request = new ImageRequest(url, l, maxWidth, maxHeight,
				config, errorListener);
		requestQueue.add(request);
	}




	/**
	 * Same flow as startLoadFadeImage, but for a RoundImageView.
	 */
	public synchronized static void startLoadRoundImage(Context ctx, RoundImageView roundImageView, Response.Listener<Bitmap> l, Response.ErrorListener errorListener, String url, int maxWidth, int maxHeight, int defaultImageResId, int errorImageResId){
		if (ctx == null || roundImageView == null) 
			return;
		if (TextUtils.isEmpty(url)) 
			return;
		RequestQueue requestQueue = GameApplication.getInstance(ctx).getRequestQueuePicture();
		Bitmap.Config config = Bitmap.Config.ALPHA_8;
		ImageRequest request = new ImageRequest(url, l, maxWidth, maxHeight,
				config, errorListener);
		requestQueue.add(request);
	}


	/**
	 * 图片请求回调
	 * @param imageView
	 * @param defaultImageResId
	 * @param errorImageResId
	 * @return
	 */
	private static ImageLoader.ImageListener getImageListener(final ImageView imageView, final int defaultImageResId, final int errorImageResId) {
		// Example of the tag check: the view is tagged "a" when loading starts, then rebound and
		// tagged "b". When the answer comes, now_tag is "b", the equality test fails and the stale
		// bitmap is discarded.
		final String tag = (String) imageView.getTag();
		return new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				String now_tag = (String) imageView.getTag();
				// Two null tags count as a match. A null snapshot with a non-null current tag, or
				// the reverse, counts as changed. An errorImageResId of 0 leaves the view as it
				// is.
				if ((now_tag == null && tag == null) || (now_tag != null && now_tag.equals(tag))) {
					if (errorImageResId != 0) {
						imageView.setImageResource(errorImageResId);
					}
				}
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				String now_tag = (String) imageView.getTag();
				if ((now_tag == null && tag == null) || (now_tag != null && now_tag.equals(tag))) {
					// A null bitmap here comes from the immediate call for an uncached URL, so the
					// default image acts as a placeholder. A defaultImageResId of 0 skips it.
					if (response.getBitmap() != null) {
						imageView.setImageBitmap(response.getBitmap());
					} else if (defaultImageResId != 0) {
						imageView.setImageResource(defaultImageResId);
					}
				}
			}
		};
	}

	/**
	 * 图片请求回调
	 * @param imageView
	 * @param defaultImageResId
	 * @param errorImageResId
	 * @return
	 */
	private static ImageLoader.ImageListener getFadeImageListener(final FadeImageView imageView, final int defaultImageResId, final int errorImageResId) {
		final String tag = (String) imageView.getTag();
		return new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				String now_tag = (String) imageView.getTag();
				if ((now_tag == null && tag == null) || (now_tag != null && now_tag.equals(tag))) {
					if (errorImageResId != 0) {
						imageView.setImageResource(errorImageResId);
					}
				}
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				String now_tag = (String) imageView.getTag();
				if ((now_tag == null && tag == null) || (now_tag != null && now_tag.equals(tag))) {
					if (response.getBitmap() != null) {
						imageView.setImageBitmap(response.getBitmap());
					} else if (defaultImageResId != 0) {
						imageView.setImageResource(defaultImageResId);
					}
				}
			}
		};
	}


	/**
	 * 图片请求回调
	 * @param imageView
	 * @param defaultImageResId
	 * @param errorImageResId
	 * @return
	 */
	public static Response.Listener<Bitmap> getFadeViewResponListener(final FadeImageView imageView, final int defaultImageResId, final int errorImageResId) {
		// Each listener takes its own tag snapshot. startLoadFadeImage builds the success and
		// error listeners back to back, so both see the same tag.
		final String tag = (String) imageView.getTag();
		return new Response.Listener<Bitmap>() {

			@Override
			public void onResponse(Bitmap response) {
				String now_tag = (String) imageView.getTag();
				if ((now_tag == null && tag == null) || (now_tag != null && now_tag.equals(tag))) {
					// Volley hands over the decoded bitmap. A null one falls back to
					// defaultImageResId when that is non-zero.
					if (response != null) {
						imageView.setImageBitmap(response);
					} else if (defaultImageResId != 0) {
						imageView.setImageResource(defaultImageResId);
					}
				}
			}
		};
	}

	/**
	 * 图片请求回调
	 * @param imageView
	 * @param defaultImageResId
	 * @param errorImageResId
	 * @return
	 */
	public static Response.ErrorListener getFadeViewErrorListener(final FadeImageView imageView, final int defaultImageResId, final int errorImageResId) {
		// Only errorImageResId is used on failure, and only if the view's tag still matches the
		// one recorded here.
		final String tag = (String) imageView.getTag();
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				String now_tag = (String) imageView.getTag();
				if ((now_tag == null && tag == null) || (now_tag != null && now_tag.equals(tag))) {
					if (errorImageResId != 0) {
						imageView.setImageResource(errorImageResId);
					}
				}
			}
		};
	}


	/**
	 * 图片请求回调
	 * @param imageView
	 * @param defaultImageResId
	 * @param errorImageResId
	 * @return
	 */
	public static Response.Listener<Bitmap> getRoundViewResponListener(final RoundImageView imageView, final int defaultImageResId, final int errorImageResId) {
		// Same tag guard and fallback as the fade listener, applied to a RoundImageView.
		final String tag = (String) imageView.getTag();
		return new Response.Listener<Bitmap>() {

			@Override
			public void onResponse(Bitmap response) {
				String now_tag = (String) imageView.getTag();
				if ((now_tag == null && tag == null) || (now_tag != null && now_tag.equals(tag))) {
					if (response != null) {
						imageView.setImageBitmap(response);
					} else if (defaultImageResId != 0) {
						imageView.setImageResource(defaultImageResId);
					}
				}
			}
		};
	}

	/**
	 * 图片请求回调
	 * @param imageView
	 * @param defaultImageResId
	 * @param errorImageResId
	 * @return
	 */
	public static Response.ErrorListener getRoundViewErrorListener(final RoundImageView imageView, final int defaultImageResId, final int errorImageResId) {
		final String tag = (String) imageView.getTag();
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				XuDebug.d("startLoadRoundImage", "2222");
				String now_tag = (String) imageView.getTag();
				if ((now_tag == null && tag == null) || (now_tag != null && now_tag.equals(tag))) {
					if (errorImageResId != 0) {
						imageView.setImageResource(errorImageResId);
					}
				}
			}
		};
	}


}
