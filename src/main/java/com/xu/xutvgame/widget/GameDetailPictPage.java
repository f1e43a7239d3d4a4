/*
 * Drives one page of a game's screenshot strip: two RoundImageView slots in the given view, filled
 * from a list of URLs. The constructor shows the default drawable in slots that have a URL and
 * hides the rest. Only page 0 starts focusable; other pages become focusable when getFocus is
 * called with a direction. loadPage starts network loads at the picture size, and recycle drops
 * focus and restores the default drawable. Every focus change is forwarded to the caller's
 * listener.
 */
package com.xu.xutvgame.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvatra.NetworkImageLoader;
import com.xu.xutvgame.R;
import com.xu.xutvgame.fragment.DisplayDirection;
import com.xu.xutvgame.view.RoundImageView;

import debug.XuDebug;

import java.util.ArrayList;

public class GameDetailPictPage implements View.OnFocusChangeListener {

	private final String TAG = "GameDetailPictPage";
	private Context mContext;
	private ArrayList<String> mUrls;
	private RoundImageView[] mImageViews;
	/**
	 * Slot ids in order; slot i shows URL i.
	 */
	private int[] mImvIds = new int[]{
		R.id.GameDetailPicItem01,
		R.id.GameDetailPicItem02
	};
	private int mWidth;
	private int mHeight;
	private Drawable mDefaultDrawable;
	private View.OnFocusChangeListener mFocusChangeListener;
	private View mView;
	private Handler mHandler;
	/**
	 * Only page 0 makes its slots focusable at construction.
	 */
	private int mPageIndex;
	
	public GameDetailPictPage(Context context, Drawable defaultDrawable, int pageIndex, View.OnFocusChangeListener focusChangeListener, ArrayList<String> urls, View view) {
		mContext = context;
		mPageIndex = pageIndex;
		mFocusChangeListener = focusChangeListener;
		mView = view;
		mUrls = urls;
		mDefaultDrawable = defaultDrawable;
		init();
	}

	private void init() {
		mImageViews = new RoundImageView[mImvIds.length];
		for(int i = 0 ; i<mImvIds.length; i++){
			mImageViews[i] = (RoundImageView) mView.findViewById(mImvIds[i]);
			// Slot i has no URL when i > size-1. With one URL, slot 0 shows the default drawable,
			// while slot 1 is made invisible and never gets the focus listener.
			if(i > mUrls.size()-1){
				mImageViews[i].setVisibility(View.INVISIBLE);
			}else{
				mImageViews[i].setImageDrawable(mDefaultDrawable);
				mImageViews[i].setOnFocusChangeListener(this);
				if(mPageIndex == 0){
					mImageViews[i].setFocusable(true);
					mImageViews[i].setFocusableInTouchMode(true);
				}else{
					mImageViews[i].setFocusable(false);
					mImageViews[i].setFocusableInTouchMode(false);
				}
			}
		}
		
		mWidth = (int)mContext.getResources().getDimension(R.dimen.game_detail_activity_pict_width);
		mHeight = (int)mContext.getResources().getDimension(R.dimen.game_detail_activity_pict_height);
	}
	
	public View getView(){
		return mView;
	}
	
	/**
	 * Makes the target slot focusable before requesting focus, because slots on pages other than 0
	 * start unfocusable and requestFocus fails on them. RIGHT picks the last slot that has a URL,
	 * and LEFT picks the first.
	 */
	public void getFocus(DisplayDirection direction){
		switch (direction) {
		case RIGHT:
			mImageViews[mUrls.size()-1].setFocusable(true);
			mImageViews[mUrls.size()-1].setFocusableInTouchMode(true);
			mImageViews[mUrls.size()-1].requestFocus();
			break;
		case LEFT:
			mImageViews[0].setFocusable(true);
			mImageViews[0].setFocusableInTouchMode(true);
			mImageViews[0].requestFocus();
			break;

		default:
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// When one slot gains focus, the other is made focusable so focus can move within the
		// page. The change is then passed on whether focus was gained or lost.
		if(hasFocus){
			switch (v.getId()) {
				case R.id.GameDetailPicItem01:
					mImageViews[1].setFocusable(true);
					mImageViews[1].setFocusableInTouchMode(true);
					break;
				case R.id.GameDetailPicItem02:
					mImageViews[0].setFocusable(true);
					mImageViews[0].setFocusableInTouchMode(true);
					break;
				default:
					break;
			}
		}
		mFocusChangeListener.onFocusChange(v, hasFocus);
	}

	public void loadPage() {
		for(int i = 0; i<mUrls.size(); i++){
			XuDebug.d(TAG, "width: " + mWidth + " height:" + mHeight);
			// Each slot with a URL is unlocked, then loaded at the width and height read in init.
			mImageViews[i].unlock();
			NetworkImageLoader.startLoadRoundImage(mContext, mImageViews[i], mUrls.get(i), mWidth, mHeight, 0, 0);
		}
	}

	public void recycle() {
		// Focus is dropped on every filled slot before any image is released and the default
		// drawable is put back.
		for(int i = 0; i<mUrls.size(); i++){
			mImageViews[i].setFocusableInTouchMode(false);
			mImageViews[i].setFocusable(false);
		}
		for(int i = 0; i<mUrls.size(); i++){
			mImageViews[i].recycle();
			mImageViews[i].setImageDrawable(mDefaultDrawable);
		}
	}
	
	private Response.Listener<Bitmap> getRoundViewResponListener(final RoundImageView view, final int defaultImageResId, final int errorImageResId) {
	    // The tag read now is compared with the view's tag when the response arrives. The result
	    // is applied only if both are null or equal, so a view retagged in the meantime keeps its
	    // newer content. A null bitmap falls back to defaultImageResId when that id is non-zero.
	    final String tag = (String) view.getTag();
	    return new Response.Listener<Bitmap>() {
	        @Override
	        public void onResponse(Bitmap response) {
	            String nowTag = (String) view.getTag();
	            if ((nowTag == null && tag == null) || (nowTag != null && nowTag.equals(tag))) {
	                if (response != null) {
	                    view.setImageBitmap(response);
	                } else if (defaultImageResId != 0) {
	                    view.setImageResource(defaultImageResId);
	                }
	            }
	        }
	    };
	}

	private Response.ErrorListener getRoundViewErrorListener(final RoundImageView view, final int defaultImageResId, final int errorImageResId) {
	    // Uses the same tag check as the response listener; on a match the error image is set only
	    // if errorImageResId is non-zero.
	    final String tag = (String) view.getTag();
	    return new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	XuDebug.d("startLoadRoundImage", "2222");
	            String nowTag = (String) view.getTag();
	            if (((nowTag == null && tag == null) || (nowTag != null && nowTag.equals(tag)))) {
	                if (errorImageResId != 0) {
	                    view.setImageResource(errorImageResId);
	                }
	            }
	        }
	    };
	}
}
