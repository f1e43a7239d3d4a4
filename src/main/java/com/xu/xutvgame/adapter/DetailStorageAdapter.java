/*
 * List adapter that wraps each string of the list it is given in a StorageItem row. Each row is
 * built on first request and cached in mItems, and the host can ask every built row to refresh
 * itself.
 */
package com.xu.xutvgame.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.xu.xutvgame.R;
import com.xu.xutvgame.widget.StorageItem;

import java.util.ArrayList;

public class DetailStorageAdapter extends BaseAdapter {

	private final String TAG = "DetailStorageAdapter";
	private Context mContext;
	private ArrayList<String> mArrayList;
	private ArrayList<StorageItem> mItems;
	private LayoutInflater mLayoutInflater;

	public DetailStorageAdapter(Context context, ArrayList<String> arrayList) {
		mContext = context;
		mArrayList = arrayList;
		mItems = new ArrayList<StorageItem>();
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Rows not yet built by getView have no item, so refresh skips them.
	 */
	public void refresh() {
		for (int i = 0; i < mItems.size(); i++) {
			mItems.get(i).refresh();
		}
	}

	@Override
	public int getCount() {
		return mArrayList.size();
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
		// A row is added only when position equals the number already built, so rows must first be
		// asked for in order. convertView is not used.
		if (position >= mItems.size()) {
			StorageItem item = new StorageItem(mContext,
					mArrayList.get(position), mLayoutInflater.inflate(
							R.layout.storage_item, null));
			mItems.add(item);
		}
		return mItems.get(position).getView();
	}

}
