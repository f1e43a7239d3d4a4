/*
 * A focus highlight that slides and resizes from its last target to a new one each time move is
 * called. Each move builds a fresh translate animation that also changes the layout size on every
 * frame. When it ends, the final size is fixed and stored as the starting point for the next move.
 * setInvisible makes the next move instant, and a hidden view is shown only once its move has
 * ended.
 */
package com.xu.xutvgame.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class FocusView extends ImageView {
	private final String TAG = "FocusView";
	
	private final int ANIM_LEN = 150;
	
	/**
	 * Size and position reached by the last completed move; the next move starts from them. Left
	 * and top start at 0.
	 */
	private float mCurHeight;
	private float mCurWidth;
	private float mCurLeft;
	private float mCurTop;
	
	private AnimationSet mAnimationSet ;
	
	public FocusView(Context context) {
		super(context);
		init();
	}
	
	public FocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public FocusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private boolean isInvisible = false;
	public void setInvisible() {
		isInvisible = true;
	}
	
	private void init() {
		mCurHeight = getHeight();
		mCurWidth = getWidth();
	}
	
	public void move(final float x, final float y, final float w, final float h) {
		
		//reset the animation for no effect
		if (mAnimationSet != null) {
			mAnimationSet.reset();
			mAnimationSet.cancel();
		}
		clearAnimation();
		mAnimationSet = new AnimationSet(true);
		
		//move the focus view, resizing it along the way
		TranslateAnimation translateA = new TranslateAnimation(TranslateAnimation.ABSOLUTE, mCurLeft,
				TranslateAnimation.ABSOLUTE, x, TranslateAnimation.ABSOLUTE, mCurTop,
				TranslateAnimation.ABSOLUTE, y) {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Width and height grow linearly. For example, moving from width 100 to 200 gives
				// 150 at interpolatedTime 0.5. The sizes are applied as FrameLayout parameters.
				setLayoutParams(new FrameLayout.LayoutParams((int) (mCurWidth + (w - mCurWidth)
						* interpolatedTime), (int) (mCurHeight + (h - mCurHeight)*interpolatedTime)));
				super.applyTransformation(interpolatedTime, t);
			}
		};

		mAnimationSet.addAnimation(translateA);
		
		// A hidden view gets zero image alpha; onAnimationEnd restores full alpha and makes it
		// visible.
		if (getVisibility() == View.INVISIBLE) {
			setAlpha(0);
		}
		
		//set the time of the animation
		if (isInvisible) {
			isInvisible = false;
			mAnimationSet.setDuration(0);
		}else {
			mAnimationSet.setDuration(ANIM_LEN);
		}
		
		// Keeps the translation after the end. Without it the view would jump back to its layout
		// position.
		mAnimationSet.setFillAfter(true);
		mAnimationSet.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				setLayoutParams(new FrameLayout.LayoutParams((int) w, (int) h));
				// Stored only when a move finishes, so a move cancelled partway leaves these at
				// the previous target.
				mCurHeight = h;
				mCurWidth = w;
				mCurLeft = x;
				mCurTop = y;
				setAlpha(255);
				setVisibility(View.VISIBLE);
			}
		});
		
		startAnimation(mAnimationSet);
	}
}
