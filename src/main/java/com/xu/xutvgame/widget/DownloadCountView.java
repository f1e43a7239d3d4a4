/*
 * Keeps two counters on a manager screen current: how many games recorded as installed are still
 * installed on the device, and how many downloads are in progress. It creates a DownloadWatcher
 * with itself as the listener, so download, unpack and uninstall broadcasts arrive here as
 * callbacks. Most of those callbacks recompute both counts from GameDBManager, while download
 * progress ticks and icon events do nothing. The host must call onResume before onPause, because
 * those two calls start and stop the watcher's receiver.
 */
package com.xu.xutvgame.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixvatra.download.api.DownloadGameInfo;
import com.ixvatra.download.db.GameDBManager;
import com.xu.xutvgame.R;
import com.xu.xutvgame.XuActivityManager;

import java.util.List;

public class DownloadCountView implements DownloadListener {
	
	private final String TAG = "DownloadCountView";
	private DownloadWatcher mDownloadWatcher;
	private Context mContext;
	private TextView mTxvDownloadCount;
	private TextView mTxvGameCount;
	private View mView;
	
	public DownloadCountView(Context context, View view){
		mContext = context;
		mView = view;
		
		init();
	}
	
	private void init() {
		mDownloadWatcher = new DownloadWatcher(mContext, this);
		mTxvDownloadCount = (TextView)mView.findViewById(R.id.TxvManagerDownloadCount);
		mTxvGameCount = (TextView)mView.findViewById(R.id.TxvManagerGameCount);
	}
	
	/**
	 * Recomputes both counts from the database. Each row of getInstalledGame counts only if
	 * XuActivityManager.isAppInstalled still finds its package, so three rows with one package
	 * removed show 2. The download label is the download_count string, a space, then the size of
	 * getDownloadingGame. The database is closed only after both lists have been read.
	 */
	private void update(){
		GameDBManager dbm = GameDBManager.getInstance(mContext);
		
		List<DownloadGameInfo> list = dbm.getInstalledGame();
		int cnt = 0;
		for(int i = 0; i<list.size(); i++){
			if(XuActivityManager.isAppInstalled(mContext, list.get(i).getPckName())){
				cnt++;
			}
		}
		
		mTxvGameCount.setText(""+ cnt);
		mTxvDownloadCount.setText(mContext.getResources().getString(R.string.download_count)  + " " + dbm.getDownloadingGame().size());
		
		dbm.closeDB();
	}
	
	public void onResume(){
		// Refreshes before registering, so counts that changed while the receiver was off show at
		// once rather than at the next broadcast.
		update();
		mDownloadWatcher.onResume();
	}
	
	public void onPause(){
		// Android throws IllegalArgumentException here if the receiver was never registered, so
		// this must follow a matching onResume.
		mDownloadWatcher.onPause();
	}

	@Override
	public void onDownloadStart(long gameId) {
		update();
	}

	/**
	 * Download progress ticks leave the counts untouched, so no database read happens per tick.
	 */
	@Override
	public void onDownloadUpdate(long gameId, String path, int percent) {
	}

	@Override
	public void onDownloadError(long gameId, int errorCode) {
		update();
	}

	@Override
	public void onDownloadComplete(long gameId, String path) {
		update();
	}

	@Override
	public void onDownloadPause(long gameId) {
		update();
	}

	@Override
	public void onDownloadCancel(long gameId) {
		update();
	}

	@Override
	public void onDownloadWaiting(long gameId) {
		update();
	}

	@Override
	public void onInstallUnpackWaiting(long gameId) {
		update();
	}

	@Override
	public void onInstallUnpackError(long gameId) {
		update();
	}

	@Override
	public void onInstallUnpackStop(long gameId) {
		update();
	}

	@Override
	public void onInstallUnpackCalculate(long gameId) {
		update();
	}

	@Override
	public void onInstallUnpackStart(long gameId) {
		update();
	}

	@Override
	public void onInstallUnpackCancel(long gameId) {
		update();
	}

	@Override
	public void onInstallUnpackFinish(long gameId, String apkSdcardPath) {
		update();
	}

	@Override
	public void onInstallUnpackUpdate(long gameId, int progress) {
		update();
	}

	@Override
	public void onApkUninstall(long gameId) {
		update();
	}

	/**
	 * No icon download event changes either count.
	 */
	@Override
	public void onDownloadIconStart(long gameId) {
	}

	@Override
	public void onDownloadIconUpdate(long gameId, int iconProgress) {
	}

	@Override
	public void onDownloadIconError(long gameId, int iconDownloadStatus) {
	}

	@Override
	public void onDownloadIconComplete(long gameId, String iconPath) {
	}

	@Override
	public void onDownloadIconPause(long gameId) {
	}

	@Override
	public void onDownloadIconWaiting(long gameId) {
	}
}
