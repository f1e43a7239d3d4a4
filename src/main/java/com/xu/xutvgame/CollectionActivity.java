/*
 * Shows one game collection, picked by the long "ID" intent extra, as pages in a ViewPager, with a
 * focus cursor drawn over the chosen game. init builds the views, shows a load dialog and requests
 * the list through CollGameList. The response fills the adapter, attaches it to the pager,
 * dismisses the dialog and schedules the background image. Focus callbacks from the adapter's
 * items animate each item and move the cursor to it. dispatchKeyEvent hides the cursor before page
 * changes and sets isFast for shoulder-button flips, and onPageSelected reads and clears that
 * flag.
 */
package com.xu.xutvgame;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.ixvatra.CollGameList;
import com.ixvatra.NetworkImageLoader;
import com.ixvatra.OnResponseListener;
import com.ixvatra.api.GameInfo;
import com.xu.xutvgame.adapter.CollectionPageAdapter;
import com.xu.xutvgame.base.BaseActivity;
import com.xu.xutvgame.base.BaseViewPager;
import com.xu.xutvgame.dialog.LoadDialog;
import com.xu.xutvgame.view.FadeImageView;
import com.xu.xutvgame.view.FocusView;
import com.xu.xutvgame.widget.OnGameIconFocusChangeListner;
import com.xu.xutvgame.widget.PromptView;
import com.xu.xutvgame.widget.WarningLayout;

import java.util.ArrayList;
import java.util.List;

public class CollectionActivity extends BaseActivity implements OnGameIconFocusChangeListner, ViewPager.OnPageChangeListener
{
	private final String TAG = CollectionActivity.class.getSimpleName();

	private BaseViewPager mBaseViewPager;

	/**
	 * Holds its own copy of the response list, so the adapter is not given the listener's list.
	 */
	private ArrayList<GameInfo> mGameInfos;

	private FocusView mFocusView;
	private CollectionPageAdapter mAdapter;
	private FadeImageView mBackgroundView;

	private ImageView mImvArrowLeft;
	private ImageView mImvArrowRight;

	private CollGameList mCollGameList;

	/**
	 * Is -1 when the intent has no "ID" extra, and that value is still sent with the request.
	 */
	private Long mCollID;

	private LoadDialog mLoadDialog;

	private PromptView mPromptView;

	private WarningLayout mWarningLayout;

	private Handler mHandler = new Handler();

	/**
	 * Resource ID of the item that last gained focus. dispatchKeyEvent checks it to tell whether a
	 * DPAD key is leaving the first or fifth item of a page.
	 */
	private int mFocusViewID;

	private boolean isPause = false;
	/**
	 * Pager position, updated only in onPageSelected. It bounds the page flips in dispatchKeyEvent
	 * against 0 and mAdapter.getCount() - 1.
	 */
	private int mCurIndex = 0;

	/**
	 * Set by a shoulder button just before setCurrentItem, then cleared by the next
	 * onPageSelected, so only that one page change uses onPageChangedFast.
	 */
	private boolean isFast = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Shows the current game handle count each time the screen returns, because changes
		// reported through onGameHandleCountChange may have been missed while it was away.
		mPromptView.update(getGameHandleCount());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// A background load still pending is dropped with the screen.
		mHandler.removeCallbacksAndMessages(null);
		recycle();
		super.onDestroy();
	}

	@Override
	public void onGameHandleCountChange(int count)
	{
		if (mPromptView != null)
		{
			mPromptView.update(count);
		}
	}

	private void recycle()
	{
		mBackgroundView.recycle();
		// mAdapter is created in init, so this check only covers a destroy that happens before
		// init has finished.
		if (mAdapter != null)
		{
			mAdapter.recycle();
		}
	}

	private void init()
	{
		mCollID = getIntent().getLongExtra("ID", -1L);

		setContentView(R.layout.collection_activity);

		mWarningLayout = new WarningLayout(findViewById(R.id.CollectionActivityWarningLayout));
		
		mPromptView = new PromptView(this, findViewById(R.id.CollectionActivityPromptView));

		mImvArrowLeft = (ImageView) findViewById(R.id.ImvCollectionActivityLeftArrow);
		mImvArrowRight = (ImageView) findViewById(R.id.ImvCollectionActivityRightArrow);

		mLoadDialog = new LoadDialog(this);
		// The dialog is dismissed on each path out: list received, request error, or no network.
		mLoadDialog.show();

		mBackgroundView = (FadeImageView) findViewById(R.id.CollectionActivityMain);
		mBaseViewPager = (BaseViewPager) findViewById(R.id.CollectionActivityViewPager);
		mBaseViewPager.setOnPageChangeListener(this);

		// The adapter is built before any data arrives and is attached to the pager only in
		// onComplete.
		mAdapter = new CollectionPageAdapter(this, this, mImvArrowLeft, mImvArrowRight);
		mFocusView = (FocusView) findViewById(R.id.CollectionActivityCursorView);

		mCollGameList = new CollGameList(this);
		mCollGameList.setOnResponseListener(new OnResponseListener<List<GameInfo>>()
		{

			@Override
			public void onError(int errorCode, VolleyError error)
			{
				mLoadDialog.dismiss();

				mWarningLayout.show(R.string.warning_net_error);
			}

			@Override
			public void onComplete(List<GameInfo> data)
			{
				mGameInfos = new ArrayList<>();
				mGameInfos.addAll(data);

				mAdapter.setData(mGameInfos);
				mBaseViewPager.setAdapter(mAdapter);
				mLoadDialog.dismiss();

				// The background loads 2000 ms after the list arrives, reading getBgUrl from
				// mCollGameList at that time. The Handler posts to the main looper, and
				// onDestroy removes the load if it is still pending.
				mHandler.postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						loadBackground();
					}
				}, 2000L);

			}
		});

		// Without a network the request is never sent, and the screen shows the same warning as a
		// failed request.
		if (XuActivityManager.isNetworkConnected(this))
		{
			mCollGameList.startGetCollGameList(mCollID);
		} else
		{
			mLoadDialog.dismiss();
			mWarningLayout.show(R.string.warning_net_error);
		}
	}

	private void loadBackground()
	{
		DisplayMetrics dm = new DisplayMetrics();
		// The background is requested at the full display size in pixels.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int panelWidth = dm.widthPixels;
		int panelHeight = dm.heightPixels;

		NetworkImageLoader.startLoadFadeImage(this, mBackgroundView, mCollGameList.getBgUrl(), panelWidth, panelHeight, 0, 0);
	}

	private void moveCursor(View v)
	{
		Rect rect = new Rect();
		v.getGlobalVisibleRect(rect);

		mFocusView.bringToFront();
		// The cursor is 10% larger than the item plus 15 px on each side, and stays centred on it.
		// For example, an item at left 100, top 50, 200x100 gives left 100 - 10 - 15 = 75, top 50
		// - 5 - 15 = 30, width 220 + 30 = 250 and height 110 + 30 = 140.
		mFocusView.move(rect.left - rect.width() * 0.05f - 15, rect.top - rect.height() * 0.05f - 15, rect.width() * 1.1f + 30, rect.height() * 1.1f + 30);
	}

	private Animation getFocusAnimation()
	{
		return AnimationUtils.loadAnimation(this, R.anim.anim_item_focus);
	}

	private Animation getUnFocusAnimation()
	{
		return AnimationUtils.loadAnimation(this, R.anim.anim_item_unfocus);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only key-down events change the cursor or the page. Each event, down or up, still goes
		// on to super, so focus movement keeps working.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// The cursor is hidden when focus leaves a page edge toward another page. For item 01
			// that means a page before it, and for item 05 a page after it.
			if (mFocusViewID == R.id.CollectionPageItem01 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && mCurIndex > 0)
			{
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();
			} else if (mFocusViewID == R.id.CollectionPageItem05 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && mCurIndex < mAdapter.getCount() - 1)
			{
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();

			} else if ((event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1 || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2) && mCurIndex > 0)
			{
				// shoulder buttons flip whole pages
				isFast = true;

				mFocusView.setAlpha(0);
				mFocusView.setInvisible();

				mBaseViewPager.setCurrentItem(mCurIndex - 1, true);
				
			}else if ((event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1 || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R2) && mCurIndex < mAdapter.getCount() - 1)
			{
				isFast = true;

				mFocusView.setAlpha(0);
				mFocusView.setInvisible();

				mBaseViewPager.setCurrentItem(mCurIndex + 1, true);
				
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onFocusChanged(View v, boolean hasFocus, GameInfo info)
	{
		if (hasFocus)
		{
			// The focused ID is kept so a later key press can tell if focus sits on a page edge.
			// bringToFront lets the item's focus animation draw over its neighbours.
			mFocusViewID = v.getId();

			v.bringToFront();
			v.startAnimation(getFocusAnimation());
			moveCursor(v);
		} else
		{
			v.startAnimation(getUnFocusAnimation());
		}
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
		// A page change started any other way, such as by focus moving off an edge item, leaves
		// isFast false and uses onPageChanged.
		mCurIndex = position;
		
		if(isFast)
		{
			isFast = false;
			mAdapter.onPageChangedFast(position);
		}else{
			mAdapter.onPageChanged(position);
		}
	}

}
