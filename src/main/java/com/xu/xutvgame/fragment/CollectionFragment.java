/*
 * Shows four collection tiles whose images and collection ids come from setData or, if either list
 * is still null when the view is built, from the StartView singleton. setData must run before
 * onCreateView for its lists to be used. A click starts the collection screen with the id at that
 * tile's position. onDisplay leaves one entry tile focusable and may request focus after a delay,
 * onFocusChange re-enables all tiles and forwards the event, and onKey asks the host to change
 * page from edge tiles.
 */
package com.xu.xutvgame.fragment;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;

import com.ixvatra.api.CollectionInfo;
import com.xu.xutvgame.R;
import com.xu.xutvgame.XuActivityManager;
import com.xu.xutvgame.base.BaseFragment;
import com.xu.xutvgame.view.RoundImageView;
import com.xu.xutvgame.widget.StartView;

import java.util.ArrayList;
import java.util.Vector;

public class CollectionFragment extends BaseFragment implements
		OnFocusChangeListener, OnKeyListener, OnClickListener {

	private final String TAG = "CollectionFragment";

	private View mView;
	private View[] mViews;
	private ArrayList<CollectionInfo> mCollectionInfos;
	private ArrayList<Drawable> mDrawables;
	private int[] mViewsId = { R.id.CollectionItem01, R.id.CollectionItem02,
			R.id.CollectionItem03, R.id.CollectionItem04 };

	private FragmentPageChangeListener mPageChangeListener;

	private OnFocusChangeListener mFocusChangeListener;
	private int mFocusViewID;

	public CollectionFragment() {
		super();
	}

	/**
	 * Keeps the given lists; index 0 of each belongs to CollectionItem01, and so on up to index 3
	 * for CollectionItem04.
	 */
	public void setData(ArrayList<CollectionInfo> collectionInfos,
			ArrayList<Drawable> drawables) {
		mCollectionInfos = collectionInfos;
		mDrawables = drawables;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.collection, null);

		// Runs before the tiles are filled so the StartView fallback is in place when the image
		// loop checks for null.
		getData();
		mViews = new View[mViewsId.length];
		RoundImageView imageView = null;

		for (int i = 0; i < mViewsId.length; i++) {
			mViews[i] = mView.findViewById(mViewsId[i]);

			mViews[i].setOnFocusChangeListener(this);

			mViews[i].setFocusable(false);
			mViews[i].setFocusableInTouchMode(false);

			mViews[i].setOnKeyListener(this);
			mViews[i].setOnClickListener(this);
		}

		if (mDrawables != null && mCollectionInfos != null) {
			// The loop is fixed at four, so both lists need at least four entries; if either list
			// is null no image is set here.
			for (int i = 0; i < 4; i++) {
				imageView = (RoundImageView) mViews[i]
						.findViewById(R.id.ImvBaseItemIcon);
				imageView.setImageDrawable(mDrawables.get(i));
			}
		}

		return mView;
	}

	private void getData() {
		// Both lists are replaced together when either is missing; if StartView.getInstance()
		// returns null the fields stay as they were.
		if ((mDrawables == null || mCollectionInfos == null)
				&& StartView.getInstance() != null) {
			mDrawables = StartView.getInstance().getCollectionDrawable();
			mCollectionInfos = StartView.getInstance().getCollectionInfo();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void setOnFocusChangeListener(
			OnFocusChangeListener focusChangeListener,
			FragmentPageChangeListener pageChangeListener) {
		mFocusChangeListener = focusChangeListener;
		mPageChangeListener = pageChangeListener;
	}

	@Override
	public void onDisplay(boolean isDisplay, boolean isFocus,
			DisplayDirection direction) {
		/*
		 * 初始化各个控件的聚焦状态
		 */
		for (View tile : mViews) {
			if (tile.isFocusable()) {
				tile.setFocusable(false);
				tile.setFocusableInTouchMode(false);
			}
		}
		if (isDisplay) {
			View view = null;
			switch (direction) {
			case LEFT:
				// 页面被显示后获得焦点
				view = mViews[0];
				break;
			// Entering from the right with focus starts on mViews[1], CollectionItem02; every
			// other shown case starts on CollectionItem01.
			case RIGHT:
				if (isFocus) {
					// 页面被显示后获得焦点
					view = mViews[1];
				} else {
					view = mViews[0];
				}
				break;
			}
			if (view != null) {
				view.setFocusable(true);
				view.setFocusableInTouchMode(true);
				if (isFocus) {
					requestFocus(view);
				}
			}
		}
	}

	/**
	 * Posts the request to run after 100 ms on the Handler's looper rather than calling it
	 * directly.
	 */
	private void requestFocus(final View view) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				view.requestFocus();
			}
		}, 100);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			mFocusViewID = v.getId();
			// All four tiles become focusable once one has focus, undoing the single-tile setup
			// from onDisplay.
			for (View tile : mViews) {
				if (!tile.isFocusable()) {
					tile.setFocusable(true);
					tile.setFocusableInTouchMode(true);
				}
			}
		}
		if (mFocusChangeListener != null) {
			mFocusChangeListener.onFocusChange(v, hasFocus);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Page change fires on right from CollectionItem02 or CollectionItem04 and on left
			// from CollectionItem01 or CollectionItem03; && binds tighter than ||, so each id pair
			// is matched only with its own key.
			if ((mFocusViewID == R.id.CollectionItem02 || mFocusViewID == R.id.CollectionItem04)
					&& keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
					|| (mFocusViewID == R.id.CollectionItem01 || mFocusViewID == R.id.CollectionItem03)
					&& keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				// 页面切换
				if (mPageChangeListener != null) {
					mPageChangeListener.onPageChange();
				}
			}
		}
		// The key is not consumed, so focus still moves normally.
		return false;
	}

	@Override
	public Vector<View> getViews() {
		return null;
	}

	@Override
	public void onClick(View v) {
		// Each tile id maps to a fixed list position, 01 to index 0 through 04 to index 3, so
		// mCollectionInfos must hold at least four entries.
		switch (v.getId()) {
		case R.id.CollectionItem01:
			XuActivityManager.startCollectionActivity(getActivity()
					.getApplicationContext(), mCollectionInfos.get(0)
					.getCollID());
			break;
		case R.id.CollectionItem02:
			XuActivityManager.startCollectionActivity(getActivity()
					.getApplicationContext(), mCollectionInfos.get(1)
					.getCollID());
			break;
		case R.id.CollectionItem03:
			XuActivityManager.startCollectionActivity(getActivity()
					.getApplicationContext(), mCollectionInfos.get(2)
					.getCollID());
			break;
		case R.id.CollectionItem04:
			XuActivityManager.startCollectionActivity(getActivity()
					.getApplicationContext(), mCollectionInfos.get(3)
					.getCollID());
			break;
		}
	}

}
