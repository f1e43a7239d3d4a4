/*
 * Splits a list of DownloadGameInfo into ViewPager pages of five, each a MyGamePage built in
 * instantiateItem with the up or down layout chosen by PageType. On each page change the page
 * entered is focused, the neighbour further ahead is loaded and the page two steps behind is
 * recycled, so about three pages hold content. setData must run before the pager asks for
 * getCount, which reads the list. notifyDataSetChanged sets the current pages aside in
 * mRecyclePages; while any remain, getItemPosition answers POSITION_NONE, destroyItem removes them
 * oldest first, and instantiateItem builds fresh pages from the current data.
 */
package com.xu.xutvgame.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvatra.download.api.DownloadGameInfo;
import com.xu.xutvgame.R;
import com.xu.xutvgame.widget.BasePage;
import com.xu.xutvgame.widget.MyGamePage;
import com.xu.xutvgame.widget.OnMyGameIconFocusChangeListner;
import com.xu.xutvgame.widget.OutOfPageListener;
import com.xu.xutvgame.widget.PageType;

import debug.XuDebug;

import java.util.ArrayList;

public class MyGamePageAdapter extends PagerAdapter {
	private final String TAG = MyGamePageAdapter.class.getSimpleName();
	/**
	 * Games per page; used by getCount, the slicing in instantiateItem and as the entry argument
	 * when paging backwards.
	 */
	private final int COUNT_PER_PAGE = 5;
	private int mCurPage = 0;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private Drawable mDefaultDrawable;
	private Drawable mImageDrawable;
	private ArrayList<DownloadGameInfo> mArrayList;
	private PageType mPageType;
	private OnMyGameIconFocusChangeListner mFocusChangeListener;
	private ImageView mImvLeftArrow;
	private ImageView mImvRightArrow;
	private ArrayList<BasePage> mPages;
	private OutOfPageListener mOutOfPageListener;
	/**
	 * Pages set aside by notifyDataSetChanged and waiting for destroyItem to remove them.
	 */
	private ArrayList<BasePage> mRecyclePages = new ArrayList<BasePage>();
	private int mClearCount;

	public MyGamePageAdapter(Context context,
			OnMyGameIconFocusChangeListner focusChangeListener,
			PageType pageType, OutOfPageListener outOfPageListener,
			ImageView imvLeftArrow, ImageView imvRightArrow) {
		mContext = context;
		mPageType = pageType;
		mFocusChangeListener = focusChangeListener;
		mOutOfPageListener = outOfPageListener;

		mPages = new ArrayList<BasePage>();
		mLayoutInflater = LayoutInflater.from(mContext);
		mDefaultDrawable = mContext.getResources().getDrawable(
				R.drawable.ic_default_image);
		mImageDrawable = mContext.getResources().getDrawable(R.drawable.text_bg);

		mImvLeftArrow = imvLeftArrow;
		mImvRightArrow = imvRightArrow;
		if (null == mDefaultDrawable) {
			XuDebug.d(TAG, "drawable null");
		}
	}

	/**
	 * Shows the right arrow only when there are at least two pages; the left arrow is left as it
	 * is.
	 */
	public void setData(ArrayList<DownloadGameInfo> arrayList) {
		mArrayList = arrayList;
		mClearCount = getCount();
		if (getCount() == 1 || getCount() == 0) {
			mImvRightArrow.setVisibility(View.INVISIBLE);
		} else {
			mImvRightArrow.setVisibility(View.VISIBLE);
		}
	}

	public void onPageChanged(int index) {
		// Forward move: moving from page 2 to 3 recycles page 1 and loads page 4, so pages 2 to 4
		// stay live.
		if (index > mCurPage) {
			mPages.get(index).inPage(0);
			if (index - 2 >= 0) {
				mPages.get(index - 2).recyclePage();
			}
			if (index + 1 < mPages.size()) {
				mPages.get(index + 1).loadPage();
			}
		} else {
			// Backward move passes COUNT_PER_PAGE to inPage; moving from 3 to 2 loads page 1 and
			// recycles page 4.
			mPages.get(index).inPage(COUNT_PER_PAGE);
			if (index - 1 >= 0) {
				mPages.get(index - 1).loadPage();
			}
			if (index + 2 < mPages.size()) {
				mPages.get(index + 2).recyclePage();
			}
		}
		if (index == getCount() - 1)
			mImvRightArrow.setVisibility(View.INVISIBLE);
		else
			mImvRightArrow.setVisibility(View.VISIBLE);
		if (index == 0)
			mImvLeftArrow.setVisibility(View.INVISIBLE);
		else
			mImvLeftArrow.setVisibility(View.VISIBLE);

		mCurPage = index;
	}

	/**
	 * Same window of loaded and recycled pages as onPageChanged, but the page is entered with 0 in
	 * both directions.
	 */
	public void onPageChangedFast(int index) {
		if (index > mCurPage) {
			mPages.get(index).inPage(0);
			if (index - 2 >= 0) {
				mPages.get(index - 2).recyclePage();
			}
			if (index + 1 < mPages.size()) {
				mPages.get(index + 1).loadPage();
			}
		} else {
			mPages.get(index).inPage(0);
			if (index - 1 >= 0) {
				mPages.get(index - 1).loadPage();
			}
			if (index + 2 < mPages.size()) {
				mPages.get(index + 2).recyclePage();
			}
		}
		if (index == getCount() - 1)
			mImvRightArrow.setVisibility(View.INVISIBLE);
		else
			mImvRightArrow.setVisibility(View.VISIBLE);
		if (index == 0)
			mImvLeftArrow.setVisibility(View.INVISIBLE);
		else
			mImvLeftArrow.setVisibility(View.VISIBLE);

		mCurPage = index;
	}

	/**
	 * Recycles every page and clears the list, so later instantiateItem calls rebuild from page 0;
	 * the two shared drawables are also detached.
	 */
	public void recycle() {
		for (BasePage basePage : mPages) {
			basePage.recyclePage();
		}
		System.gc();
		mPages.clear();
		mDefaultDrawable.setCallback(null);
		mImageDrawable.setCallback(null);
	}

	/**
	 * Recycles content but keeps the pages and the drawables.
	 */
	public void recycleList() {
		for (BasePage basePage : mPages) {
			basePage.recyclePage();
		}
	}

	/**
	 * Passes the argument to the current page's inPage, and does nothing if that page has not been
	 * built.
	 */
	public void onPageSelect(int index) {
		if (mCurPage < mPages.size()) {
			mPages.get(mCurPage).inPage(index);
		}
	}

	@Override
	public int getCount() {
		// Ceiling division: 12 games give 12/5 + 1 = 3 pages, 10 games give exactly 2.
		return mArrayList.size() % COUNT_PER_PAGE == 0 ? mArrayList.size()
				/ COUNT_PER_PAGE : mArrayList.size() / COUNT_PER_PAGE + 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public void notifyDataSetChanged() {
		XuDebug.d(TAG, "notifyDataSetChanged");
		// The old page objects move aside here, and the empty list makes instantiateItem build new
		// ones.
		mRecyclePages = mPages;
		mPages = new ArrayList<BasePage>();
		super.notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		int ret;
		// While old pages remain, every page reports POSITION_NONE, so the ViewPager destroys and
		// re-instantiates all of them.
		if (mRecyclePages.size() > 0) {
			XuDebug.d(TAG, "getItemPosition");
			ret = POSITION_NONE;
		} else
			ret = super.getItemPosition(object);
		return ret;
	}

	@Override
	public synchronized void destroyItem(ViewGroup container, int position,
			Object object) {
		XuDebug.d(TAG, "destroyItem");
		// Removes the oldest set-aside page first. With none left, it removes the page's own view,
		// which mPages keeps for the page's next instantiateItem.
		if (mRecyclePages.size() > 0) {
			// Removes the oldest set-aside page whatever position the pager names, then recycles
			// it.
			container.removeView(mRecyclePages.get(0).getView());
			mRecyclePages.get(0).recyclePage();
			mRecyclePages.remove(0);
		} else {
			container.removeView((View) object);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Pages are appended in order, so the first request for a later position, as after a data
		// change on a later page, also builds the pages before it.
		while (position >= mPages.size()) {
			XuDebug.d(TAG, "Pos");
			int page = mPages.size();
			ArrayList<DownloadGameInfo> arrayList = new ArrayList<DownloadGameInfo>();
			// Slices this page's games: page 2 of 12 games covers indexes 10 and 11.
			for (int cur = page * COUNT_PER_PAGE; cur < page
					* COUNT_PER_PAGE + COUNT_PER_PAGE
					&& cur < mArrayList.size(); ++cur) {
				arrayList.add(mArrayList.get(cur));
			}
			MyGamePage myGamePage;
			if (mPageType == PageType.UpPage) {
				myGamePage = new MyGamePage(mContext, mPageType, arrayList,
						mDefaultDrawable, mImageDrawable, page,
						mFocusChangeListener, mLayoutInflater.inflate(
								R.layout.my_game_page, null), mOutOfPageListener);
			} else {
				myGamePage = new MyGamePage(mContext, mPageType, arrayList,
						mDefaultDrawable, mImageDrawable, page,
						mFocusChangeListener, mLayoutInflater.inflate(
								R.layout.my_game_down_page, null),
						mOutOfPageListener);
			}
			mPages.add(myGamePage);
			// Only the first up-type page is entered automatically, 100 ms later, by which time
			// this call has already added its view to the container.
			if (page == 0 && mPageType == PageType.UpPage) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						XuDebug.d(TAG, "postDelayed");
						onPageSelect(0);
					}
				}, 100);
			}
		}
		XuDebug.d(TAG, "position: " + position + " len:" + mPages.size());
		// Adds the view and returns it as the key object that isViewFromObject compares.
		container.addView(mPages.get(position).getView());
		return mPages.get(position).getView();
	}
}
