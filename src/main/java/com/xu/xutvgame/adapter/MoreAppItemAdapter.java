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
		// Stores the list as given. Rows already in mItems keep the PackageInfo they were built
		// with.
		mPackageInfos = packageInfos;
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
		// Items are appended, so the first request for each position must come in ascending order.
		if (position >= mItems.size()) {
			MoreAppItem item = new MoreAppItem(mContext,
					mPackageInfos.get(position), mLayoutInflater.inflate(
							R.layout.more_app_item, null));
			mItems.add(item);
		}
		
		return mItems.get(position).getView();
	}
}
