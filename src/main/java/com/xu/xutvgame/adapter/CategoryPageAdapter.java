/*
 * ViewPager adapter that cuts a game list into pages of five and builds one page per index, of the
 * up or down kind fixed at construction, caching each in mPages. When the visible page moves, the
 * host calls a page-change or reload method. Those methods keep nearby pages loaded, recycle pages
 * further away, show each arrow only where a page lies that way, and record mCurPage for
 * onPageSelect.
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

import com.ixvatra.api.GameInfo;
import com.xu.xutvgame.R;
import com.xu.xutvgame.widget.BasePage;
import com.xu.xutvgame.widget.CategoryDownPage;
import com.xu.xutvgame.widget.CategoryUpPage;
import com.xu.xutvgame.widget.OnGameIconFocusChangeListner;
import com.xu.xutvgame.widget.OutOfPageListener;
import com.xu.xutvgame.widget.PageType;

import debug.XuDebug;

import java.util.ArrayList;

public class CategoryPageAdapter extends PagerAdapter {

	private final String TAG = "CategoryPageAdapter";
	private final int COUNT_PER_PAGE = 5;
	private Context mContext;
	private int mCurPage = 0;
	private ArrayList<GameInfo> mArrayList;
	private Drawable mDefaultDrawable;
	private Drawable mImageDrawable;
	private LayoutInflater mLayoutInflater;
	private ArrayList<BasePage> mPages;
	private OnGameIconFocusChangeListner mFocusChangeListener;
	private PageType mPageType;
	private OutOfPageListener mOutOfPageListener;
	private ImageView mImvRightArrow;
	private ImageView mImvLeftArrow;

	public CategoryPageAdapter(Context context,
			OnGameIconFocusChangeListner focusChangeListener,
			PageType pageType, OutOfPageListener listener,
			ImageView leftArrow, ImageView rightArrow) {
		mContext = context;
		mPageType = pageType;
		mFocusChangeListener = focusChangeListener;
		mOutOfPageListener = listener;
		mPages = new ArrayList<BasePage>();
		mLayoutInflater = LayoutInflater.from(mContext);
		mDefaultDrawable = mContext.getResources().getDrawable(
				R.drawable.ic_default_image);
		mImageDrawable = mContext.getResources().getDrawable(R.drawable.text_bg);
		mImvLeftArrow = leftArrow;
		mImvRightArrow = rightArrow;
		if (mDefaultDrawable == null)
			XuDebug.d(TAG, "drawable null");
	}

	/**
	 * With 0 or 1 pages there is nowhere to go right, so the right arrow is hidden.
	 */
	public void setData(ArrayList<GameInfo> arrayList) {
		mArrayList = arrayList;
		if (getCount() == 1 || getCount() == 0)
			mImvRightArrow.setVisibility(View.INVISIBLE);
		else mImvRightArrow.setVisibility(View.VISIBLE);
	}

	/**
	 * Going forward recycles the page just before index, and going back or staying recycles the
	 * page just after it. The target page is then loaded.
	 */
	public void reloadPage(int index) {
		if (index > mCurPage) {
			if (index - 1 >= 0)
				mPages.get(index - 1).recyclePage();
			System.gc();
			if (index < mPages.size())
				mPages.get(index).loadPage();
		} else {
			if (index + 1 < mPages.size())
				mPages.get(index + 1).recyclePage();
			System.gc();
			if (index >= 0)
				mPages.get(index).loadPage();
		}
		if (index == getCount() - 1)
			mImvRightArrow.setVisibility(View.INVISIBLE);
		else mImvRightArrow.setVisibility(View.VISIBLE);
		if (index == 0)
			mImvLeftArrow.setVisibility(View.INVISIBLE);
		else mImvLeftArrow.setVisibility(View.VISIBLE);
		mCurPage = index;
	}

	/**
	 * Keeps up to three pages loaded. For example, going from page 2 to 3 enters page 3 at 0,
	 * recycles page 1 and loads page 4 if it is built. Going back from 3 to 2 recycles page 4,
	 * enters page 2 with COUNT_PER_PAGE and loads page 1.
	 */
	public void onPageChanged(int index) {
		if (index > mCurPage) {
			mPages.get(index).inPage(0);
			if (index - 2 >= 0)
				mPages.get(index - 2).recyclePage();
			System.gc();
			if (index + 1 < mPages.size())
				mPages.get(index + 1).loadPage();
		} else {
			if (index + 2 < mPages.size())
				mPages.get(index + 2).recyclePage();
			System.gc();
			mPages.get(index).inPage(COUNT_PER_PAGE);
			if (index - 1 >= 0)
				mPages.get(index - 1).loadPage();
		}
		if (index == getCount() - 1)
			mImvRightArrow.setVisibility(View.INVISIBLE);
		else mImvRightArrow.setVisibility(View.VISIBLE);
		if (index == 0)
			mImvLeftArrow.setVisibility(View.INVISIBLE);
		else mImvLeftArrow.setVisibility(View.VISIBLE);
		mCurPage = index;
	}

	/**
	 * Differs from onPageChanged only in that going back enters the page at 0.
	 */
	public void onPageChangedFast(int index) {
		if (index > mCurPage) {
			mPages.get(index).inPage(0);
			if (index - 2 >= 0)
				mPages.get(index - 2).recyclePage();
			System.gc();
			if (index + 1 < mPages.size())
				mPages.get(index + 1).loadPage();
		} else {
			if (index + 2 < mPages.size())
				mPages.get(index + 2).recyclePage();
			System.gc();
			mPages.get(index).inPage(0);
			if (index - 1 >= 0)
				mPages.get(index - 1).loadPage();
		}
		if (index == getCount() - 1)
			mImvRightArrow.setVisibility(View.INVISIBLE);
		else mImvRightArrow.setVisibility(View.VISIBLE);
		if (index == 0)
			mImvLeftArrow.setVisibility(View.INVISIBLE);
		else mImvLeftArrow.setVisibility(View.VISIBLE);
		mCurPage = index;
	}

	/**
	 * Clearing the callbacks stops the shared drawables from holding a reference back to the last
	 * view that drew them.
	 */
	public void recycle() {
		for (BasePage basePage : mPages) {
			basePage.recyclePage();
		}
		System.gc();
		mDefaultDrawable.setCallback(null);
		mImageDrawable.setCallback(null);
	}

	/**
	 * Uses mCurPage at the moment of the call, not a fixed page.
	 */
	public void onPageSelect(int selected) {
		if (mCurPage < mPages.size())
			mPages.get(mCurPage).inPage(selected);
	}

	/**
	 * Rounds up, so 12 games give 12 / 5 + 1 = 3 pages, 10 give 2 and none give 0. setData must
	 * have run first.
	 */
	@Override
	public int getCount() {
		return mArrayList.size() % COUNT_PER_PAGE == 0 ? mArrayList.size()
				/ COUNT_PER_PAGE : mArrayList.size() / COUNT_PER_PAGE + 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mPages.get(position).getView());
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// Pages are appended, so get(position) finds a new page only when position equals the list
		// size, which means pages must first be asked for in order. Pages already built are reused
		// without reading mArrayList again.
		if (position >= mPages.size()) {
			ArrayList<GameInfo> games = new ArrayList<GameInfo>();
			// For position 2 of 12 games, i runs from 10 toward 14 but stops at 12, so the page
			// holds games 10 and 11.
			for (int i = position * COUNT_PER_PAGE; i < position
					* COUNT_PER_PAGE + COUNT_PER_PAGE
					&& i < mArrayList.size(); i++) {
				games.add(mArrayList.get(i));
			}
			switch (mPageType) {
			case UpPage:
				CategoryUpPage upPage = new CategoryUpPage(mContext, games,
						mDefaultDrawable, mImageDrawable, position,
						mFocusChangeListener, mLayoutInflater.inflate(
								R.layout.category_up_page_item, null),
						mOutOfPageListener);
				mPages.add(upPage);
				if (position == 0)
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							onPageSelect(0);
						}
					}, 100);
				break;
			case DownPage:
				CategoryDownPage downPage = new CategoryDownPage(mContext,
						games, mDefaultDrawable, mImageDrawable, position,
						mFocusChangeListener, mLayoutInflater.inflate(
								R.layout.category_down_page_item, null),
						mOutOfPageListener);
				mPages.add(downPage);
				break;

			default:
				break;
			}
		}

		XuDebug.d(TAG, "position: " + position + " len:" + mPages.size());
		container.addView(mPages.get(position).getView());

		return mPages.get(position).getView();
	}
}
