/*
 * An ImageView that draws its image clipped to rounded corners over a dark base, and owns the
 * bitmaps it is given. onDraw stacks two layers: a rounded rectangle, then the image composited
 * with SRC_IN so only the pixels inside the rectangle remain. setImageBitmap recycles any bitmap
 * it replaces. recycle() frees the current bitmap and locks the view so new bitmaps are freed
 * instead of shown, until unlock() is called.
 */
package com.xu.xutvgame.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.xu.xutvgame.R;

import debug.XuDebug;

public class RoundImageView extends ImageView {
	private final String TAG = "RoundImageView";
	
	private Paint mMaskPaint;
	private RectF mRectF;
	private Paint mZonePaint;
	private Bitmap mBitmap;
	
	/**
	 * Corner radius in dp, turned into pixels by init; at density 2.0 it becomes 24 px.
	 */
	private float RADIUS = 12f;
	
	private boolean mRecycle = false;
	/**
	 * Guards mBitmap and mRecycle. mRecycle itself cannot be the lock, since each assignment
	 * replaces it.
	 */
	private final Object mLock = new Object();
	private boolean isFadein = false;
    Animation mAnimation;
	
	public RoundImageView(Context context) {
		super(context);
		init();
	}
	
	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The clip rectangle follows the view bounds after each layout; until the first layout it
		// is empty.
		mRectF.set(0, 0, getWidth(), getHeight());
	}
	
	private void init() {
		mRectF = new RectF();
		//Draw the image,take PorterDuff.Mode.SRC_IN to draw image left
		mMaskPaint = new Paint();
		mMaskPaint.setAntiAlias(true);
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		//draw a Rectangle as base
		mZonePaint = new Paint();
		mZonePaint.setAntiAlias(true);
		mZonePaint.setColor(0xFF1A1A1A);
		
		RADIUS = RADIUS * getResources().getDisplayMetrics().density;
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (mLock) {
			canvas.saveLayer(mRectF, mZonePaint, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
					| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			// The dark rounded rectangle forms the base layer, whose alpha defines where the image
			// may appear.
			canvas.drawRoundRect(mRectF, RADIUS, RADIUS, mZonePaint);
			
			// Anything drawn in this layer is merged with SRC_IN on restore, which keeps image
			// pixels only where the rounded base is opaque.
			canvas.saveLayer(mRectF, mMaskPaint, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
					| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			super.onDraw(canvas);
			canvas.restore();
			canvas.restore();
		}
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		synchronized (mLock) {
			// While unlocked, a different previous bitmap is recycled once replaced, and setting
			// the same bitmap again keeps it. While locked, an incoming bitmap is recycled at once
			// and never shown.
			if (!mRecycle) {
				super.setImageBitmap(bm);
				if (mBitmap != null && mBitmap != bm && !mBitmap.isRecycled()) {
					XuDebug.d(TAG, "recycle");
					mBitmap.recycle();
				}
				mBitmap = bm;
				
				// Once fadeIn has been called, every later bitmap set while unlocked plays the
				// fade animation.
				if (isFadein) {
					mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_collect_bg_enter);
                	startAnimation(mAnimation);
				}
			}else if (bm != null) bm.recycle();
		}
	}
	
	public void fadeIn() {
		isFadein = true;
	}
	
	/**
	 * Lets setImageBitmap show bitmaps again after recycle().
	 */
	public void unlock() {
		synchronized (mLock) {
			mRecycle = false;
		}
	}
	
	/**
	 * Frees the held bitmap, which the view then no longer shows, and locks the view against new
	 * ones.
	 */
	public void recycle() {
		synchronized (mLock) {
			if (mBitmap != null && !mBitmap.isRecycled()) {
				XuDebug.d(TAG, "recycle");
				setImageDrawable(null);
				mBitmap.recycle();
				mBitmap = null;
			}
			mRecycle = true;
		}
	}
}
