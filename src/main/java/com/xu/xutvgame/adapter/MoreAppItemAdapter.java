package com.xu.xutvgame.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.xu.xutvgame.R;
import com.xu.xutvgame.widget.MoreAppItem;

import java.util.ArrayList;

/**
 * Builds each row once and caches it in mItems. convertView is not used.
 */
public class MoreAppItemAdapter extends BaseAdapter {
	private final String TAG = MoreAppItemAdapter.class.getSimpleName();
	private Context mContext;
	private ArrayList<PackageInfo> mPackageInfos;
	private LayoutInflater mLayoutInflater;
	private ArrayList<MoreAppItem> mItems;

	public MoreAppItemAdapter(Context context) {
		mContext = context;
		mPackageInfos = new ArrayList<PackageInfo>();
		mLayoutInflater = LayoutInflater.from(mContext);
		mItems = new ArrayList<MoreAppItem>();

	}

	public void setData(ArrayList<PackageInfo> packageInfos) {
		// Stores the list as given. Rows built for the old list are dropped, so each row is
		// built again for the app now at its position.
		mPackageInfos = packageInfos;
		mItems.clear();
	}

	@Override
	public int getCount() {
		return mPackageInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Items are appended in order, so the first request for a later position also builds the
		// items before it.
		while (position >= mItems.size()) {
			MoreAppItem item = new MoreAppItem(mContext,
					mPackageInfos.get(mItems.size()), mLayoutInflater.inflate(
							R.layout.more_app_item, null));
			mItems.add(item);
		}
		
		return mItems.get(position).getView();
	}
}
