/*
 * Shows the games of one category, taken from the intent's "category" extra, in two paged rows,
 * with a focus frame and an info panel for the focused game. The fetched list is cut into chunks
 * of five, and chunks alternate between the upper and lower pager. For "xiuxian" two requests run
 * in turn: the first result is kept in mMiddleInfo while "qipai" loads, and the qipai games are
 * shown first, followed by the kept ones. The adapters report row changes through the
 * OutOfPageListeners, which set mCurFocus. Pager callbacks record the page index, while
 * dispatchKeyEvent hides the frame before a page turn and lets shoulder buttons flip a whole page,
 * setting isFast so the next page callback uses the fast path.
 */
package com.xu.xutvgame;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.ixvatra.GameApplication;
import com.ixvatra.GameList;
import com.ixvatra.OnResponseListener;
import com.ixvatra.api.GameInfo;
import com.ixvatra.api.XuStorageManager;
import com.xu.xutvgame.adapter.CategoryPageAdapter;
import com.xu.xutvgame.base.BaseActivity;
import com.xu.xutvgame.base.BaseViewPager;
import com.xu.xutvgame.dialog.LoadDialog;
import com.xu.xutvgame.view.FocusView;
import com.xu.xutvgame.widget.GameInfoView;
import com.xu.xutvgame.widget.OnGameIconFocusChangeListner;
import com.xu.xutvgame.widget.OutOfPageListener;
import com.xu.xutvgame.widget.PageType;
import com.xu.xutvgame.widget.PromptView;
import com.xu.xutvgame.widget.WarningLayout;

import debug.XuDebug;

import java.util.ArrayList;
import java.util.List;

public class CategoryActivity extends BaseActivity implements
		OnGameIconFocusChangeListner {
	private final String TAG = CategoryActivity.class.getSimpleName();

	private PromptView mPromptView;
	private WarningLayout mWarningLayout;
	private ImageView mImvUpArrowLeft;
	private ImageView mImvUpArrowRight;
	private ImageView mImvDownArrowLeft;
	private ImageView mImvDownArrowRight;
	private BaseViewPager mBaseViewPagerUp;
	private BaseViewPager mBaseViewPagerDown;
	private CategoryPageAdapter mPageAdapterUp;
	private CategoryPageAdapter mPageAdapterDown;
	private OutOfPageListener mOutOfPageListenerUp;
	private OutOfPageListener mOutOfPageListenerDown;
	private ViewPager.OnPageChangeListener mOnPageChangeListenerUp;
	private ViewPager.OnPageChangeListener mOnPageChangeListenerDown;
	private ArrayList<GameInfo> mGameInfosUp;
	private ArrayList<GameInfo> mGameInfosDown;
	/**
	 * Replaced in init by the intent extra before any request uses it.
	 */
	private String mCategory = "hot";
	private GameList mGameList;
	private LoadDialog mLoadDialog;
	private GameInfoView mGameInfoView;
	private FocusView mFocusView;
	/**
	 * Id of the item view that last gained focus, set in onFocusChanged; dispatchKeyEvent compares
	 * it with the first and last slots of each row.
	 */
	private int mFocusViewID;

	/**
	 * Number of games per page chunk in parseGameList.
	 */
	private final int COUNT_PER_PAGE = 5;
	
	/**
	 * Current page of each pager, written by the page-change listeners and bounded by the
	 * adapters' getCount in dispatchKeyEvent.
	 */
	private int mUpPageIndex = 0;
	private int mDownPageIndex = 0;
	
	/**
	 * Switched by the out-of-page listeners; dispatchKeyEvent uses it to choose which pager the
	 * shoulder buttons turn.
	 */
	private int mCurFocus = 0;//0表示上页，１表示下页
	
	/**
	 * xiuxian results held while the qipai request is running.
	 */
	private List<GameInfo> mMiddleInfo;
	
	/**
	 * Set just before a shoulder-button page turn and cleared by the next onPageSelected of either
	 * pager, which then calls onPageChangedFast instead of onPageChanged.
	 */
	private boolean isFast = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameApplication.getInstance(this);
		XuStorageManager.getInstance(this);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPromptView.update(getGameHandleCount());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mPageAdapterDown.recycle();
		mPageAdapterUp.recycle();
		mGameInfoView.recycle();
		super.onDestroy();
	}

	private void init() {
		mCategory = getIntent().getStringExtra("category");
		mLoadDialog = new LoadDialog(this);
		// The load dialog is shown before the layout is set. It is dismissed when there is no
		// network, on a request error, with the no-game warning, or once a list is handed to the
		// pagers.
		mLoadDialog.show();
		setContentView(R.layout.category_activity);
		mWarningLayout = new WarningLayout(findViewById(R.id.CategoryActivityWarningLayout));
		mPromptView = new PromptView(this, findViewById(R.id.CategoryActivityPromptView));
		mGameInfoView = new GameInfoView(this,findViewById(R.id.CategoryActivityGameInfo));
		mFocusView = (FocusView) findViewById(R.id.CategoryFocusView);
		mImvDownArrowLeft = (ImageView) findViewById(R.id.ImvCategoryDownLeftArrow);
		mImvDownArrowRight = (ImageView) findViewById(R.id.ImvCategoryDownRightArrow);
		mImvUpArrowLeft = (ImageView) findViewById(R.id.ImvCategoryUpLeftArrow);
		mImvUpArrowRight = (ImageView) findViewById(R.id.ImvCategoryUpRightArrow);
		mBaseViewPagerUp = (BaseViewPager) findViewById(R.id.CategoryActivityViewPager01);
		mBaseViewPagerDown = (BaseViewPager) findViewById(R.id.CategoryActivityViewPager02);
		
		// Must run before the adapters are built, since their constructors receive these listener
		// fields and would otherwise get null.
		initOutOfPageListener();

		mPageAdapterUp = new CategoryPageAdapter(this, this, PageType.UpPage,
				mOutOfPageListenerUp, mImvUpArrowLeft, mImvUpArrowRight);
		mPageAdapterDown = new CategoryPageAdapter(this, this, PageType.DownPage,
				mOutOfPageListenerDown, mImvDownArrowLeft, mImvDownArrowRight);
		initOnPageChangeListener();

		mBaseViewPagerUp.setOnPageChangeListener(mOnPageChangeListenerUp);
		mBaseViewPagerDown.setOnPageChangeListener(mOnPageChangeListenerDown);
		if (XuActivityManager.isNetworkConnected(this)) {
			loadData();
		} else {
			mLoadDialog.dismiss();
			mWarningLayout.show(R.string.warning_net_error);
		}
	}

	private void loadData() {
		XuDebug.d(TAG, "loadData");
		mGameList = new GameList(this);
		mGameList.setOnResponseListener(new OnResponseListener<List<GameInfo>>() {

			@Override
			public void onError(int errorCode, VolleyError error) {
				mLoadDialog.dismiss();
				mWarningLayout.show(R.string.warning_net_error);
			}

			@Override
			public void onComplete(List<GameInfo> games) {
				XuDebug.d(TAG, "onComplete");
				// The first response's size is not checked in this branch; loadMore decides
				// between the warning and showing the list.
				if(mCategory.equals("xiuxian")){
					mMiddleInfo = games;
					loadMore("qipai");
				}else{
					if (games.size() == 0) {
						mLoadDialog.dismiss();
						mWarningLayout.show(R.string.warning_no_game);
					} else {
						parseGameList(games);
					}
				}
			}

		});
		mGameList.startGetGameList(mCategory);

	}
	
	private void loadMore(String category){
		// Replaces the first GameList, so only the second request's listener stays attached to
		// mGameList.
		mGameList = new GameList(this);
		mGameList.setOnResponseListener(new OnResponseListener<List<GameInfo>>() {

			@Override
			public void onError(int errorCode, VolleyError error) {
				mLoadDialog.dismiss();
				mWarningLayout.show(R.string.warning_net_error);
			}

			@Override
			public void onComplete(List<GameInfo> games) {
				XuDebug.d(TAG, "onComplete");
				if (games.size() == 0) {
					// No qipai games: the kept xiuxian games are shown alone.
					if(mMiddleInfo!=null&&mMiddleInfo.size()!=0){
						parseGameList(mMiddleInfo);
					}else{
						mLoadDialog.dismiss();
						mWarningLayout.show(R.string.warning_no_game);
					}
				}else{
					if(mMiddleInfo!=null&&mMiddleInfo.size()!=0){
						// qipai games come first and the kept xiuxian games are appended after
						// them.
						games.addAll(mMiddleInfo);
					}
					parseGameList(games);
				}
			}

		});
		mGameList.startGetGameList(category);
	}


	private void parseGameList(List<GameInfo> games) {
		XuDebug.d(TAG, "len: "+games.size());
		mGameInfosUp = new ArrayList<GameInfo>();
		mGameInfosDown = new ArrayList<GameInfo>();
		for (int i = 0; i < games.size(); i++) {
			// i / COUNT_PER_PAGE is the chunk number, and even chunks go up. Example: 12 games put
			// indices 0-4 and 10-11 in the upper row (7) and 5-9 in the lower row (5).
			if (i/COUNT_PER_PAGE % 2 == 0) { //%取余
				mGameInfosUp.add(games.get(i));
			} else {
				mGameInfosDown.add(games.get(i));
			}
		}

		// The dialog closes before the adapters are attached to the pagers.
		mLoadDialog.dismiss();
		mPageAdapterUp.setData(mGameInfosUp);
		mPageAdapterDown.setData(mGameInfosDown);
		mBaseViewPagerUp.setAdapter(mPageAdapterUp);
		mBaseViewPagerDown.setAdapter(mPageAdapterDown);
	}

	private void initOutOfPageListener() {
		mOutOfPageListenerUp = new OutOfPageListener() {

			@Override
			public void onOutOfPage(int index) {
				// Focus leaves the upper row, so the lower row becomes current and its adapter
				// gets the index passed by the upper adapter.
				mCurFocus = 1;
				mPageAdapterDown.onPageSelect(index);
			}
		};

		mOutOfPageListenerDown = new OutOfPageListener() {

			@Override
			public void onOutOfPage(int index) {
				// Mirror of the upper listener: focus returns to the upper row.
				mCurFocus = 0;
				mPageAdapterUp.onPageSelect(index);
			}
		};
	}

	private void initOnPageChangeListener() {
		mOnPageChangeListenerUp = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The index is stored before the adapter is told, so the key bounds in
				// dispatchKeyEvent use the new page.
				mUpPageIndex = position;
				if(isFast){
					isFast = false;
					mPageAdapterUp.onPageChangedFast(position);
				}else{
					mPageAdapterUp.onPageChanged(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};

		mOnPageChangeListenerDown = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mDownPageIndex = position;
				if(isFast){
					isFast = false;
					mPageAdapterDown.onPageChangedFast(position);
				}else{
					mPageAdapterDown.onPageChanged(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
	}

	private void moveCursor(View v) {
		Rect rect = new Rect();
		v.getGlobalVisibleRect(rect);
		mFocusView.bringToFront();
		// The frame is placed 5% of the item's size plus 15 px above and to the left of it, and
		// sized 10% larger plus 30 px. Example: a 200x100 item at (100,50) gives (75,30) and
		// 250x140.
		mFocusView.move(
				rect.left - rect.width() * 0.05f - 15, 
				rect.top - rect.height() * 0.05f - 15,
				rect.width() * 1.1f + 30,
				rect.height() * 1.1f + 30);
	}

	private Animation getFocusAnimation() {
		return AnimationUtils.loadAnimation(this, R.anim.anim_item_focus);
	}

	private Animation getUnFocusAnimation() {
		return AnimationUtils.loadAnimation(this, R.anim.anim_item_unfocus);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// These four cases hide the frame when Left or Right is pressed on an edge slot of a
			// row that has another page in that direction.
			if(mFocusViewID == R.id.CategoryUpPageItem01 
					&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
					&& mUpPageIndex > 0){
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();
			}else if(mFocusViewID == R.id.CategoryUpPageItem05 
					&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
					&& mUpPageIndex < mPageAdapterUp.getCount() - 1){
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();
			}else if(mFocusViewID == R.id.CategoryDownPageItem05
					&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
					&& mDownPageIndex < mPageAdapterDown.getCount() - 1){
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();
			}else if(mFocusViewID == R.id.CategoryDownPageItem01
					&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
					&& mDownPageIndex > 0){
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();
			}else if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1
					|| event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2){
				if(mCurFocus == 0){
					int index = mUpPageIndex;
					if(index > 0){
						index--;
						isFast = true;
						mFocusView.setAlpha(0);
						mFocusView.setInvisible();
						// The smooth page change fires onPageSelected, which consumes isFast.
						mBaseViewPagerUp.setCurrentItem(index,true);
					}
				}else{
					int index = mDownPageIndex;
					if(index>0){
						index--;
						isFast = true;
						mFocusView.setAlpha(0);
						mFocusView.setInvisible();
						mBaseViewPagerDown.setCurrentItem(index,true);
					}
				}
			}else if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1
					|| event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R2){
				if(mCurFocus == 0){
					int index = mUpPageIndex;
					if(index < mPageAdapterUp.getCount() - 1){
						index++;
						isFast = true;
						mFocusView.setAlpha(0);
						mFocusView.setInvisible();
						mBaseViewPagerUp.setCurrentItem(index,true);
					}
				}else{
					int index = mDownPageIndex;
					if(index<mPageAdapterDown.getCount() - 1){
						index++;
						isFast = true;
						mFocusView.setAlpha(0);
						mFocusView.setInvisible();
						mBaseViewPagerDown.setCurrentItem(index,true);
					}
				}
			}
		}
		// The event always continues to normal dispatch, so the cases above only change the frame
		// and the pagers.
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onFocusChanged(View v, boolean hasFocus, GameInfo info) {
		if(hasFocus){
			// Kept for the edge-slot checks in dispatchKeyEvent.
			mFocusViewID = v.getId();
			v.bringToFront();
			// The focused item is raised and animated, the frame is moved over it, and its game's
			// info is shown; losing focus only plays the unfocus animation.
			v.startAnimation(getFocusAnimation());
			moveCursor(v);
			mGameInfoView.loadInfor(info);
		}else{
			v.startAnimation(getUnFocusAnimation());
		}
	}

	@Override
	public void onGameHandleCountChange(int count) {
		if (mPromptView != null) {
			mPromptView.update(count);
		}
	}
}
