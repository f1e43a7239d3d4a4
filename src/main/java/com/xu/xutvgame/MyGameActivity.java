/*
 * Lists the games recorded as installed across two horizontal pagers, top and bottom, dealt out in
 * alternating blocks of five so that each page shows one block. Each resume reloads the games from
 * the database and keeps those whose package is still installed. The adapters are rebuilt only
 * when that list has changed. The adapters report icon focus through onFocusChanged, which moves
 * the shared focus frame, and the out-of-page listeners switch mCurFocus between the two pagers.
 * dispatchKeyEvent hides the frame before an edge page turn and turns pages on shoulder keys,
 * setting isFast so that the next page selection takes the adapter's fast path.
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

import com.ixvatra.GameApplication;
import com.ixvatra.api.XuStorageManager;
import com.ixvatra.download.api.DownloadGameInfo;
import com.ixvatra.download.db.GameDBManager;
import com.xu.xutvgame.adapter.MyGamePageAdapter;
import com.xu.xutvgame.base.BaseActivity;
import com.xu.xutvgame.base.BaseViewPager;
import com.xu.xutvgame.dialog.LoadDialog;
import com.xu.xutvgame.view.FocusView;
import com.xu.xutvgame.widget.OnMyGameIconFocusChangeListner;
import com.xu.xutvgame.widget.OutOfPageListener;
import com.xu.xutvgame.widget.PageType;
import com.xu.xutvgame.widget.PromptView;
import com.xu.xutvgame.widget.WarningLayout;

import debug.XuDebug;

import java.util.ArrayList;
import java.util.List;

public class MyGameActivity extends BaseActivity implements OnMyGameIconFocusChangeListner {
	
	private final String TAG = "MyGameActivity";
	
	// 每一页包含图标的个数
	private final int COUNT_PER_PAGE = 5;
	
	// 对话框
	private LoadDialog mLoadDialog;
	private WarningLayout mWarningLayout;
	private PromptView 	mPromptView;
	
	// 左右移动的焦点视图
	private FocusView mFocusView;
	
	// 记录第一次进入
	private boolean isFirst = true;
	
	/**
	 * The top pager shows blocks 0, 2, 4… of the game list and the bottom pager shows blocks 1, 3,
	 * 5…, where each block is COUNT_PER_PAGE games.
	 */
	private BaseViewPager mBaseViewPagerUp, mBaseViewPagerDown;
	
	// 两个list， 分别添加到相应的page中
	private ArrayList<DownloadGameInfo> mGameInfosUp;
	private ArrayList<DownloadGameInfo> mGameInfosDown;
	/**
	 * Holds the last accepted installed list; loadData compares each new result against it to
	 * decide whether to rebuild the pagers.
	 */
	private ArrayList<DownloadGameInfo> mGameInfos;
	
	private ImageView mImvUpArrowLeft, mImvUpArrowRight;
	private ImageView mImvDownArrowLeft, mImvDownArrowRight;
	
	// 数据更新
	private MyGamePageAdapter mPageAdapterUp;
	private MyGamePageAdapter mPageAdapterDown;
	
	/**
	 * Each listener records its pager's current page index and forwards the selection to its
	 * adapter's fast or normal handler.
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListenerUp;
	private ViewPager.OnPageChangeListener mOnPageChangeListenerDown;
	private OutOfPageListener mOutOfPageListenerUp;
	private OutOfPageListener mOutOfPageListenerDown;
	
	// 数据库
	private GameDBManager mDbManager;
	
	// 当前页面索引
	private int mUpPageIndex = 0;
	/**
	 * Set only by the page-change listeners; dispatchKeyEvent uses them to decide whether a
	 * previous or next page exists.
	 */
	private int mDownPageIndex = 0;
	
	// 当前焦点图标
	private int mFocusViewID;
	
	// 当前页面
	private int mCurFocus = 0;		// 0 - up 1 - down
	
	// 是否是快速翻页
	private boolean isFast = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The singletons are created before init, which obtains GameDBManager and builds the
		// views.
		GameApplication.getInstance(this);
		XuStorageManager.getInstance(this);
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume lets games uninstalled while the screen was hidden disappear
		// from the pages.
		loadData();
		mPromptView.update(getGameHandleCount());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override 
	protected void onDestroy() {
		// Adapters are recycled and the database closed before the superclass tears the activity
		// down.
		mPageAdapterDown.recycle();
		mPageAdapterUp.recycle();
		mDbManager.closeDB();
		mDbManager = null;
		super.onDestroy();
	}
	
	/**
	 * 初始化界面
	 */
	private void init() {
		
		mLoadDialog = new LoadDialog(this);
		mDbManager  = GameDBManager.getInstance(this);
		
		mGameInfos = new ArrayList<DownloadGameInfo>();	
		
		// The layout must be set before any findViewById call below, or those calls find no views.
		setContentView(R.layout.my_game_activity);
		
		mWarningLayout = new WarningLayout(findViewById(R.id.MyGameActivityWarningLayout));
		mPromptView    = new PromptView(this,findViewById(R.id.MyGameActivityPromptView));
		
		mImvDownArrowLeft  = (ImageView)findViewById(R.id.ImvMyGameActivityDownLeftArrow);
		mImvDownArrowRight = (ImageView)findViewById(R.id.ImvMyGameActivityDownRightArrow);
		mImvUpArrowLeft    = (ImageView)findViewById(R.id.ImvMyGameActivityUpLeftArrow);
		mImvUpArrowRight   = (ImageView)findViewById(R.id.ImvMyGameActivityUpRightArrow);
		
		mFocusView         = (FocusView)findViewById(R.id.MyGameActivityFocusView);
		
		mBaseViewPagerUp   = (BaseViewPager)findViewById(R.id.MyGameActivityViewPager01);
		mBaseViewPagerDown = (BaseViewPager)findViewById(R.id.MyGameActivityViewPager02);
		
		// The out-of-page listeners must exist before the adapters are constructed, because the
		// adapters receive them; built later, the adapters would get null.
		initOutOfPageListener();
		// 新建adapter
		mPageAdapterUp   = new MyGamePageAdapter(this, this, PageType.UpPage, mOutOfPageListenerUp, mImvUpArrowLeft, mImvUpArrowRight);
		mPageAdapterDown = new MyGamePageAdapter(this, this, PageType.DownPage, mOutOfPageListenerDown,mImvDownArrowLeft, mImvDownArrowRight);
		
		initOnPageChangeListener();
				
		// 设置监听
		mBaseViewPagerUp.setOnPageChangeListener(mOnPageChangeListenerUp);
		mBaseViewPagerDown.setOnPageChangeListener(mOnPageChangeListenerDown);
	}
	
	/**
	 * 加载相应的数据
	 */
	private synchronized void loadData(){
		XuDebug.d(TAG, "loadData");
		mLoadDialog.show();
		// The database list is filtered so that only games whose package is still installed on the
		// device are kept.
		List<DownloadGameInfo> games = mDbManager.getInstalledGame();
		ArrayList<DownloadGameInfo> installed = new ArrayList<DownloadGameInfo>();
		for(int i = 0; i < games.size(); i++){	
			XuDebug.d(TAG,  games.get(i).getGameName() + "Package name: " + games.get(i).getPckName());
			if(XuActivityManager.isAppInstalled(this, games.get(i).getPckName())){
				installed.add(games.get(i));
			}
		}
		
		// The lists are rebuilt only when the installed games change: their number, or the game
		// at some place.
		boolean changed = installed.size() != mGameInfos.size();
		// Games are compared by ID and in order, so a reordering also counts as a change even when
		// the count is unchanged.
		for(int i = 0; !changed && i < installed.size(); i++){
			changed = installed.get(i).getGameID() != mGameInfos.get(i).getGameID();
		}
		if(changed){
			// 清除list数据
			mGameInfos.clear();
			
			// 加载最新的数据
			mGameInfos.addAll(installed);
			// An empty first load attaches nothing. Once the pagers are attached, an empty list
			// clears them too.
			if(mGameInfos.size() > 0 || !isFirst){
				parseGameList(mGameInfos);
			}
		}
			
		mLoadDialog.dismiss();
		// The "none" warning depends only on the final list, so it also appears on an empty first
		// load, when no pager is attached.
		if(mGameInfos.size() == 0){
			mWarningLayout.show(R.string.warning_manager_none);
		} else {
			mWarningLayout.dismiss();
		}
	}
	
	/**
	 * 对游戏的列表进行解析
	 * 
	 * @param gameInfos
	 */
	private void parseGameList(List<DownloadGameInfo> gameInfos){
		XuDebug.d(TAG, "len: " + gameInfos.size());
		
		// 创建列表
		mGameInfosUp = new ArrayList<DownloadGameInfo>();
		mGameInfosDown = new ArrayList<DownloadGameInfo>();		
		if (gameInfos.size() > 0) {
			XuDebug.d(TAG, "packageName: " + gameInfos.get(0).getPckName());
		}
		for (int i = 0; i < gameInfos.size(); i++) {
			// Integer division picks the block: for 12 games, i=0–4 gives 0 (top), i=5–9 gives 1
			// (bottom), and i=10–11 gives 2 (top). The top pager therefore gets 7 games and the
			// bottom gets 5.
			if (i / COUNT_PER_PAGE % 2 == 0) {
				mGameInfosUp.add(gameInfos.get(i));
			} else {
				mGameInfosDown.add(gameInfos.get(i));
			}
		}
		// 为adapter设置参数
		mPageAdapterUp.setData(mGameInfosUp);
		mPageAdapterDown.setData(mGameInfosDown);
		// The adapters are attached on the first non-empty load. After that, the old page views
		// are dropped and the adapters are told to refresh. If the first load is empty, isFirst
		// stays true until games appear.
		if (isFirst) {
			// 为ViewPager设置adapter
			mBaseViewPagerUp.setAdapter(mPageAdapterUp);
			mBaseViewPagerDown.setAdapter(mPageAdapterDown);
		} else {
			// 清空当前的所有View
			mBaseViewPagerUp.removeAllViews();
			mBaseViewPagerDown.removeAllViews();
			mPageAdapterUp.notifyDataSetChanged();
			mPageAdapterDown.notifyDataSetChanged();
		}
		isFirst = false;
	}
	
	/**
	 * 初始化超出页面监听
	 */
	private void initOutOfPageListener(){
		mOutOfPageListenerUp = new OutOfPageListener(){
			@Override
			public void onOutOfPage(int index) {	
				// 焦点移到下方页面
				mCurFocus = 1;
				// Moves focus to the bottom pager, passing the index reported by the top adapter
				// to the bottom adapter's onPageSelect.
				mPageAdapterDown.onPageSelect(index);
			}		
		};
		
		mOutOfPageListenerDown = new OutOfPageListener(){
			@Override
			public void onOutOfPage(int index) {
				// 焦点移到上方页面
				mCurFocus = 0;
				// Mirror of the top listener: focus returns to the top pager with the index the
				// bottom adapter reported.
				mPageAdapterUp.onPageSelect(index);
			}		
		};
	}
	
	/**
	 * <p>
	 * 初始化页面切换监听器
	 * </p>
	 */
	private void initOnPageChangeListener() {
		mOnPageChangeListenerUp = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				mUpPageIndex = position;
				// isFast is shared by both listeners and is cleared on the first page selection
				// after a shoulder key, so later swipes use the normal onPageChanged path.
				if(isFast){
					isFast = false;
					mPageAdapterUp.onPageChangedFast(position);				
				} else {
					mPageAdapterUp.onPageChanged(position);	
				}
			}
		};

		mOnPageChangeListenerDown = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				mDownPageIndex = position; 
				if(isFast){
					isFast = false;
					mPageAdapterDown.onPageChangedFast(position);				
				} else {
					mPageAdapterDown.onPageChanged(position);
				}
			}
		};
	}
	
	/**
	 * 光标移动
	 * 
	 * @param view
	 * 			移动的标签位置视图
	 */
	private void moveCursor(View view){
		// The frame is placed around the item's on-screen bounds, grown by 10% plus 30 px and
		// centred. For left=100, top=200, width=200, height=100, it moves to (75, 180) with size
		// 250×140, leaving a 25 px margin on the sides and 20 px above and below.
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		mFocusView.bringToFront();
		mFocusView.move(rect.left - rect.width()*0.05f - 15, rect.top - rect.height()*0.05f - 15,
				rect.width() * 1.1f + 30, rect.height()*1.1f + 30 );
	}
	
	/**
	 * 获取获得焦点时的动画
	 * 
	 * @return
	 * 		视图动画
	 */
	private Animation getFocusAnimation(){
		// A new Animation is loaded on each call, so each item gets its own instance.
		return AnimationUtils.loadAnimation(this, R.anim.anim_item_focus);
	}
	
	/**
	 * 获取失去焦点时的动画
	 * 
	 * @return
	 * 		视图动画
	 */
	private Animation getUnFocusAnimation(){
		return AnimationUtils.loadAnimation(this, R.anim.anim_item_unfocus);
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events are inspected, and every event still goes to super, so normal focus
		// movement still happens after the frame is hidden.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			
			// 在页面边缘的图标上翻页时，先隐藏焦点框
			if(mFocusViewID == R.id.MyGamePageItem01 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT 
					&& mUpPageIndex > 0 && mCurFocus == 0){		
				// Left on the first top icon, when an earlier top page exists, turns the page, so
				// the frame is hidden instead of staying over the old position while the pager
				// scrolls.
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();
			} else if(mFocusViewID == R.id.MyGamePageItem05 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT 
					&& mUpPageIndex < mPageAdapterUp.getCount() - 1 && mCurFocus == 0) {
				// Right on the fifth top icon hides the frame only if a later top page exists
				// (index below getCount() - 1). On the last page, the frame stays visible.
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();
			} else if(mFocusViewID == R.id.MyGameDownPageItem05 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
					&& mDownPageIndex < mPageAdapterDown.getCount() -1 && mCurFocus == 1){
				// Same rule for the fifth bottom icon when a later bottom page exists.
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();
			} else if(mFocusViewID == R.id.MyGameDownPageItem01&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
					&& mDownPageIndex > 0 && mCurFocus == 1){
				// Same rule for the first bottom icon when an earlier bottom page exists.
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();
			} else if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1 ||  event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2){
				// 当前焦点所在的页面快速翻到上一页
				if(mCurFocus == 0){
					if(mUpPageIndex > 0){
						// isFast is set before setCurrentItem so that the onPageSelected triggered
						// by this scroll calls onPageChangedFast.
						isFast = true;
						mFocusView.setAlpha(0);
						mFocusView.setInvisible();
						mBaseViewPagerUp.setCurrentItem(mUpPageIndex - 1, true);
					}
				} else {
					if(mDownPageIndex > 0){
						isFast = true;
						mFocusView.setAlpha(0);
						mFocusView.setInvisible();
						mBaseViewPagerDown.setCurrentItem(mDownPageIndex - 1, true);
					}
				}
			} else if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1 || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R2){
				// 当前焦点所在的页面快速翻到下一页
				if(mCurFocus == 0){
					// Page turns are bounded by the adapter's page count, so R1/R2 on the last
					// page does nothing.
					if(mUpPageIndex < mPageAdapterUp.getCount() -1){
						isFast = true;
						mFocusView.setAlpha(0);
						mFocusView.setInvisible();
						mBaseViewPagerUp.setCurrentItem(mUpPageIndex + 1, true); 
					}				
				} else {
					if(mDownPageIndex < mPageAdapterDown.getCount() -1){
						isFast = true;
						mFocusView.setAlpha(0);
						mFocusView.setInvisible();
						mBaseViewPagerDown.setCurrentItem(mDownPageIndex + 1, true);
					}
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}
	

	@Override
	public void onFocusChanged(View item, boolean hasFocus, DownloadGameInfo gameInfo) {
		if(hasFocus){
			// The focused item's id is kept for the edge checks in dispatchKeyEvent, and the item
			// is brought to the front so its focus animation is drawn above its neighbours.
			mFocusViewID = item.getId();
			item.bringToFront();
			item.startAnimation(getFocusAnimation());
			moveCursor(item);
		} else {
			item.startAnimation(getUnFocusAnimation());
		}
	}

	@Override
	public void onGameHandleCountChange(int count) {
		// mPromptView is null until init has run, so a count update arriving before then is
		// ignored.
		if(mPromptView != null){
			mPromptView.update(count);
		}
	}
}
