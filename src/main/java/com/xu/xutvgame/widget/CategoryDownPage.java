/*
 * Drives a row of up to five game tiles inside a given layout. init binds each tile's container,
 * title, title background and icon, hides tiles past the end of the game list, and fetches icons
 * right away only for pages numbered 0 or 1. Focusing a title reports the tile and its game to the
 * focus listener. Pressing up on a title hands its index to the out-of-page listener, and clicking
 * a tile or title opens that game's detail screen. loadPage restarts the icon loads and
 * recyclePage puts the default drawable back.
 */
package com.xu.xutvgame.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatra.NetworkImageLoader;
import com.ixvatra.api.GameInfo;
import com.xu.xutvgame.R;
import com.xu.xutvgame.XuActivityManager;
import com.xu.xutvgame.view.RoundImageView;

import java.util.ArrayList;

public class CategoryDownPage extends BasePage implements View.OnFocusChangeListener,
		View.OnKeyListener, View.OnClickListener {

	private final String TAG = "CategoryUpPage";
	private View[] mViews;
	private RoundImageView[] mImageViews;
	private ImageView[] mImageTextBgs;
	private Context mContext;
	private int mIconWidth, mIconHeight;
	private Drawable mDefaultDrawable, mImageDrawable;
	private ArrayList<GameInfo> mGameInfos;
	private TextView[] mTextViews;
	private View mMainView;
	private int mPageNum;
	private OnGameIconFocusChangeListner mFocusChangeListener;
	private OutOfPageListener mOfPageListener;
	/**
	 * Container ids in display order; the array index is the tile position used for tags, game
	 * list indices and the click switch.
	 */
	private int[] mViewsIds = { R.id.CategoryDownPageItem01,
			R.id.CategoryDownPageItem02, R.id.CategoryDownPageItem03,
			R.id.CategoryDownPageItem04, R.id.CategoryDownPageItem05 };

	public CategoryDownPage(Context context, ArrayList<GameInfo> gameInfos,
			Drawable defaultDrawable, Drawable imageDrawable, int pageNum,
			OnGameIconFocusChangeListner focusChangeListener, View view,
			OutOfPageListener ofPageListener) {
		mContext = context;
		mMainView = view;
		mPageNum = pageNum;
		mGameInfos = gameInfos;
		mDefaultDrawable = defaultDrawable;
		mImageDrawable = imageDrawable;
		mFocusChangeListener = focusChangeListener;
		mOfPageListener = ofPageListener;
		init();
	}

	@Override
	public View getView() {
		return mMainView;
	}

	/**
	 * Expects mGameInfos to hold one to five games. Every tile gets listeners and the default
	 * icon, but only tiles with a game get a name, a title background and a focusable, clickable
	 * title; the rest are set GONE.
	 */
	private void init() {
		mViews = new View[mViewsIds.length];
		mTextViews = new TextView[mViewsIds.length];
		mImageViews = new RoundImageView[mViewsIds.length];
		mImageTextBgs = new ImageView[mViewsIds.length];
		for (int i = 0; i < mViewsIds.length; i++) {
			// get all views
			mViews[i] = mMainView.findViewById(mViewsIds[i]);
			mViews[i].setOnClickListener(this);
			// get textview and image text background views
			mTextViews[i] = (TextView) mViews[i]
					.findViewById(R.id.TxvBaseGameItemText);
			mImageTextBgs[i] = (ImageView) mViews[i]
					.findViewById(R.id.ImvBaseGameItemTextBg);
			// The tag holds the tile index that onFocusChange, onKey and onClick read back to
			// reach the arrays and the game list.
			mTextViews[i].setTag(i);
			mTextViews[i].setOnFocusChangeListener(this);
			mTextViews[i].setOnKeyListener(this);
			if (i >= mGameInfos.size()) {
				mViews[i].setVisibility(View.GONE);
			} else {
				mImageTextBgs[i].setImageDrawable(mImageDrawable);
				mTextViews[i].setText(mGameInfos.get(i).getGameName());
				mTextViews[i].setFocusable(true);
				mTextViews[i].setFocusableInTouchMode(true);
				mTextViews[i].setOnClickListener(this);
			}
			// get imageview which will show the game icon
			mImageViews[i] = (RoundImageView) mViews[i]
					.findViewById(R.id.ImvBaseGameItemIcon);
			// Icons never take focus, so D-pad focus moves only between titles.
			mImageViews[i].setFocusable(false);
			mImageViews[i].setFocusableInTouchMode(false);
			mImageViews[i].setImageDrawable(mDefaultDrawable);
		}
		// Right-focus of the last filled title points at its own id, so pressing right there keeps
		// focus in place.
		mTextViews[mGameInfos.size() - 1]
				.setNextFocusRightId(mTextViews[mGameInfos.size() - 1].getId());
		// getDimension returns pixels as a float; the cast truncates it to the size passed to the
		// image loader.
		mIconWidth = (int) mContext.getResources().getDimension(
				R.dimen.base_game_item_width);
		mIconHeight = (int) mContext.getResources().getDimension(
				R.dimen.base_game_item_height);
		// Only pages 0 and 1 fetch icons during construction; other pages show the default
		// drawable until loadPage or loadIcon runs.
		if (mPageNum == 0 || mPageNum == 1) {
			loadIcon();
		}
	}

	/**
	 * Same loads as loadPage, including the unlock before each one, but without holding the list's
	 * lock.
	 */
	public void loadIcon() {
		for (int i = 0; i < mGameInfos.size(); i++) {
			mImageViews[i].unlock();
			NetworkImageLoader.startLoadRoundImage(mContext, mImageViews[i],
					mGameInfos.get(i).getGameIconUrl(), mIconWidth, mIconHeight,
					0, 0);
		}
	}

	@Override
	public void onFocusChange(View anchorView, boolean hasFocus) {
		// Maps the focused title back to its tile and game; focusing the third title reports
		// mViews[2] with game 2.
		int position = (Integer) anchorView.getTag();
		mFocusChangeListener.onFocusChanged(mViews[position], hasFocus,
				mGameInfos.get(position));
	}

	@Override
	public void inPage(int position) {
		// Clamps an out-of-range index to the last game: with three games, inPage(4) focuses title
		// 2.
		if (position >= mGameInfos.size()) {
			mTextViews[mGameInfos.size() - 1].requestFocus();
		} else {
			mTextViews[position].requestFocus();
		}
	}

	@Override
	public void loadPage() {
		// Holds the game list's monitor so other code locking the same list cannot change it while
		// the loop runs.
		synchronized (mGameInfos) {
			for (int i = 0; i < mGameInfos.size(); i++) {
				mImageViews[i].unlock();
				NetworkImageLoader.startLoadRoundImage(mContext,
						mImageViews[i], mGameInfos.get(i).getGameIconUrl(),
						mIconWidth, mIconHeight, 0, 0);
			}
		}
	}

	@Override
	public void recyclePage() {
		synchronized (mGameInfos) {
			for (int i = 0; i < mGameInfos.size(); i++) {
				// Releases each icon and then puts back the default drawable, so the tile still
				// shows an image until loadPage fetches it again.
				mImageViews[i].recycle();
				mImageViews[i].setImageDrawable(mDefaultDrawable);
			}
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Only the key-down of D-pad up is handled. The tile index goes to the out-of-page
		// listener, and returning true stops the default focus move.
		if (KeyEvent.KEYCODE_DPAD_UP == keyCode
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			int position = (Integer) view.getTag();
			mOfPageListener.onOutOfPage(position);
			consumed = true;
		}

		return consumed;
	}

	@Override
	public void onClick(View v) {
		// Titles carry their index in the tag, while container clicks are mapped by id in the
		// switch; an unmatched id leaves position 0.
		int position = 0;
		if (v.getId() == R.id.TxvBaseGameItemText) {
			position = (Integer) v.getTag();
		} else {
			switch (v.getId()) {
			case R.id.CategoryDownPageItem01:
				position = 0;
				break;
			case R.id.CategoryDownPageItem02:
				position = 1;
				break;
			case R.id.CategoryDownPageItem03:
				position = 2;
				break;
			case R.id.CategoryDownPageItem04:
				position = 3;
				break;
			case R.id.CategoryDownPageItem05:
				position = 4;
				break;
			}
		}
		// Opens the detail screen for the chosen game with a null third argument.
		XuActivityManager.startGameDetailActivity(mContext, mGameInfos
				.get(position).getGameID(), null);
	}

}
