/*
 * Shows seven category tiles with fixed icons, and a click starts the category screen with the key
 * stored at the same index. The host calls setOnFocusChangeListener to get focus changes and
 * page-change requests, and calls onDisplay when the page is shown or hidden. onDisplay leaves one
 * entry tile focusable so focus lands there. Once any tile gains focus, onFocusChange makes all
 * tiles focusable again for normal D-pad movement. onKey watches the two edge tiles and asks the
 * host to change page, while still letting the key through.
 */
package com.xu.xutvgame.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;

import com.xu.xutvgame.R;
import com.xu.xutvgame.XuActivityManager;
import com.xu.xutvgame.base.BaseFragment;
import com.xu.xutvgame.view.RoundImageView;

import debug.XuDebug;

import java.util.Vector;

public class CategoryFragment extends BaseFragment implements
		OnFocusChangeListener, OnKeyListener, OnClickListener {

	private final String TAG = "LatestFragment";

	private View mView;
	private View[] mViews;
	/**
	 * mViewsId, mIconIds and mCategoryType share one index order: index 0 is CategoryItem07, so it
	 * gets the first icon and the first category key, and index 6 is CategoryItem06.
	 */
	private int[] mViewsId = { R.id.CategoryItem07, R.id.CategoryItem01,
			R.id.CategoryItem02, R.id.CategoryItem03, R.id.CategoryItem04,
			R.id.CategoryItem05, R.id.CategoryItem06 };

	private int[] mIconIds = { R.drawable.big_game, R.drawable.casual_game,
			R.drawable.remote_game, R.drawable.shooter_game,
			R.drawable.sport_game, R.drawable.action_game,
			R.drawable.retro_games };

	private String[] mCategoryType = { "big", "xiuxian", "remote", "feixing",
			"tiyu", "dongzuo", "huaijiu" };

	private FragmentPageChangeListener mPageChangeListener;

	private OnFocusChangeListener mFocusChangeListener;
	/**
	 * Id of the tile that last gained focus; onKey reads it to decide whether a D-pad press leaves
	 * the page. It stays 0 until some tile is focused.
	 */
	private int mFocusViewID;

	public CategoryFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.category, null);

		mViews = new View[mViewsId.length];
		RoundImageView imageView = null;

		for (int i = 0; i < mViewsId.length; i++) {
			mViews[i] = mView.findViewById(mViewsId[i]);
			// The tag is the array index, which onClick casts back to pick the category key.
			mViews[i].setTag(i);
			mViews[i].setOnClickListener(this);
			imageView = (RoundImageView) mViews[i]
					.findViewById(R.id.ImvBaseItemIcon);
			imageView.setImageResource(mIconIds[i]);
			mViews[i].setOnFocusChangeListener(this);
			// Tiles start unfocusable; onDisplay picks the one tile that may take focus first.
			mViews[i].setFocusable(false);
			mViews[i].setFocusableInTouchMode(false);
			mViews[i].setOnKeyListener(this);
		}
		// 指定向右移动焦点时的目标条目
		mViews[0].setNextFocusRightId(R.id.CategoryItem01);
		// 指定向左移动焦点时的目标条目
		mViews[5].setNextFocusLeftId(R.id.CategoryItem03);

		return mView;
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
		XuDebug.d(TAG, "onDisplay");
		/*
		 * 初始化各个控件的聚焦状态
		 */
		for (View tile : mViews) {
			if (tile.isFocusable()) {
				tile.setFocusable(false);
				tile.setFocusableInTouchMode(false);
			}
		}
		// When hidden, every tile stays unfocusable. When shown from the right with focus, the
		// last entry (CategoryItem06) is chosen; every other shown case uses index 0
		// (CategoryItem07).
		if (isDisplay) {
			View view = null;
			switch (direction) {
			case LEFT:
				// 页面被显示后获得焦点
				view = mViews[0];
				break;
			case RIGHT:
				if (isFocus) {
					// 页面被显示后获得焦点
					view = mViews[mViews.length - 1];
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

	private void requestFocus(final View view) {
		// The focus request is posted to run 100 ms later on the Handler's looper instead of being
		// made at once.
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
			// Restores focusability to all tiles after the entry tile takes focus, so the D-pad
			// can move across the page.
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
			// Right on tile 06 or left on tile 07 leaves the page.
			if (mFocusViewID == R.id.CategoryItem06 && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
					|| mFocusViewID == R.id.CategoryItem07 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				// 页面切换
				if (mPageChangeListener != null) {
					mPageChangeListener.onPageChange();
				}
			}
		}
		// Returning false leaves the key unconsumed, so normal focus movement still happens after
		// the page-change call.
		return false;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		XuActivityManager.startCategoryActivity(getActivity()
				.getApplicationContext(), mCategoryType[position]);
	}

	@Override
	public Vector<View> getViews() {
		return null;
	}

}
