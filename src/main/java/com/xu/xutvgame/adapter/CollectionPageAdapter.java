/*
 * ViewPager adapter that cuts a game list into CollectionPage pages of five games each, built one
 * per index and cached in mPages. The host reports page moves through reload, onPageChanged or
 * onPageChangedFast. Those calls load the new page and its neighbour, recycle pages further away,
 * update both arrows and record mCurPage, which onPageSelect later passes focus to.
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
import com.xu.xutvgame.widget.CollectionPage;
import com.xu.xutvgame.widget.OnGameIconFocusChangeListner;

import debug.XuDebug;

import java.util.ArrayList;

public class CollectionPageAdapter extends PagerAdapter {

	private final String TAG = "CollectionPageAdapter";
	private final int COUNT_PER_PAGE = 5;
	private Context mContext;
	private int mCurPage = 0;
	private ArrayList<GameInfo> mArrayList;
	private Drawable mDefaultDrawable;
	private Drawable mImageDrawable;
	private LayoutInflater mLayoutInflater;
	private ArrayList<BasePage> mPages;
	private OnGameIconFocusChangeListner mFocusChangeListener;
	private ImageView mImvRightArrow;
	private ImageView mImvLeftArrow;

	public CollectionPageAdapter(Context context,
			OnGameIconFocusChangeListner focusChangeListener,
			ImageView leftArrow, ImageView rightArrow) {
		mContext = context;
		mFocusChangeListener = focusChangeListener;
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
	 * The right arrow is hidden when the data fills at most one page.
	 */
	public void setData(ArrayList<GameInfo> arrayList) {
		mArrayList = arrayList;
		if (getCount() == 1 || getCount() == 0)
			mImvRightArrow.setVisibility(View.INVISIBLE);
		else mImvRightArrow.setVisibility(View.VISIBLE);
	}

	/**
	 * Going forward enters the page at 0, recycles the page before it and loads it. Going back or
	 * staying recycles the page after it, enters with COUNT_PER_PAGE and loads it.
	 */
	public void reload(int index) {
		if (index > mCurPage) {
			mPages.get(index).inPage(0);
			if (index - 1 >= 0)
				mPages.get(index - 1).recyclePage();
			System.gc();
			if (index < mPages.size())
				mPages.get(index).loadPage();
		} else {
			if (index + 1 < mPages.size())
				mPages.get(index + 1).recyclePage();
			System.gc();
			mPages.get(index).inPage(COUNT_PER_PAGE);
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
	 * For example, going from page 1 to 2 enters page 2 at 0, recycles page 0 and loads page 3 if
	 * built. Going back from 2 to 1 recycles page 3, enters page 1 with COUNT_PER_PAGE and loads
	 * page 0.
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
	 * Going back enters the page at 0, not COUNT_PER_PAGE, which is the only difference from
	 * onPageChanged.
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
	 * Recycles every built page, then detaches the two shared drawables from any view callback.
	 */
	public void recycle() {
		for (BasePage basePage : mPages) {
			basePage.recyclePage();
		}
		System.gc();
		mDefaultDrawable.setCallback(null);
		mImageDrawable.setCallback(null);
	}

	public void onPageSelect(int selected) {
		if (mCurPage < mPages.size())
			mPages.get(mCurPage).inPage(selected);
	}

	@Override
	public int getCount() {
		// For example, 7 games give 7 / 5 + 1 = 2 pages and 5 games give 1.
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

		// A new page is built only when position equals the number of pages so far, which holds
		// when pages are first asked for in order.
		if (position >= mPages.size()) {
			ArrayList<GameInfo> games = new ArrayList<GameInfo>();
			for (int i = position * COUNT_PER_PAGE; i < position
					* COUNT_PER_PAGE + COUNT_PER_PAGE
					&& i < mArrayList.size(); i++) {
				games.add(mArrayList.get(i));
			}

			CollectionPage page = new CollectionPage(mContext,
					mDefaultDrawable, mImageDrawable, position,
					mFocusChangeListener, games, mLayoutInflater.inflate(
							R.layout.collection_page_item, null));
			// The delayed call runs after this page is added to mPages, so onPageSelect can reach
			// it.
			if (position == 0)
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						onPageSelect(0);
					}
				}, 100);
			mPages.add(page);
		}
		
		XuDebug.d(TAG, "position: " + position + " len:" + mPages.size());
		container.addView(mPages.get(position).getView());

		return mPages.get(position).getView();
	}
}
