/*
 * Turns download, icon, unpack and uninstall broadcasts into calls on one DownloadListener. As a
 * ContextWrapper around the given context, it registers its receiver through that context in
 * onResume and unregisters it in onPause. Events therefore arrive only between those two calls,
 * and the calls must be paired. The receiver takes a game id from the intent and drops intents
 * that lack one. It then maps the action string to one listener method, passing extras such as
 * percent or path along.
 */
package com.xu.xutvgame.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

//这里注册监听外部的下载情况和安装情况
public class DownloadWatcher extends ContextWrapper {

	private final String TAG = "DownloadWatcher";
	/**
	 * Set once in the constructor; every dispatched broadcast goes to this single listener.
	 */
	private DownloadListener mDownloadListener;
	private IntentFilter mIntentFilter;
	private BroadcastReceiver mReceiverDownload;
	
	public DownloadWatcher(Context base, DownloadListener listener) {
		super(base);
		mDownloadListener = listener;
		init();
	}
	
	/**
	 * Must run before onPause. The receiver and filter are built once in the constructor and
	 * reused on every resume.
	 */
	public void onResume(){
		registerReceiver(mReceiverDownload, mIntentFilter);
	}
	
	public void onPause(){
		// Throws IllegalArgumentException if the receiver is not registered, for example when
		// onPause runs twice in a row.
		unregisterReceiver(mReceiverDownload);
	}

	private void init(){
		initBroadcast();
	}
	
	private void initBroadcast() {
		mReceiverDownload = new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String action = intent.getAction();
					long gameId = -1;
					// Packed broadcasts carry the id under "game_id" and all others under "id". An
					// intent with msg_is_pack true and game_id 42 yields 42 even if it also has an
					// "id" extra.
					if(intent.getBooleanExtra("msg_is_pack", false)){
						gameId = intent.getLongExtra("game_id", -1);
					}else{
						gameId = intent.getLongExtra("id", -1);
					}
					
					// -1 is both the default and the reject marker. A missing id, or a real id of
					// -1, stops the event here.
					if(gameId == -1){
						return;
					}

					// Each action in the filter below has exactly one branch. An action with no
					// branch falls through without calling the listener.
					if("com.umido.xiaoyu.download_start".equals(action)){
						mDownloadListener.onDownloadStart(gameId);
					}else if("com.umido.xiaoyu.download_update".equals(action)){
						mDownloadListener.onDownloadUpdate(gameId, intent.getStringExtra("path"), intent.getIntExtra("percent", 0));
					}else if("com.umido.xiaoyu.download_error".equals(action)){
						// The error code falls back to 3 when the sender omits error_code; icon
						// errors use the same default.
						mDownloadListener.onDownloadError(gameId, intent.getIntExtra("error_code", 3));
					}else if("com.umido.xiaoyu.download_complete".equals(action)){
						mDownloadListener.onDownloadComplete(gameId, intent.getStringExtra("path"));
					}else if("com.umido.xiaoyu.download_pause".equals(action)){
						mDownloadListener.onDownloadPause(gameId);
					}else if("com.umido.xiaoyu.download_cancel".equals(action)){
						mDownloadListener.onDownloadCancel(gameId);
					}else if("com.umido.xiaoyu.download_waiting".equals(action)){
						mDownloadListener.onDownloadWaiting(gameId);
					} else if ("com.umido.xiaoyu.download_icon_waiting".equals(action)){
						mDownloadListener.onDownloadIconWaiting(gameId);
					}else if("com.umido.xiaoyu.download_icon_start".equals(action)){
						mDownloadListener.onDownloadIconStart(gameId);
					}else if("com.umido.xiaoyu.download_icon_update".equals(action)){
						mDownloadListener.onDownloadIconUpdate(gameId, intent.getIntExtra("percent", 0));
					}else if("com.umido.xiaoyu.download_icon_error".equals(action)){
						mDownloadListener.onDownloadIconError(gameId, intent.getIntExtra("error_code", 3));
					}else if("com.umido.xiaoyu.download_icon_pause".equals(action)){
						mDownloadListener.onDownloadIconPause(gameId);
					}else if("com.umido.xiaoyu.download_icon_complete".equals(action)){
						mDownloadListener.onDownloadIconComplete(gameId, intent.getStringExtra("path"));
					}else if("com.umido.ustation.unpack_waiting".equals(action)){
						mDownloadListener.onInstallUnpackWaiting(gameId);
					}else if("com.umido.ustation.unpack_calculate".equals(action)){
						mDownloadListener.onInstallUnpackCalculate(gameId);
					}else if("com.umido.ustation.unpack_start".equals(action)){
						mDownloadListener.onInstallUnpackStart(gameId);
					}else if("com.umido.ustation.unpack_update".equals(action)){
						mDownloadListener.onInstallUnpackUpdate(gameId, intent.getIntExtra("unpack_percent", 0));
					}else if("com.umido.ustation.unpack_stop".equals(action)){
						mDownloadListener.onInstallUnpackStop(gameId);
					}else if("com.umido.ustation.unpack_error".equals(action)){
						mDownloadListener.onInstallUnpackError(gameId);
					}else if("com.umido.ustation.unpack_finish".equals(action)){
						mDownloadListener.onInstallUnpackFinish(gameId,  intent.getStringExtra("apk_store_path"));
					}else if("com.umido.ustation.unpack_cancel".equals(action)){
						mDownloadListener.onInstallUnpackCancel(gameId);
					}else if("com.umido.xiaoyu.apk_uninstall".equals(action)){
						mDownloadListener.onApkUninstall(gameId);
					}
				}
			}
		};
		
		// The filter lists the same 22 actions the chain above dispatches. An action added to only
		// one of the two is either never received or received and ignored.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.umido.xiaoyu.download_waiting");
		mIntentFilter.addAction("com.umido.xiaoyu.download_start");
		mIntentFilter.addAction("com.umido.xiaoyu.download_update");
		mIntentFilter.addAction("com.umido.xiaoyu.download_error");
		mIntentFilter.addAction("com.umido.xiaoyu.download_pause");
		mIntentFilter.addAction("com.umido.xiaoyu.download_cancel");
		mIntentFilter.addAction("com.umido.xiaoyu.download_complete");
		mIntentFilter.addAction("com.umido.xiaoyu.download_icon_waiting");
		mIntentFilter.addAction("com.umido.xiaoyu.download_icon_start");
		mIntentFilter.addAction("com.umido.xiaoyu.download_icon_update");
		mIntentFilter.addAction("com.umido.xiaoyu.download_icon_error");
		mIntentFilter.addAction("com.umido.xiaoyu.download_icon_pause");
		mIntentFilter.addAction("com.umido.xiaoyu.download_icon_complete");
		mIntentFilter.addAction("com.umido.ustation.unpack_waiting");
		mIntentFilter.addAction("com.umido.ustation.unpack_calculate");
		mIntentFilter.addAction("com.umido.ustation.unpack_start");
		mIntentFilter.addAction("com.umido.ustation.unpack_stop");
		mIntentFilter.addAction("com.umido.ustation.unpack_cancel");
		mIntentFilter.addAction("com.umido.ustation.unpack_error");
		mIntentFilter.addAction("com.umido.ustation.unpack_finish");
		mIntentFilter.addAction("com.umido.ustation.unpack_update");
		mIntentFilter.addAction("com.umido.xiaoyu.apk_uninstall");
	}
}
