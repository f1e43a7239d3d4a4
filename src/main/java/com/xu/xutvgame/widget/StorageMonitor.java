/*
 * Registers one receiver for media mount, unmount, removal, bad removal and eject broadcasts while
 * resumed, and calls the listener for each one. getStorageDevCount asks XuStorageManager which
 * storages exist right now, so a listener can compare counts before and after a change.
 */
package com.xu.xutvgame.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixvatra.api.XuStorageManager;

/**
 * Tells the listener when a storage volume is mounted, unmounted or removed. Calls to onResume and
 * onPause must alternate, like DownloadWatcher's.
 */
public class StorageMonitor {

	private Context mContext;
	private OnStorageDevChangeListener mListener;
	private IntentFilter mIntentFilter;
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action and volume are ignored, so the listener learns only that something
			// changed and must look again itself.
			mListener.onStorageDevChange();
		}
	};

	public StorageMonitor(Context context, OnStorageDevChangeListener listener) {
		mContext = context;
		mListener = listener;
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		mIntentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		mIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: URI and reach only filters with that scheme.
		mIntentFilter.addDataScheme("file");
	}

	public void onResume() {
		mContext.registerReceiver(mReceiver, mIntentFilter);
	}

	public void onPause() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, which is why each onPause needs a matching onResume before it.
		mContext.unregisterReceiver(mReceiver);
	}

	public int getStorageDevCount() {
		return XuStorageManager.getInstance(mContext).getExistStorage(mContext).size();
	}
}
