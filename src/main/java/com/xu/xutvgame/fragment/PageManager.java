/*
 * Runs the main screen: a loading view first, then a five-page ViewPager tied to a footer bar of
 * five buttons and a cursor view that frames the focused item. The constructor sets up the cursor,
 * footer and loading view. When loading finishes, onLoadDone builds the fragments from the loaded
 * data, shows the main view and starts an app update check. Footer focus, shoulder keys and swipes
 * all end in onPageSelected, which tells the old page it is hidden and the new one it is shown.
 * mFragmentGetFocus decides whether the new page takes focus or the footer keeps it. isFastPage
 * forces the LEFT direction after a shoulder-key jump.
 */
package com.xu.xutvgame.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.ixvatra.ApkUpdate;
import com.ixvatra.OnResponseListener;
import com.ixvatra.api.ApkVersionInfo;
import com.ixvatra.api.State;
import com.ixvatra.common.UserUtil;
import com.ixvatra.download.DownloadService;
import com.ixvatra.download.api.DownloadGameInfo;
import com.ixvatra.download.api.DownloadMessage;
import com.ixvatra.download.db.GameDBManager;
import com.xu.xutvgame.R;
import com.xu.xutvgame.adapter.FragmentAdapter;
import com.xu.xutvgame.base.BaseFragment;
import com.xu.xutvgame.base.BaseViewPager;
import com.xu.xutvgame.dialog.UpdateDialog;
import com.xu.xutvgame.view.FocusView;
import com.xu.xutvgame.widget.LoadDoneListener;
import com.xu.xutvgame.widget.StartView;

import debug.XuDebug;

import java.util.ArrayList;

public class PageManager implements android.support.v4.view.ViewPager.OnPageChangeListener,
		 View.OnKeyListener,View.OnFocusChangeListener,PagePrepareChangeListener,LoadDoneListener,FragmentPageChangeListener
{
	private final String TAG = "PageManager";
	private Context mContext;
	/**
	 * Stays null until initFragment runs on load completion. onFocusChange reads its size.
	 */
	ArrayList<BaseFragment> mFragments;
	private FragmentManager mManager;
	private View mMainView;
	private FocusView mFocusView;
	private  OnFocusChangeListener mFocusChangeListener;
	private BaseViewPager mViewPager;
	private View mFooterView;	
	private Button mFooterButtons[];
	/**
	 * Index of the page now shown. Only onPageSelected updates it.
	 */
	private int mCurPage;
	/**
	 * This array, UnFocusIconIds, mFooterButtonsId and the fragment list share one order:
	 * recommend, category, latest, collection, manager.
	 */
	private int[]FocusIconIds = {
			R.drawable.foot_bar_recommend_f,
			R.drawable.foot_bar_category_f,
			R.drawable.foot_bar_latest_f,
			R.drawable.foot_bar_collection_f,
			R.drawable.foot_bar_manager_f,
	};
	private int []UnFocusIconIds = {
			R.drawable.foot_bar_recommend,
			R.drawable.foot_bar_category,
			R.drawable.foot_bar_latest,
			R.drawable.foot_bar_collection,
			R.drawable.foot_bar_manager
	};
	/**
	 * True means the next selected page takes focus. Footer-driven changes set it false, and
	 * onPageSelected sets it back to true after each selection.
	 */
	private boolean mFragmentGetFocus;
	private View mView;
	private StartView mStartView;
	private boolean isLoadDone = false;
	private int[] mFooterButtonsId = 
	{
			R.id.BtnFooterBarRecommend,
			R.id.BtnFooterBarCategory,
			R.id.BtnFooterBarLatest,
			R.id.BtnFooterBarCollection,
			R.id.BtnFooterBarManager
	};
	private FragmentAdapter mAdapter;
	public PageManager(Context context,FragmentManager manager,View v)
	{
		mCurPage = 0;
		mFragmentGetFocus = true;
		mContext = context;
		mManager = manager;
		mView = v;
		mMainView = mView.findViewById(R.id.StartActivityMainView);

		// initFocusView runs first, so mFocusChangeListener exists before any footer button can
		// forward a focus event to it.
		initFocusView();
		initFooterBar();
		initLoadView();
	}
	private void initLoadView()
	{
		mStartView = new StartView(mContext,this,mView.findViewById(R.id.StartActivityLoadingView));
	}
	private void initFocusView()
	{
		mFocusView = (FocusView)mView.findViewById(R.id.CursorView);
		mFocusView.setAlpha(0);
		mFocusView.setInvisible();
		// Shared by the footer buttons and every fragment. A gained view comes to the front, plays
		// the focus animation and pulls the cursor over itself. A lost view plays the unfocus
		// animation.
		mFocusChangeListener = new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					v.bringToFront();
					v.startAnimation(getFocusAnimation());
					moveCursor(v);
				}else
				{
					v.startAnimation(getUnFocusAnimation());
				}
			}
		};
	}
	
	@SuppressLint("NewApi")
	private void moveCursor(View v)
	{
		Rect rect = new Rect();
		v.getGlobalVisibleRect(rect);
		mFocusView.bringToFront();
		// The cursor is 10% larger than the view plus 15px on each side, centred on it. For a
		// 200x100 view at (100,50): left 100-10-15=75, top 50-5-15=30, width 220+30=250, height
		// 110+30=140.
		mFocusView.move(rect.left-rect.width()*0.05f-15.0f,rect.top-rect.height()*0.05f-15.0f,rect.width()*1.1f+30.0f,(rect.height()*1.1f+30.0f));
	}
	private Animation getFocusAnimation()
	{
		return AnimationUtils.loadAnimation(mContext,R.anim.anim_item_focus);
	}
	private Animation getUnFocusAnimation()
	{
		return AnimationUtils.loadAnimation(mContext,R.anim.anim_item_unfocus);
	}
	private void initFooterBar()
	{
		mFooterView = mView.findViewById(R.id.StartActivityFooterBar);
		mFooterButtons = new Button[mFooterButtonsId.length];
		for(int i=0;i<mFooterButtonsId.length;i++)
		{
			mFooterButtons[i]  = (Button)mFooterView.findViewById(mFooterButtonsId[i]);
			mFooterButtons[i].setOnFocusChangeListener(this);
			mFooterButtons[i].setOnKeyListener(this);
			// Only the first button starts focusable, so focus can enter the bar there before any
			// page is shown.
			mFooterButtons[i].setFocusable(false);
			mFooterButtons[i].setFocusableInTouchMode(false);
		}
		mFooterButtons[0].setFocusable(true);
		mFooterButtons[0].setFocusableInTouchMode(true);
	}
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// On an UP press the pressed button becomes the only focusable footer button and gets tag
		// 1. Tag 1 keeps its focused icon when focus moves up into the page. Returning false lets
		// normal focus search move the focus.
		if(keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			for(Button btn:mFooterButtons)
			{
				if(btn.getId() != v.getId())
				{
					btn.setFocusable(false);
					btn.setFocusableInTouchMode(false);
					btn.setTag(0);
				}
			}
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);
			v.setTag(1);
		}
		return false;
	}
	public void destroy()
	{
		if(mStartView != null)mStartView.destroy();
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if(hasFocus)
		{
			// Tag 0 means losing focus will reset the icon, unless onKey sets the tag to 1 first.
			v.setTag(0);
			setFooterbarIcon(v, hasFocus);
			// The other buttons are unlocked so left and right can walk along the bar.
			for(Button btn:mFooterButtons)
			{
				if(!btn.hasFocus())
				{
					btn.setFocusable(true);
					btn.setFocusableInTouchMode(true);
				}
			}
		}else
		{
			if((int) v.getTag()==0)
			{
				setFooterbarIcon(v,hasFocus);
			}
		}
		mFocusChangeListener.onFocusChange(v, hasFocus);
		// An id not in the switch counts as page 0.
		int index = 0;
		switch(v.getId())
		{
		case R.id.BtnFooterBarRecommend:
			index = 0;
			break;
		case R.id.BtnFooterBarCategory:
			index = 1;
			break;
		case R.id.BtnFooterBarLatest:
			index = 2;
			break;
		case R.id.BtnFooterBarCollection:
			index = 3;
			break;
		case R.id.BtnFooterBarManager:
			index = 4;
			break;
		default:
			break;
		}
		// Focusing a footer button shows its page. With mFragmentGetFocus false, focus stays on
		// the bar. The current page's button changes no page, so it leaves the flag as it is.
		if(index < mFragments.size())
		{
			if(hasFocus && index != mCurPage)
			{
				mFragmentGetFocus = false;
				showPage(index);
			}
		}
	}
	private void setFooterbarIcon(View v,boolean focus)
	{
		if(focus)
		{
			switch(v.getId())
			{
				case R.id.BtnFooterBarRecommend:
					v.setBackgroundResource(FocusIconIds[0]);
					break;
				case R.id.BtnFooterBarCategory:
					v.setBackgroundResource(FocusIconIds[1]);
					break;
				case R.id.BtnFooterBarLatest:
					v.setBackgroundResource(FocusIconIds[2]);
					break;
				case R.id.BtnFooterBarCollection:
					v.setBackgroundResource(FocusIconIds[3]);
					break;
				case R.id.BtnFooterBarManager:
					v.setBackgroundResource(FocusIconIds[4]);
					break;
				default:
					break;
			}
		}else
		{
			switch(v.getId())
			{
				case R.id.BtnFooterBarRecommend:
					v.setBackgroundResource(UnFocusIconIds[0]);
					break;
				case R.id.BtnFooterBarCategory:
					v.setBackgroundResource(UnFocusIconIds[1]);
					break;
				case R.id.BtnFooterBarLatest:
					v.setBackgroundResource(UnFocusIconIds[2]);
					break;
				case R.id.BtnFooterBarCollection:
					v.setBackgroundResource(UnFocusIconIds[3]);
					break;
				case R.id.BtnFooterBarManager:
					v.setBackgroundResource(UnFocusIconIds[4]);
					break;
				default:
					break;
			}
		}
	}
	/**
	 * Wraps from page 0 to the last page. If the current footer button has focus, focus moves to
	 * the neighbour button, whose onFocusChange shows the page with the footer keeping focus.
	 * Otherwise the cursor is hidden and the page scrolls with isFastPage set, so the new page
	 * takes focus entering from LEFT.
	 */
	public void pageLeft()
	{
		if(isLoadDone)
		{
			int index = mCurPage;
			if(mCurPage==0)
			{
				index = mFooterButtonsId.length-1;
			}else
			{
				index --;
			}
			if(mFooterButtons[mCurPage].hasFocus())
			{
				setFooterbarIcon(mFooterButtons[mCurPage], false);
				mFooterButtons[index].setFocusable(true);
				mFooterButtons[index].requestFocus();
			}else
			{
				isFastPage = true;
				onPageChange();
				showPage(index);
			}
		}
	}
	/**
	 * Mirror of pageLeft: the last page wraps to page 0, and a focused footer button hands focus
	 * to its right neighbour.
	 */
	public void pageRight()
	{ 
		if(isLoadDone)
		{
			int index = mCurPage;
			if(mCurPage==mFooterButtonsId.length-1)
			{
				index = 0;
			}else
			{
				index ++;
			}
			if(mFooterButtons[mCurPage].hasFocus())
			{
				setFooterbarIcon(mFooterButtons[mCurPage], false);
				mFooterButtons[index].setFocusable(true);
				mFooterButtons[index].requestFocus();
			}else
			{
				isFastPage = true;
				onPageChange();
				showPage(index);
			}
		}
	}
	/**
	 * Fragments are added in footer order, and each position must match its button. Recommend,
	 * latest and collection take preloaded data from the loading view, while category and manager
	 * get only the listeners.
	 */
	private void initFragment()
	{
		mViewPager = (BaseViewPager)mView.findViewById(R.id.StartActivityViewPager);
		mViewPager.setOnPageChangeListener(this);
		mFragments = new ArrayList<BaseFragment>();
		RecommendFragment recFragment = new RecommendFragment();
		recFragment.setData(mStartView.getRecInfos(),mStartView.getRecDrawable());
		recFragment.setOnFocusChangeListener(mFocusChangeListener,this);
		mFragments.add(recFragment);
		
		CategoryFragment cateFragment  = new CategoryFragment();
		cateFragment.setOnFocusChangeListener(mFocusChangeListener,this);
		mFragments.add(cateFragment);
		LatestFragment latFragment = new LatestFragment();
		
		latFragment.setData(mStartView.getLatestInfos(),mStartView.getLatestDrawable());
		latFragment.setOnFocusChangeListener(mFocusChangeListener,this);
		mFragments.add(latFragment);
		CollectionFragment colFragmet = new CollectionFragment();
		colFragmet.setData(mStartView.getCollectionInfo(),mStartView.getCollectionDrawable());
		colFragmet.setOnFocusChangeListener(mFocusChangeListener,this);
		
		mFragments.add(colFragmet);
		ManagerFragment manFragment = new ManagerFragment();
		manFragment.setOnFocusChangeListener(mFocusChangeListener,this);
		mFragments.add(manFragment);
		mAdapter = new FragmentAdapter(mManager);
		mAdapter.setList(mFragments);
		mViewPager.setAdapter(mAdapter);
		mMainView.setVisibility(View.VISIBLE);
		// The main view appears and the loading view is dismissed only after the adapter is set.
		// The update check starts after that.
		mStartView.dismiss();
		checkApkVersion();
	}
	public void showPage(int page)
	{
		// Leaves the current page alone. Both callers only ask for a different index, since the
		// bar has five buttons and the wrap always moves.
		if(page == mCurPage)return;
		mViewPager.setCurrentItem(page,true);
	}
	@Override
	public void onPageScrollStateChanged(int state)
	{
		
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}
	@Override
	public void onPageSelected(int position)
	{
		// When the page is to take focus, the cursor is hidden and the footer reset. Only the
		// button at this position stays focusable and highlighted, tagged 1 so its icon survives
		// focus leaving.
		if(mFragmentGetFocus)
		{
			XuDebug.d(TAG, "Clear focus !!");
			mFocusView.setVisibility(View.INVISIBLE);
			for(int i=0;i<mFooterButtons.length;i++)
			{
				mFooterButtons[i].setFocusable(position==i);
				mFooterButtons[i].setFocusableInTouchMode(position==i);
				mFooterButtons[i].setBackgroundResource(position==i?FocusIconIds[i]:UnFocusIconIds[i]);
				mFooterButtons[i].setTag((position==i?1:0));
			}
		}
		if(position<mFragments.size())
		{
			// The old page is told it is hidden before the new one is shown.
			if(mCurPage<mFragments.size())mFragments.get(mCurPage).onDisplay(false,false,DisplayDirection.LEFT);
			if(isFastPage)
			{
				isFastPage = false;
				mFragments.get(position).onDisplay(true, mFragmentGetFocus,DisplayDirection.LEFT);
			}else
			{
				// Moving to a lower index enters from RIGHT, so ManagerFragment focuses its last
				// tile. The wrap from the last page to 0 counts as LEFT. Examples: 3 to 2 gives
				// RIGHT, 4 to 0 gives LEFT, 1 to 2 gives LEFT.
				if(mCurPage>position)
				{
					if(mCurPage==(mFooterButtonsId.length-1) && position==0)
					{
						mFragments.get(position).onDisplay(true, mFragmentGetFocus,DisplayDirection.LEFT);
					}else
					{
						mFragments.get(position).onDisplay(true, mFragmentGetFocus,DisplayDirection.RIGHT);
					}
				}else
				{
					mFragments.get(position).onDisplay(true, mFragmentGetFocus,DisplayDirection.LEFT);
				}
			}
			mFragmentGetFocus = true;
			mCurPage=position;
		}
	}
	@Override
	public void onPagePrepareChange()
	{
		
	}
	@Override
	public void onLoadDone()
	{
		// Pages are built before isLoadDone is set, so pageLeft and pageRight act only once
		// fragments exist.
		initFragment();
		isLoadDone = true;
	}
	public boolean isLoadDone()
	{
		return isLoadDone;
	}
	/**
	 * Set by pageLeft and pageRight just before a scroll, and cleared by the next onPageSelected.
	 */
	private boolean isFastPage = false;
	@Override
	public void onPageChange()
	{
		// Hides the cursor. Fragments call this when focus leaves their page, and the shoulder-key
		// path calls it before scrolling.
		mFocusView.setAlpha(0);
		mFocusView.setInvisible();

	}
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// Once loading is done, paging keys are handled but not consumed. Before that, any key
		// press after a network error restarts loading and is consumed.
		if(mStartView == null || isLoadDone)
		{
			// shoulder buttons switch pages
			if(keyCode == KeyEvent.KEYCODE_BUTTON_R1|| keyCode == KeyEvent.KEYCODE_BUTTON_R2)
			{
				pageRight();
			}else if(keyCode == KeyEvent.KEYCODE_BUTTON_L1|| keyCode == KeyEvent.KEYCODE_BUTTON_L2)
			{
				pageLeft();
			}

		}else
		{
			if(mStartView.isNetError())
			{
				mStartView.reload();//reload the load
				return true;
			}
		}
		return false;
	}
	public void exit()
	{
		if(mStartView != null)mStartView.exit();
	}
	private void checkApkVersion()
	{
		GameDBManager dbManager = GameDBManager.getInstance(mContext);
		// -2L is the same id used for the self-update download below. The check runs only when
		// that id's state is UNKNOWN. The DB is closed before the network request starts.
		int state = dbManager.getGameState(-2L);
		dbManager.closeDB();
		if(state == State.UNKNOWN)
		{
			ApkUpdate apkUpdate = new ApkUpdate(mContext);
			apkUpdate.setOnResponseListener(new OnResponseListener<ApkVersionInfo>() {

				@Override
				public void onError(int errorCode, VolleyError error) {

				}

				@Override
				public void onComplete(ApkVersionInfo info) {
					// The dialog opens only when the server's version code is strictly greater
					// than the installed one.
					if(info.getApkVersion()>UserUtil.getVersionCode(mContext, mContext.getPackageName())){
						Log.d(TAG,"find new version apk in network, need update");
						showApkUpdateDialog(info);
					}else
					{
						Log.d(TAG,"the apk is latest");
					}

				}
			});
			apkUpdate.startCheckApkUpdate();
		}
	}
	private void showApkUpdateDialog(ApkVersionInfo info)
	{
		// Dialog text: update notes, a blank line, the size label with the formatted size, then
		// the version label with the version name.
		StringBuilder showInfo = new StringBuilder(info.getApkUpdateInstruction());
		showInfo.append("\n");
		showInfo.append("\n");
		showInfo.append(mContext.getResources().getString(R.string.game_detail_title_game_size));
		showInfo.append(UserUtil.getFormatSize(mContext,info.getApkSize()));

		showInfo.append("\n");
		showInfo.append(mContext.getResources().getString(R.string.game_detail_title_game_version));
		showInfo.append(info.getApkVersionName());

		UpdateDialog dialog = new UpdateDialog(mContext) {
			@Override
			public void update() {
				Intent in = new Intent();
				in.setClass(mContext, DownloadService.class);
				// The app's own package is queued in DownloadService as a download with id -2L,
				// the app name as title and type "apk", under the start flag.
				DownloadGameInfo loadInfo = new DownloadGameInfo(-2L,mContext.getResources().getString(R.string.app_name),info.getApkDownloadUrl(),"","",null,null,null,"apk");
				in.putExtra("download_info", loadInfo);
				in.putExtra("flag", DownloadMessage.DOWNLOAD_START);
				mContext.startService(in);
			}
		};
		dialog.setInfo(showInfo.toString());
		dialog.show();
	}
}
