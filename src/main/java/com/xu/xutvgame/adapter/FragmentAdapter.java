/*
 * Serves fragments straight from the list set last; before setList is called the pager sees no
 * pages.
 */
package com.xu.xutvgame.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.xu.xutvgame.base.BaseFragment;

import java.util.List;

/**
 * Pages the given fragments in list order.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

	private List<? extends BaseFragment> mList;

	public FragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setList(List<? extends BaseFragment> list) {
		mList = list;
		// Notifying lets an attached pager re-read the count after the list is replaced.
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return mList.get(position);
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}
}
