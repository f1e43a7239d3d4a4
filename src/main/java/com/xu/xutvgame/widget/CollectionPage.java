/*
 * Presents up to five saved games as tiles in a supplied layout. init binds each tile's container,
 * title, title background and icon, hides tiles with no game, and loads icons at once only on
 * pages 0 and 1. Focus changes on a title are forwarded with its tile and game, and a click opens
 * the detail screen with "Collection" as the extra argument. Unlike the category pages, it
 * installs no key listener, so D-pad moves use default focus handling.
 */
package com.xu.xutvgame.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatra.NetworkImageLoader;
import com.ixvatra.api.GameInfo;
import com.xu.xutvgame.R;
import com.xu.xutvgame.XuActivityManager;
import com.xu.xutvgame.view.RoundImageView;

import java.util.ArrayList;

public class CollectionPage extends BasePage implements View.OnFocusChangeListener,
		View.OnClickListener {

	private final String TAG = "CollectionPage";
	private Context mContext;
	private Drawable mDefaultDrawable;
	private Drawable mImageDrawable;
	private ArrayList<GameInfo> mGameInfos;
	private TextView[] mTextViews;
	private View mMainView, mView[];
	private RoundImageView[] mImageViews;
	private ImageView[] mImageTextBgs;
	private int mIconWidth, mIconHeight;
	private int mPageNum;
	private OnGameIconFocusChangeListner mFocusChangeListener;
	/**
	 * Container ids in display order; the index into this array is the tile position everywhere
	 * else in the class.
	 */
	private int[] mViewsIds = { R.id.CollectionPageItem01,
			R.id.CollectionPageItem02, R.id.CollectionPageItem03,
			R.id.CollectionPageItem04, R.id.CollectionPageItem05 };

	public CollectionPage(Context context, Drawable defaultDrawable,
			Drawable imageDrawable, int pageNum,
			OnGameIconFocusChangeListner focusChangeListener,
			ArrayList<GameInfo> listGame, View view) {
		mContext = context;
		mDefaultDrawable = defaultDrawable;
		mImageDrawable = imageDrawable;
		mGameInfos = listGame;
		mMainView = view;
		mPageNum = pageNum;
		mFocusChangeListener = focusChangeListener;
		init();
	}

	/**
	 * Requires between one and five games. Every tile gets listeners and the default icon, while
	 * only tiles with a game receive a name, a title background and a focusable, clickable title;
	 * the rest are GONE.
	 */
	private void init() {
		mView = new View[mViewsIds.length];
		mTextViews = new TextView[mViewsIds.length];
		mImageViews = new RoundImageView[mViewsIds.length];
		mImageTextBgs = new ImageView[mViewsIds.length];
		for (int i = 0; i < mViewsIds.length; i++) {
			mView[i] = mMainView.findViewById(mViewsIds[i]);
			mView[i].setOnClickListener(this);
			// get textview and image text background views
			mTextViews[i] = (TextView) mView[i]
					.findViewById(R.id.TxvBaseGameItemText);
			mImageTextBgs[i] = (ImageView) mView[i]
					.findViewById(R.id.ImvBaseGameItemTextBg);
			// The tile index kept in the tag is what onFocusChange and onClick use to find the
			// container and game.
			mTextViews[i].setTag(i);
			mTextViews[i].setOnFocusChangeListener(this);
			if (i >= mGameInfos.size()) {
				mView[i].setVisibility(View.GONE);
			} else {
				mImageTextBgs[i].setImageDrawable(mImageDrawable);
				mTextViews[i].setText(mGameInfos.get(i).getGameName());
				mTextViews[i].setFocusable(true);
				mTextViews[i].setFocusableInTouchMode(true);
				mTextViews[i].setOnClickListener(this);
			}
			// get imageview which will show the game icon
			mImageViews[i] = (RoundImageView) mView[i]
					.findViewById(R.id.ImvBaseGameItemIcon);
			// Icons stay out of the focus chain so navigation only lands on titles.
			mImageViews[i].setFocusable(false);
			mImageViews[i].setFocusableInTouchMode(false);
			mImageViews[i].setImageDrawable(mDefaultDrawable);
		}
		// The last filled title uses its own id as right-focus target, holding focus at the row's
		// end.
		mTextViews[mGameInfos.size() - 1]
				.setNextFocusRightId(mTextViews[mGameInfos.size() - 1].getId());
		// getDimension yields a float pixel size, truncated here for the loader.
		mIconWidth = (int) mContext.getResources().getDimension(
				R.dimen.base_game_item_width);
		mIconHeight = (int) mContext.getResources().getDimension(
				R.dimen.base_game_item_height);
		// Other page numbers show the default drawable until loadPage or loadIcon runs.
		if (mPageNum == 0 || mPageNum == 1) {
			loadIcon();
		}
	}

	/**
	 * Starts an icon load per game without the unlock step or the list lock that loadPage uses.
	 */
	public void loadIcon() {
		for (int i = 0; i < mGameInfos.size(); i++) {
			NetworkImageLoader.startLoadRoundImage(mContext, mImageViews[i],
					mGameInfos.get(i).getGameIconUrl(), mIconWidth, mIconHeight,
					0, 0);
		}
	}

	@Override
	public View getView() {
		return mMainView;
	}

	@Override
	public void inPage(int position) {
		// Out-of-range positions fall back to the last game; with four games, inPage(4) focuses
		// title 3.
		if (position >= mGameInfos.size()) {
			mTextViews[mGameInfos.size() - 1].requestFocus();
		} else {
			mTextViews[position].requestFocus();
		}
	}

	@Override
	public void loadPage() {
		// Synchronizes on the game list so other code holding the same lock cannot change it
		// mid-loop.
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
				// After each icon is released, the default drawable is restored so the tile is not
				// left blank.
				mImageViews[i].recycle();
				mImageViews[i].setImageDrawable(mDefaultDrawable);
			}
		}
	}

	@Override
	public void onFocusChange(View anchorView, boolean hasFocus) {
		// Title index 4, for example, reports mView[4] and the fifth game.
		int position = (Integer) anchorView.getTag();
		mFocusChangeListener.onFocusChanged(mView[position], hasFocus,
				mGameInfos.get(position));
	}

	@Override
	public void onClick(View v) {
		// Position comes from the title's tag, or from the container id through the switch; an
		// unknown id leaves 0.
		int position = 0;
		if (v.getId() == R.id.TxvBaseGameItemText) {
			position = (Integer) v.getTag();
		} else {
			switch (v.getId()) {
			case R.id.CollectionPageItem01:
				position = 0;
				break;
			case R.id.CollectionPageItem02:
				position = 1;
				break;
			case R.id.CollectionPageItem03:
				position = 2;
				break;
			case R.id.CollectionPageItem04:
				position = 3;
				break;
			case R.id.CollectionPageItem05:
				position = 4;
				break;
			}
		}
		// Passes "Collection" as the third argument, where the category pages pass null.
		XuActivityManager.startGameDetailActivity(mContext, mGameInfos
				.get(position).getGameID(), "Collection");
	}
}
