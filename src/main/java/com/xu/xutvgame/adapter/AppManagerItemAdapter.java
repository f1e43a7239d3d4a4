/*
 * List adapter that builds one AppManagerItem row for each PackageInfo the first time its position
 * is asked for. It keeps those rows in mItems and returns the same view on later calls instead of
 * using convertView. The row count comes from the package list, while removal acts on the cached
 * rows.
 */
package com.xu.xutvgame.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.xu.xutvgame.R;
import com.xu.xutvgame.widget.AppManagerItem;

import java.util.ArrayList;

public class AppManagerItemAdapter extends BaseAdapter {

	private final String TAG = "AppManagerItemAdapter";
	private Context mContext;
	private ArrayList<PackageInfo> mPackageInfos;
	private Drawable mDrawableSelect;
	private LayoutInflater mLayoutInflater;
	private ArrayList<AppManagerItem> mItems;

	public AppManagerItemAdapter(Context context, Drawable drawableSelect) {
		mContext = context;
		mPackageInfos = new ArrayList<PackageInfo>();
		mDrawableSelect = drawableSelect;
		mLayoutInflater = LayoutInflater.from(mContext);
		mItems = new ArrayList<AppManagerItem>();
	}

	/**
	 * Already built rows are not rebuilt, so they keep the PackageInfo they were made with.
	 */
	public void setData(ArrayList<PackageInfo> packageInfos) {
		mPackageInfos = packageInfos;
	}
	
	/**
	 * Removes only the cached row, and later rows shift down by one. getCount still reads the
	 * package list, so that list must lose its matching entry too for rows and packages to line
	 * up.
	 */
	public void removeAppManagerItem(int position) {
		if(position < mItems.size()) {
			mItems.remove(position);
		}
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
		// Rows are appended in order on first request, so a first request for a later position
		// also builds the rows before it.
		while (position >= mItems.size()) {
			AppManagerItem item = new AppManagerItem(mContext, mDrawableSelect,
					mPackageInfos.get(mItems.size()), mLayoutInflater.inflate(
							R.layout.app_manager_item, null));
			mItems.add(item);
		}
		return mItems.get(position).getView();
	}
}
