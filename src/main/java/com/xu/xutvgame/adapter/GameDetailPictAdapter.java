/*
 * Splits a list of screenshot URLs into ViewPager pages of two, and keeps the screen's left and
 * right arrow images in step with the page shown. Each page is a GameDetailPictPage, built once in
 * instantiateItem and kept in mDetailPictPages by position, so destroyItem only detaches its view.
 * onPageSelect and onPageSelectFast recycle the page being left and then focus and load the page
 * entered. recycle releases every page built so far, along with the shared placeholder drawable.
 */
package com.xu.xutvgame.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.xu.xutvgame.R;
import com.xu.xutvgame.fragment.DisplayDirection;
import com.xu.xutvgame.widget.GameDetailPictPage;

import java.util.ArrayList;
import java.util.List;

public class GameDetailPictAdapter extends PagerAdapter {
	private final String TAG = GameDetailPictAdapter.class.getSimpleName();
	/**
	 * Screenshots per page; getCount and the slicing in instantiateItem both divide by it.
	 */
	private final int COUNT_PER_PAGE = 2;
	private ImageView mImvArrowLeft;
	private ImageView mImvArrowRight;
	/**
	 * Page shown last, starting at 0; the select methods recycle this page and compare the new
	 * index with it.
	 */
	private int mCurPage = 0;

	private List<String> mScreenshotUrl;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private View.OnFocusChangeListener mFocusChangeListener;
	private Drawable mDefaultDrawable;

	/**
	 * List index equals page position only while positions are first instantiated in ascending
	 * order from 0, since each new page is appended.
	 */
	private ArrayList<GameDetailPictPage> mDetailPictPages;

	public GameDetailPictAdapter(Context context,
			View.OnFocusChangeListener focusChangeListener,
			List<String> screenshotUrl, ImageView left, ImageView right) {
		mContext = context;
		mImvArrowLeft = left;
		mImvArrowRight = right;
		mFocusChangeListener = focusChangeListener;
		mScreenshotUrl = screenshotUrl;
		mDetailPictPages = new ArrayList<GameDetailPictPage>();
		mLayoutInflater = LayoutInflater.from(mContext);
		mDefaultDrawable = mContext.getResources().getDrawable(
				R.drawable.ic_default_image);

		// With 0 or 1 page there is nothing to the right, so the arrow is hidden; the left arrow
		// is left as it is.
		if (getCount() == 1 || getCount() == 0)
			mImvArrowRight.setVisibility(View.INVISIBLE);
		else
			mImvArrowRight.setVisibility(View.VISIBLE);
	}

	@Override
	public int getCount() {
		// Ceiling division: 5 URLs give 5/2 + 1 = 3 pages, 4 URLs give exactly 2.
		return mScreenshotUrl.size() % COUNT_PER_PAGE == 0 ? mScreenshotUrl.size() / COUNT_PER_PAGE
				: mScreenshotUrl.size() / COUNT_PER_PAGE + 1;
	}

	public synchronized void onPageSelect(int index) {
		// The page being left is recycled before the new one loads, so both positions must already
		// be in mDetailPictPages.
		mDetailPictPages.get(mCurPage).recycle();
		// A higher index passes LEFT to the page; a lower or equal index passes RIGHT.
		if (index > mCurPage) {
			mDetailPictPages.get(index).getFocus(DisplayDirection.LEFT);
			mDetailPictPages.get(index).loadPage();
		} else {
			mDetailPictPages.get(index).getFocus(DisplayDirection.RIGHT);
			mDetailPictPages.get(index).loadPage();
		}
		// Right arrow hidden on the last page and left arrow on the first, so a single page hides
		// both.
		if (index == getCount() - 1)
			mImvArrowRight.setVisibility(View.INVISIBLE);
		else
			mImvArrowRight.setVisibility(View.VISIBLE);
		if (index == 0)
			mImvArrowLeft.setVisibility(View.INVISIBLE);
		else
			mImvArrowLeft.setVisibility(View.VISIBLE);

		// Updated last, so the next call recycles this page.
		mCurPage = index;
		System.gc();
	}

	/**
	 * Same as onPageSelect but always enters from the LEFT.
	 */
	public synchronized void onPageSelectFast(int index) {
		mDetailPictPages.get(mCurPage).recycle();

		mDetailPictPages.get(index).getFocus(DisplayDirection.LEFT);
		mDetailPictPages.get(index).loadPage();

		if (index == getCount() - 1)
			mImvArrowRight.setVisibility(View.INVISIBLE);
		else
			mImvArrowRight.setVisibility(View.VISIBLE);
		if (index == 0)
			mImvArrowLeft.setVisibility(View.INVISIBLE);
		else
			mImvArrowLeft.setVisibility(View.VISIBLE);

		mCurPage = index;
		System.gc();
	}

	/**
	 * Recycles every page built so far but keeps them in the list, so instantiateItem will not
	 * rebuild them.
	 */
	public void recycle() {
		for (GameDetailPictPage detailPictPage : mDetailPictPages) {
			detailPictPage.recycle();
		}
		System.gc();
		// Detaches the placeholder drawable that every page was given.
		mDefaultDrawable.setCallback(null);
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// instantiateItem returns the page's view as its key, so identity comparison is enough.
		return view == obj;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only the view is removed; the page object stays cached for the next instantiateItem at
		// this position.
		container.removeView(mDetailPictPages.get(position).getView());
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (position >= mDetailPictPages.size()) {
			ArrayList<String> screenshotUrl = new ArrayList<String>();

			// Takes URLs from position*2 up to the next page or the list end; position 1 with 3
			// URLs takes index 2 only.
			for (int cur = position * COUNT_PER_PAGE; cur < position
					* COUNT_PER_PAGE + COUNT_PER_PAGE
					&& cur < mScreenshotUrl.size(); ++cur) {
				screenshotUrl.add(mScreenshotUrl.get(cur));
			}

			GameDetailPictPage detailPictPage = new GameDetailPictPage(
					mContext, mDefaultDrawable, position, mFocusChangeListener,
					screenshotUrl, mLayoutInflater.inflate(
							R.layout.game_detail_pict, null));

			mDetailPictPages.add(detailPictPage);

			// Only the first page loads when built; other pages load when a select method enters
			// them.
			if (position == 0) {
				detailPictPage.loadPage();
			}
		}
		container.addView(mDetailPictPages.get(position).getView());
		return mDetailPictPages.get(position).getView();
	}
}
