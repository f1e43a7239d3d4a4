/*
 * Lists the existing storage paths reported by XuStorageManager in a ListView inside the supplied
 * view, and lets the caller redraw, reload or hide the list.
 */
package com.xu.xutvgame.widget;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.ixvatra.api.XuStorageManager;
import com.xu.xutvgame.R;
import com.xu.xutvgame.adapter.DetailStorageAdapter;

import java.util.ArrayList;

public class DetailStorage {

	private final String TAG = "DetailStorage";
	private Context mContext;
	private View mView;
	private ListView mListView;
	private ArrayList<String> mPaths;
	private DetailStorageAdapter mAdapter;

	public DetailStorage(Context context, View view) {
		mContext = context;
		mView = view;
		init();
	}

	private void init() {
		mPaths = XuStorageManager.getInstance(mContext).getExistStorage(
				mContext);
		mListView = (ListView) mView
				.findViewById(R.id.ltvManagerStorageDetailList);
		mAdapter = new DetailStorageAdapter(mContext, mPaths);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
	 * has one; the adapter refresh then runs later on that thread.
	 */
	public synchronized void refresh() {
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				mAdapter.refresh();
			}
		});
	}

	/**
	 * Unlike refresh, it queries the storage paths again and installs a new adapter, so the list
	 * shows paths that appeared or disappeared since init.
	 */
	public void update() {
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				mPaths = XuStorageManager.getInstance(mContext).getExistStorage(
						mContext);
				mAdapter = new DetailStorageAdapter(mContext, mPaths);
				mListView.setAdapter(mAdapter);
			}
		});
	}

	public void show(boolean isShow) {
		if (isShow) {
			mView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the view's layout space, unlike GONE.
			mView.setVisibility(View.INVISIBLE);
		}
	}
}
