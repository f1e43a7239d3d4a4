/*
 * Shows a row of seven recommendation tiles plus a search icon, and starts the matching screen
 * when one is clicked. The icons and game list come from setData or, failing that, from the
 * StartView singleton when the view is created. Focus is controlled in steps. onDisplay makes only
 * one entry tile focusable. The first focus change makes every tile focusable again. A right press
 * on the last tile asks the page-change listener to move on. Focus and click events from tiles and
 * the search icon all come back to this fragment, which forwards focus changes to an optional
 * outside listener.
 */
package com.xu.xutvgame.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvatra.api.GameInfo;
import com.ixvatra.common.TotalDevType;
import com.xu.xutvgame.R;
import com.xu.xutvgame.XuActivityManager;
import com.xu.xutvgame.base.BaseFragment;
import com.xu.xutvgame.view.RoundImageView;
import com.xu.xutvgame.widget.StartView;

import java.util.ArrayList;
import java.util.Vector;

public class RecommendFragment extends BaseFragment implements View.OnFocusChangeListener, View.OnClickListener, View.OnKeyListener {
	
	private final String TAG = "RecommendFragment";
	
	/**
	 * Id of the view that most recently gained focus, set in onFocusChange; onKey reads it to
	 * detect a right press on the last tile.
	 */
	private int mFocusViewID;
	
	private View[] mViews;
	/**
	 * Tile ids in screen order. Index 0 opens the user's games. Index 1 opens the more-app screen
	 * on MEGO devices and game 0 elsewhere. Each index i from 2 up opens game i-1.
	 */
	private int[] mViewsId = {R.id.RecommendItem01,R.id.RecommendItem02,R.id.RecommendItem03,
								R.id.RecommendItem04,R.id.RecommendItem05,R.id.RecommendItem06,R.id.RecommendItem07};
	
	//my game ,more app?
	private int[] mIconsId = {R.drawable.my_game, R.drawable.my_application};
	
	private ImageView mImvSearch;
	
	private View mView;
	
	private ArrayList<GameInfo> mGameInfos;
	private ArrayList<Drawable> mDrawables;
	private FragmentPageChangeListener mPageChangeListener;
	private View.OnFocusChangeListener mFocusChangeListener;
	/**
	 * Takes effect only if called before onCreateView; if either list is still null there, getData
	 * replaces both with the StartView lists.
	 */
	public void setData(ArrayList<GameInfo> gameInfos, ArrayList<Drawable> drawables) {
		mGameInfos = gameInfos;
		mDrawables = drawables;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.recommend, null);
		getData();
		
		mViews = new View[mViewsId.length];
		for (int i = 0; i < mViewsId.length; i++) {
			mViews[i] = mView.findViewById(mViewsId[i]);
			mViews[i].setOnFocusChangeListener(this);
			// Tiles start unfocusable, so no tile can take focus until onDisplay or requestFocus
			// enables one.
			mViews[i].setFocusable(false);
			mViews[i].setFocusableInTouchMode(false);
			mViews[i].setOnClickListener(this);
			mViews[i].setOnKeyListener(this);
		}
		
		mImvSearch = (ImageView) mView.findViewById(R.id.ImvRecommendSearch);
		mImvSearch.setOnClickListener(this);
		mImvSearch.setOnFocusChangeListener(this);
		
		//my game, more app
		RoundImageView myGame = (RoundImageView) (mViews[0].findViewById(R.id.ImvBaseItemIcon));
		myGame.setImageResource(mIconsId[0]);
		if (TotalDevType.sTotalDevType == TotalDevType.DevType.MEGO) {
			
			RoundImageView moreApp = (RoundImageView) (mViews[1].findViewById(R.id.ImvBaseItemIcon));
			moreApp.setImageResource(mIconsId[1]);
			
			// Without data the view is returned here, so the first tile gets neither its
			// left-focus rule nor the delayed focus request.
			if (null == mDrawables || null == mGameInfos) {	   
                return mView;
            }
			
			// Tiles 2 to 6 read drawables 1 to 5; with fewer drawables the remaining tiles keep the
			// layout's icon.
			for (int i = 2; i < 7; i++) {
				RoundImageView v = (RoundImageView) (mViews[i].findViewById(R.id.ImvBaseItemIcon));
				if (i-1 < mDrawables.size())
					v.setImageDrawable(mDrawables.get(i - 1));
			}
		}else {
			if (null == mDrawables || null == mGameInfos) {
				return mView;
			}
			
			// Tile i shows drawable i-1, so tile 1 uses drawable 0, and with six drawables tile 6
			// uses drawable 5.
			for (int i = 1; i < 7; i++) {
				RoundImageView v = (RoundImageView) (mViews[i].findViewById(R.id.ImvBaseItemIcon));
				if (i-1 < mDrawables.size())//avoid mDrawable's size < 6;
					v.setImageDrawable(mDrawables.get(i - 1));
			}
		}
		
		// A left press on the first tile finds the tile itself as its target, so focus stays
		// there.
		mViews[0].setNextFocusLeftId(mViewsId[0]);
		requestFocus(mViews[0]);
		return mView;
	}
	
	/**
	 * Fills only the lists that setData left null. If StartView has no instance, both stay null
	 * and onCreateView keeps the layout icons.
	 */
	private void getData() {
		if (mDrawables == null || mGameInfos == null) {
			if (StartView.getInstance() != null) {
				mDrawables = StartView.getInstance().getRecDrawable();
				mGameInfos = StartView.getInstance().getRecInfos();
			}
			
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
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	public void setOnFocusChangeListener(View.OnFocusChangeListener focusChangeListener, FragmentPageChangeListener pageChangeListener) {
		mFocusChangeListener = focusChangeListener;
		mPageChangeListener = pageChangeListener;
	}
	
	@Override
	public void onDisplay(boolean display, boolean focus, DisplayDirection dir) {
		// Clears focusability everywhere, then enables only the entry tile: LEFT enters at the
		// first tile, RIGHT at the last one when focus is wanted. Focus is requested only then.
		for (View v : mViews) {
			if (v.isFocusable()) {
				v.setFocusable(false);
				v.setFocusableInTouchMode(false);
			}
		}
		// The search icon is left unfocusable here in every case; only onFocusChange turns it back
		// on.
		mImvSearch.setFocusable(false);
		mImvSearch.setFocusableInTouchMode(false);
		if (display) {
			View view = null;
			switch (dir) {
				case LEFT:
					view = mViews[0];
					break;
				case RIGHT:
					if (focus) {
						view = mViews[mViews.length - 1];
					}else {
						view = mViews[0];
					}
					break;
				default:
					break;
			}
			if (view != null) {
				view.setFocusable(true);
				view.setFocusableInTouchMode(true);
				if (focus) {
					requestFocus(view);
				}
			}
		}
	}
	
	/**
	 * The focus call runs 100 ms later on a Handler bound to the calling thread. The view is made
	 * focusable inside the Runnable so the request works even if the view was cleared in between.
	 */
	private void requestFocus(final View v) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				v.requestFocus();
			}
		}, 100);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			mFocusViewID = v.getId();
			// Once any tile gains focus, all tiles become focusable again, undoing the single
			// entry tile so the D-pad can move among them.
			for (View view : mViews) {
				if (!view.isFocusable()) {
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
				}
			}
			// Focus on one of these four tiles also makes the search icon focusable. It stays that
			// way until the next onDisplay clears it.
			switch (v.getId()) {
				case R.id.RecommendItem01:
				case R.id.RecommendItem03:
				case R.id.RecommendItem06:
				case R.id.RecommendItem07:{
					mImvSearch.setFocusable(true);
					mImvSearch.setFocusableInTouchMode(true);
					break;
				}
				default:
					break;
			}
		}
		// The outside listener hears every gain and loss, including those of the search icon.
		if (null != mFocusChangeListener) {
			mFocusChangeListener.onFocusChange(v, hasFocus);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each game tile first checks hasGame, so a short or null list makes that tile do nothing
		// instead of throwing.
		switch (v.getId()) {
			case R.id.RecommendItem01: {
				XuActivityManager.startMyGameActivity(getActivity().getApplicationContext());
				break;
			}
			case R.id.RecommendItem02: {
				// On MEGO this tile opens the more-app screen, so game 0 has no tile there.
				if (TotalDevType.sTotalDevType == TotalDevType.DevType.MEGO) {
					XuActivityManager.startMoreAppActivity(getActivity().getApplicationContext());
				}else {
					if (hasGame(0))
						XuActivityManager.startGameDetailActivity(getActivity().getApplicationContext(),mGameInfos.get(0)
								.getGameID(), "Recommend");
				}
				break;
			}
			case R.id.RecommendItem03: {
				if (hasGame(1))
					XuActivityManager.startGameDetailActivity(getActivity().getApplicationContext(),mGameInfos.get(1)
							.getGameID(), "Recommend");
				break;
			}
			case R.id.RecommendItem04: {
				if (hasGame(2))
					XuActivityManager.startGameDetailActivity(getActivity().getApplicationContext(),mGameInfos.get(2)
							.getGameID(), "Recommend");
				break;
			}
			case R.id.RecommendItem05: {
				if (hasGame(3))
					XuActivityManager.startGameDetailActivity(getActivity().getApplicationContext(),mGameInfos.get(3)
							.getGameID(), "Recommend");
				break;
			}
			case R.id.RecommendItem06: {
				if (hasGame(4))
					XuActivityManager.startGameDetailActivity(getActivity().getApplicationContext(),mGameInfos.get(4)
							.getGameID(), "Recommend");
				break;
			}
			case R.id.RecommendItem07: {
				if (hasGame(5))
					XuActivityManager.startGameDetailActivity(getActivity().getApplicationContext(),mGameInfos.get(5)
							.getGameID(), "Recommend");
				break;
			}
			case R.id.ImvRecommendSearch: {
				XuActivityManager.startSearchActivity(getActivity().getApplicationContext());
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Whether mGameInfos holds the game a tile opens; a tile without its game opens nothing.
	 */
	private boolean hasGame(int index) {
		return mGameInfos != null && index < mGameInfos.size();
	}
	
	@Override
	public Vector<View> getViews() {
		return null;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// The search icon also updates mFocusViewID, so the page changes only while the last
			// tile itself holds focus.
			if (mFocusViewID == R.id.RecommendItem07) {
				if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
					if (null != mPageChangeListener) {
						mPageChangeListener.onPageChange();
					}
				}
			}
		}
		// Returning false leaves the key unhandled, so normal focus movement still runs after the
		// page-change call.
		return false;
	}
}
