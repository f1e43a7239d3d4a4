/*
 * Shows four game tiles, each with an image and a name text, and a click opens the game detail
 * screen for the matching game. Images and game infos come from setData or, when either list is
 * still null at view creation, from the StartView singleton. Focus is carried by the text view
 * inside each tile, and its tag points back to the tile. As a result, focus, click and key
 * handling all work with the tile id. onDisplay picks one entry text view, onFocusChange
 * re-enables all of them and reports the tile to the host, and onKey asks the host to change page
 * from edge tiles.
 */
package com.xu.xutvgame.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatra.api.GameInfo;
import com.xu.xutvgame.R;
import com.xu.xutvgame.XuActivityManager;
import com.xu.xutvgame.base.BaseFragment;
import com.xu.xutvgame.view.RoundImageView;
import com.xu.xutvgame.widget.StartView;

import java.util.ArrayList;
import java.util.Vector;

public class LatestFragment extends BaseFragment implements
		OnFocusChangeListener, OnClickListener, OnKeyListener {

	private final String TAG = "LatestFragment";

	private View mView;
	private View[] mViews;
	private ArrayList<GameInfo> mGameInfos;
	private ArrayList<Drawable> mDrawables;
	/**
	 * Text views inside each tile; these, not the tiles, receive focus and key events.
	 */
	private TextView[] mTextViews;
	private int[] mViewsId = { R.id.LatestItem01, R.id.LatestItem02,
			R.id.LatestItem03, R.id.LatestItem04 };
	private FragmentPageChangeListener mPageChangeListener;
	private OnFocusChangeListener mFocusChangeListener;
	private int mFocusViewID;

	public LatestFragment() {
		super();
	}

	public void setData(ArrayList<GameInfo> gameInfos, ArrayList<Drawable> drawables) {
		mGameInfos = gameInfos;
		mDrawables = drawables;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.latest, null);

		getData();
		mViews = new View[mViewsId.length];
		mTextViews = new TextView[mViewsId.length];
		RoundImageView imageView = null;

		for (int i = 0; i < mViewsId.length; i++) {
			mViews[i] = mView.findViewById(mViewsId[i]);
			// The tile is not made focusable anywhere in this class; only its text view is
			// switched on later by onDisplay and onFocusChange.
			mViews[i].setFocusable(false);
			mViews[i].setFocusableInTouchMode(false);
			mViews[i].setOnClickListener(this);

			mTextViews[i] = (TextView) mViews[i]
					.findViewById(R.id.TxvBaseTextItemText);
			mTextViews[i].setOnFocusChangeListener(this);
			mTextViews[i].setFocusable(false);
			mTextViews[i].setFocusableInTouchMode(false);
			mTextViews[i].setOnClickListener(this);
			mTextViews[i].setOnKeyListener(this);
			mTextViews[i].setTag(i);
			// This call replaces the integer tag, so the tag ends up as the parent tile, which
			// onFocusChange and onClick cast back to View.
			mTextViews[i].setTag(mViews[i]);

			// Indexes 0 to 3 of both lists are read, so each needs at least four entries when
			// present.
			if (mDrawables != null && mGameInfos != null) {
				imageView = (RoundImageView) mViews[i]
						.findViewById(R.id.ImvBaseTextItemIcon);
				imageView.setImageDrawable(mDrawables.get(i));
				mTextViews[i].setText(mGameInfos.get(i).getGameName());
			}
		}

		return mView;
	}

	private void getData() {
		if ((mDrawables == null || mGameInfos == null)
				&& StartView.getInstance() != null) {
			mDrawables = StartView.getInstance().getLatestDrawable();
			mGameInfos = StartView.getInstance().getLatestInfos();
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
		for (TextView textView : mTextViews) {
			textView.setFocusable(false);
			textView.setFocusableInTouchMode(false);
		}
		if (isDisplay) {
			TextView view = null;
			switch (direction) {
			case LEFT:
				// 页面被显示后获得焦点
				view = mTextViews[0];
				break;
			// Entering from the right with focus starts on the last text view (in LatestItem04);
			// other shown cases start on the one in LatestItem01.
			case RIGHT:
				if (isFocus) {
					// 页面被显示后获得焦点
					view = mTextViews[mTextViews.length - 1];
				} else {
					view = mTextViews[0];
				}
				break;
			}
			if (view != null) {
				view.setFocusable(true);
				view.setFocusableInTouchMode(true);
				if (isFocus) {
					// Unlike the other pages, focus is requested at once, not through a delayed
					// post.
					view.requestFocus();
				}
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// On gain, every text view is made focusable again so the D-pad can reach the rest of the
		// page.
		if (hasFocus) {
			// 记录文字所属条目的 ID
			mFocusViewID = ((View) v.getTag()).getId();
			for (TextView textView : mTextViews) {
				textView.setFocusable(true);
				textView.setFocusableInTouchMode(true);
			}
		}
		if (mFocusChangeListener != null) {
			// The host listener receives the parent tile, not the text view that actually changed
			// focus.
			mFocusChangeListener.onFocusChange((View) v.getTag(), hasFocus);
		}
	}

	@Override
	public void onClick(View v) {
		View item;
		// A click can come from the text view or the tile, since both use this listener; the text
		// view is resolved to its tile through the tag.
		if (v.getId() == R.id.TxvBaseTextItemText) {
			item = (View) v.getTag();
		} else {
			item = v;
		}
		// Tile ids map to list positions 0 to 3, and each opens the detail screen with the game id
		// and the fixed source label "Latest".
		switch (item.getId()) {
		case R.id.LatestItem01:
			XuActivityManager.startGameDetailActivity(getActivity()
					.getApplicationContext(), mGameInfos.get(0).getGameID(),
					"Latest");
			break;
		case R.id.LatestItem02:
			XuActivityManager.startGameDetailActivity(getActivity()
					.getApplicationContext(), mGameInfos.get(1).getGameID(),
					"Latest");
			break;
		case R.id.LatestItem03:
			XuActivityManager.startGameDetailActivity(getActivity()
					.getApplicationContext(), mGameInfos.get(2).getGameID(),
					"Latest");
			break;
		case R.id.LatestItem04:
			XuActivityManager.startGameDetailActivity(getActivity()
					.getApplicationContext(), mGameInfos.get(3).getGameID(),
					"Latest");
			break;
		}
	}

	@Override
	public Vector<View> getViews() {
		return null;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// The tile id checked here is the one saved by onFocusChange from the text view's tag.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Right on tile 04 or left on tile 01 switches pages.
			if (mFocusViewID == R.id.LatestItem04 && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
					|| mFocusViewID == R.id.LatestItem01 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				// 页面切换
				if (mPageChangeListener != null) {
					mPageChangeListener.onPageChange();
				}
			}
		}
		// Returns false so the key still drives normal focus movement.
		return false;
	}

}
