/*
 * Shows storage figures for internal data storage and external storage, each through a StorageItem
 * bound to its own sub-view of the given view. refresh updates both items, and show toggles the
 * whole view between visible and invisible.
 */
package com.xu.xutvgame.widget;

import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.xu.xutvgame.R;

public class GameDetailStorage{
	
	private final String TAG = "GameDetailStorage";
	private Context mContext;
	private View mView;

	private StorageItem mStorageItemLocal;
	private StorageItem mStorageItemSD;
	
	public GameDetailStorage(Context context, View view){
		mContext = context;
		mView = view;
		init();
	}
	
	private void init(){
		mStorageItemLocal = new StorageItem(mContext, Environment.getDataDirectory().getAbsolutePath(), mView.findViewById(R.id.GameDetailActivityStorageLocal));
		mStorageItemSD = new StorageItem(mContext, Environment.getExternalStorageDirectory().getAbsolutePath(), mView.findViewById(R.id.GameDetailActivityStorageSD));
	}

	// 刷新
	public synchronized void refresh(){
		// Both items refresh under the object lock, so concurrent refresh calls never interleave.
		mStorageItemLocal.refresh();
		mStorageItemSD.refresh();
	}
	
	public void show(boolean show){
		if(show){
			mView.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE keeps the view's layout space, so hiding the panel does not shift the
			// views around it.
			mView.setVisibility(View.INVISIBLE);
		}
	}
}
