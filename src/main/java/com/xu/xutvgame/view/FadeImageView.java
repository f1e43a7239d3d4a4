/*
 * An ImageView that holds one bitmap at a time, fades each accepted bitmap in, and draws only
 * while that bitmap is still live. setImageBitmap, onDraw and recycle all lock the same object, so
 * drawing and recycling never overlap. After recycle() frees the bitmap, the next valid bitmap is
 * accepted.
 */
package com.xu.xutvgame.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.xu.xutvgame.R;

import debug.XuDebug;

public class FadeImageView extends ImageView {
	
	private final String TAG = "FadeImageView";
	
	private int index;
	
	Animation mAnimation;
	
	private Bitmap mImageBitmap = null;
	/**
	 * The object all three synchronized blocks lock on.
	 */
	private Boolean mRecycleing = new Boolean(true);//lock
	
	public FadeImageView(Context context) {
		super(context);
	}
	
	public FadeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FadeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setImageBitmap(Bitmap bm) {
		synchronized (mRecycleing) {
			if (bm == null || bm.isRecycled()) {
				if (bm == null)
					XuDebug.d(TAG, "null bitmap");
				else
					XuDebug.d(TAG, "recycled bitmap");
				
				return;
			}else {
				// A held live bitmap takes priority. A new one is taken only after recycle(), or
				// once the held one has been recycled elsewhere.
				if (mImageBitmap != null && !mImageBitmap.isRecycled()) {
					XuDebug.d(TAG, "return");
					return;
				}
				
				XuDebug.d(TAG, "setImageBitmap");
				
				mImageBitmap = bm;
				
				super.setImageBitmap(bm);
				// A running fade is cancelled before a new one starts, so each accepted bitmap
				// fades in exactly once.
				if (mAnimation != null) {
					mAnimation.cancel();
				}
				mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_collect_bg_enter);
				startAnimation(mAnimation);
			}
			
		}
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (mRecycleing) {
			if (mImageBitmap != null && !mImageBitmap.isRecycled())
				super.onDraw(canvas);
		}
	}
	
	public void recycle() {
		
		synchronized (mRecycleing) {
			if (mImageBitmap != null && !mImageBitmap.isRecycled()) {
				// The view lets go of the bitmap before recycling it, so the bitmap is never drawn
				// after being recycled.
				super.setImageBitmap(null);
				mImageBitmap.recycle();
				mImageBitmap = null;
			}
		}
	}
}
