/*
 * Queues game downloads and their icon downloads, runs them on one shared cached thread pool, and
 * keeps each game's row in the game database in step with task state. Concurrency is bounded by
 * two counters, not by the pool: at most the processor count minus two game tasks (never fewer
 * than one) and one icon task. Task listeners write the database and post a message to a handler;
 * the handler sends broadcasts, shows toasts, releases a slot and asks the scheduler to start the
 * next eligible task. Nothing is scheduled or accepted until setNetworkAllocID is called. When a
 * scheduling pass with needExit finds both task lists empty, it stops DownloadService.
 */
package com.ixvatra.download;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ixvatra.api.NetworkAllocID;
import com.ixvatra.api.State;
import com.ixvatra.api.Util;
import com.ixvatra.api.XuToast;
import com.ixvatra.download.api.DownloadMessage;
import com.ixvatra.download.api.DownloadTaskInfo;
import com.ixvatra.download.api.ErrorCode;
import com.ixvatra.download.api.OnDownloadCfgListener;
import com.ixvatra.download.api.OnDownloadListener;
import com.ixvatra.download.db.GameDBManager;
import com.ixvatra.install.InstallService;
import com.ixvatra.install.api.InstallMessage;
import com.ixvatra.umeng.UmengApi;
import com.xu.xutvgame.InstallApkInfo;
import com.xu.xutvgame.R;
import com.xu.xutvgame.XuActivityManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

// 处理下载逻辑, 这里处理多个线程,
// 任务来同时下载
public class DownloadManager {
	private static final String TAG = "DownloadManager";
	/**
	 * Cap on concurrently running icon tasks, compared against mIconThread in the DownloadIconTask
	 * overload of addDownloadTask2Thread.
	 */
	private static final int DOWNLOAD_ICON_THREAD = 1;
	
	public static final int DOWNLOAD_READ_TIMEOUT = 5 * 1000;
	public static final int DOWNLOAD_CONNECT_TIMEOUT = 5 * 1000;
	public static final int BUFFER_SIZE = 4096;
	private Context mContext;
	/**
	 * A cached pool makes threads on demand with no upper bound, so the running-task limits come
	 * only from mApkThread and mIconThread.
	 */
	private ExecutorService mExecutorService = Executors.newCachedThreadPool();
	/**
	 * Game tasks in insertion order; the scheduler scans this order, so the earliest eligible task
	 * starts first. Every iteration and index walk takes the list's own monitor, because a
	 * synchronized list does not lock its iterators by itself.
	 */
	private List<DownloadTask> mDownloadList;
	/**
	 * Icon tasks; kept apart from mDownloadList so icons run under their own one-slot limit.
	 */
	private List<DownloadIconTask> mDownloadIconList;
	private GameDBManager mDbManager;
	/**
	 * Stays null until setNetworkAllocID; while null, addDownloadTask drops every request.
	 */
	private NetworkAllocID mNetworkAllocID;
	/**
	 * Running game-task count: incremented just before a task starts and decremented only by the
	 * handler when a finish, error, no-storage, pause or cancel message arrives.
	 */
	private AtomicInteger mApkThread;
	private AtomicInteger mIconThread;
	private Handler mHandler;
	/**
	 * Computed once in the constructor; tasks already running are not affected by changing it.
	 */
	private int mMaxApkThreads;
	
	public DownloadManager(Context context){
		mContext = context;
		mDbManager = GameDBManager.getInstance(context);
		// Example: 8 processors give 6 game slots; 2 processors give 0, which the check below
		// raises to 1.
		mMaxApkThreads = Runtime.getRuntime().availableProcessors() - 2;
		
		if(mMaxApkThreads <= 0){
			mMaxApkThreads = 1;
		}
		// Both lists are wrapped so single add/remove calls are atomic; compound scans still lock
		// on them explicitly.
		mDownloadList = Collections.synchronizedList(new ArrayList<DownloadTask>());
		mDownloadIconList = Collections.synchronizedList(new ArrayList<DownloadIconTask>());
		mApkThread = new AtomicInteger(0);
		mIconThread = new AtomicInteger(0);
		
		// The context must be a DownloadService, or this cast throws ClassCastException. The
		// handler binds to the looper of the thread running this constructor, so all messages are
		// handled there.
		mHandler = new DownloadHandler((DownloadService)context);
		// Creates the download, config and icon directories before any task can write to them.
		createDir();
	}
	
	/**
	 * Passing false keeps an empty list at this point from stopping the service; it only starts
	 * any task already eligible.
	 */
	public void setNetworkAllocID(NetworkAllocID id){
		mNetworkAllocID = id;
		
		// 设置网络访问ID后，就开始工作
		// 查询当前有没有需要马上下载的任务
		addDownloadTask2Thread(false);
		addDownloadIconTask2Thread(false);
	}
	
	/**
	 * Pauses the first matching task whose state is neither PAUSING nor PAUSE. If none matches, no
	 * listener will fire, so the PAUSE that onPause would store is written here, and the pause
	 * broadcast is sent directly.
	 */
	public void stopDownloadTask(long id){
		synchronized(mDownloadList){
			DownloadTask task = null;
			boolean isFound = false;
			int size = mDownloadList.size();
			
			// Stops at the first match, so only one task for this id is paused even if duplicates
			// exist.
			for(int i = 0; i < size; i++){
				task = mDownloadList.get(i);
				
				int state = task.getState();
				if(task.getDownloadGameID() == id 
				&& state != State.PAUSE
				&& state != State.PAUSING){
					task.pause();
					
					isFound = true;
					break;
				}
			}
			
			if(!isFound){
				mDbManager.updateGameState(id, State.PAUSE);
				sendBroadcastDownloadPause(id);
				// With needExit true this may stop the service when the list is empty; otherwise
				// it tries to start the next eligible task.
				addDownloadTask2Thread(true);
			}
		}
	}
	
	/**
	 * Cancels the icon task first and then the game task, each under its own list lock and never
	 * both at once. A live task is only asked to cancel, and its listener later does the database
	 * and UI work. When no live task matches, that work is done here directly.
	 */
	public void cancelDownloadTask(long id, String name){
		synchronized(mDownloadIconList){
			DownloadIconTask task = null;
			boolean isFound = false;
			int size = mDownloadIconList.size();
			
			for(int i = 0; i < size; i++){
				task = mDownloadIconList.get(i);
				
				int state = task.getState();
				if(task.getDownloadGameID() == id 
				&& state != State.CANCEL
				&& state != State.CANCELLING){
					task.cancel();
					
					isFound = true;
					break;
				}
			}
			
			if(!isFound){
				sendBroadcastDownloadIconCancel(id);
			}
			// Runs whether or not a live icon task was found; the path is read from the database
			// before the game row can be removed below.
			Util.removeTmpFile(mContext, mDbManager.getIconPath(id));
		}
		
		synchronized(mDownloadList){
			DownloadTask task = null;
			boolean isFound = false;
			int size = mDownloadList.size();
			
			for(int i = 0; i < size; i++){
				task = mDownloadList.get(i);
				
				int state = task.getState();
				Log.d(TAG, "the state is " + state);
				
				if(task.getDownloadGameID() == id 
				&& state != State.CANCEL
				&& state != State.CANCELLING){
					task.cancel();
					
					isFound = true;
					break;
				}
			}
			
			if(!isFound){
				// The file path must be read before removeGame deletes the row that holds it.
				Util.removeTmpFile(mContext, mDbManager.getGamePath(id));
				mDbManager.removeGame(id);
				sendBroadcastDownloadCancel(id);
				
				Resources resource = mContext.getResources();
				String message = resource.getString(R.string.toast_download_cancel);
				// Only this no-task branch shows the toast here; when a task was found, the
				// MSG_CANCEL_DOWNLOAD case shows it instead.
				XuToast toast = XuToast.makeText(mContext, name + message, Toast.LENGTH_SHORT);
				toast.show();
				addDownloadTask2Thread(true);
			}
		}
	}
	
	/**
	 * With no game tasks the service is stopped at once; otherwise every task is asked to pause,
	 * and stopping is left to the scheduling pass that follows each pause message.
	 */
	public void stopAllDownloadTask(){
		synchronized(mDownloadList){
			if(mDownloadList.size() <= 0){
				// 直接退出服务
				stopDownloadService();
			}else{
				try{
					int size = mDownloadList.size() - 1;
					
					// 保证可以取消所有的任务
					for(int i = size; i >= 0; i--){
						// Walking from the last index down keeps every lower index valid if a
						// pause removes its own entry from the list during the loop.
						DownloadTask task = mDownloadList.get(i);
						task.pause();
					}
				}catch(Exception e){
					// Any exception from a task's pause ends the loop early, and the remaining
					// tasks are not paused.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Closes the database first; shutdown then lets submitted tasks finish but makes the pool
	 * refuse new ones.
	 */
	public void close(){
		// 关闭数据库的操作
		mDbManager.closeDB();
		
		if(!mExecutorService.isShutdown()){
			mExecutorService.shutdown();
		}
	}
			
	public void addDownloadTask(DownloadTaskInfo tinfo){
		// Requires both that no task with this game id is listed and that the network id is set;
		// if either fails, the request is only logged.
		if(isAdd2DownloadList(tinfo) && mNetworkAllocID != null){
			Log.d(TAG, "start add game id " + tinfo.getGameID() + " to download list");
			
			synchronized(mDownloadList){
				if(mDownloadList != null){
			Log.d(TAG, "add to download list");
					// Each task gets its own listener instances, all of which report into this
					// manager.
					DownloadTask downloadTask = new DownloadTask(mContext);
					downloadTask.setDownloadInfo(tinfo, mNetworkAllocID);
					downloadTask.setOnDownloadListener(new DownloadListener());
					downloadTask.setOnDownloadCfgListener(new DownloadCfgListener());
			
					mDownloadList.add(downloadTask);
				
					// 同时把数据插入到数据库
					mDbManager.addDownloadGame(tinfo.getGameID(), tinfo.getGameName(), tinfo.getGameUrl(),
					                           tinfo.getIconUrl(), State.WAITING, System.currentTimeMillis());
					// The scheduler starts at most one task, the first eligible one in list order,
					// and returns its id or -1. A different id means this game did not start.
					// Example: with one slot busy, the result is -1, which differs from 42, so
					// game 42 is announced as waiting.
					long id = addDownloadTask2Thread(true);
					Log.d(TAG, "add game id is " + id + " to the game thread pool");
			
					if(id != tinfo.getGameID()){
						Message message = mHandler.obtainMessage(DownloadHandler.MSG_WAIT_DOWNLOAD_GAME);
						Bundle bundle = new Bundle();
						bundle.putLong("id", tinfo.getGameID());
						bundle.putString("game_name", tinfo.getGameName());
						message.setData(bundle);
						message.sendToTarget();
					}
			
					// The icon task uses the same info and network id; only its final path reaches
					// the database, through DownloadIconListener.onFinish.
					DownloadIconTask downloadIconTask = new DownloadIconTask(mContext);
					downloadIconTask.setDownloadInfo(tinfo, mNetworkAllocID);
					downloadIconTask.setOnDownloadListener(new DownloadIconListener());
					mDownloadIconList.add(downloadIconTask);
			
					// 图标不必保存于数据库中
					id = addDownloadIconTask2Thread(true);
					Log.d(TAG, "add game id is " + id + " to the icon thread pool");
			
					// Same rule as for the game: unless this icon was the one started, a waiting
					// message is posted.
					if(id != tinfo.getGameID()){
						Message message = mHandler.obtainMessage(DownloadHandler.MSG_WAIT_DOWNLOAD_ICON);
						Bundle bundle = new Bundle();
						bundle.putLong("id", tinfo.getGameID());
						bundle.putString("game_name", tinfo.getGameName());
						message.setData(bundle);
						message.sendToTarget();
					}
				}
			}
		}else{
			Log.d(TAG, "the game id " + tinfo.getGameID() + " and game name is " + tinfo.getGameName() + " is in download list");
		}
	}
	
	/**
	 * Duplicate check by game id over a linear scan; returns true for an empty list.
	 */
	private boolean isAdd2DownloadList(DownloadTaskInfo task){
		boolean isAdd = true;
		
		synchronized(mDownloadList){
			for(DownloadTask t : mDownloadList){
				if(t.getDownloadGameID() == task.getGameID()){
					isAdd = false;
					break;
				}
			}
		}
		
		return isAdd;
	}
	
	/**
	 * Considers only the first task in ERROR, IDLE or WAITING state and then stops, even when no
	 * slot is free. Example: two WAITING tasks with all slots busy give -1 and neither starts.
	 * Paused, running and finished states are never picked, so a paused task only returns through
	 * a new addDownloadTask.
	 */
	private long addDownloadTask2Thread(boolean needExit){
		long id = -1;
		
		synchronized(mDownloadList){
			if(mDownloadList != null && mDownloadList.size() > 0){
				Log.d(TAG, "try to add a download task to thread");
				
				Iterator<DownloadTask> iterator = mDownloadList.iterator();
				DownloadTask task = null;
				
				while(iterator.hasNext()){
					task = iterator.next();
					
					int state = task.getState();
					if(state == State.ERROR
					|| state == State.IDLE
					|| state == State.WAITING){
				        id = addDownloadTask2Thread(task);
					    break;
					}
				}
			}else{
				// Empty game list: the service is stopped only when the icon list is empty as
				// well, so pending icons keep it alive.
				if(needExit){
					Log.d(TAG, "start to stop service in download list");
					// 如果下载图标列表已经结束，那么就退出
					// 下载服务
					synchronized(mDownloadIconList){
						if(mDownloadIconList != null
						&& mDownloadIconList.size() <= 0){
							Log.d(TAG, "download complete, exit the service");
							Log.d(TAG, "the downloadIconlist size is " + mDownloadIconList.size());
							stopDownloadService();
						}
					}
				}
			}
		}
		
		return id;
	}
	
	/**
	 * Icon version of the game scheduler: the same first-eligible rule, with exit allowed only
	 * when the game list is also empty.
	 */
	private long addDownloadIconTask2Thread(boolean needExit){
		long id = -1;
		
		synchronized(mDownloadIconList){
			if(mDownloadIconList != null && mDownloadIconList.size() > 0){
				Log.d(TAG, "try to add a download icon task to thread");
				
				Iterator<DownloadIconTask> iterator = mDownloadIconList.iterator();
				DownloadIconTask task = null;
				
				while(iterator.hasNext()){
					task = iterator.next();
					
					int state = task.getState();
					Log.d(TAG, "the state is " + state);
					if(state == State.ERROR
					|| state == State.IDLE
					|| state == State.WAITING){
						id = addDownloadTask2Thread(task);
						break;
					}
				}
			}else{
				if(needExit){
					Log.d(TAG, "start to stop service in icon list");
					// Empty icon list: the service stops only if no game tasks remain either.
					synchronized(mDownloadList){
						if(mDownloadList != null 
						&& mDownloadList.size() <= 0){
							Log.d(TAG, "download complete, exit the service");
							Log.d(TAG, "the downloadlist size is " + mDownloadList.size());
							stopDownloadService();
						}
					}
				}
			}
		}
		
		return id;
	}
	
	/**
	 * Starts the task only while the running count is below mMaxApkThreads. The count is raised
	 * before start, so the slot is held even before the task runs. Example: cap 2 with count 2
	 * returns -1, and the task keeps its state for a later pass.
	 */
	private long addDownloadTask2Thread(DownloadTask task){
		Log.d(TAG, "start add wait download task to thread");
		Log.d(TAG, "the current running thread is " + mApkThread.get());
		
		long id = -1;
		if(mApkThread.get() < mMaxApkThreads){
			Log.d(TAG, "find one wait download task");
			Log.d(TAG, "start download the game id is " + task.getDownloadGameID() 
			+ " and the game name is " + task.getDownloadGameName());
			
			mApkThread.incrementAndGet();
			id = task.getDownloadGameID();
			task.start(mExecutorService);
		}
		
		return id;
	}
	
	/**
	 * Same check against DOWNLOAD_ICON_THREAD, so at most one icon task runs at a time.
	 */
	private long addDownloadTask2Thread(DownloadIconTask task){
		Log.d(TAG, "start add wait download icon task to thread");
		Log.d(TAG, "the current icon running thread is " + mIconThread.get());
		
		long id = -1;
		if(mIconThread.get() < DOWNLOAD_ICON_THREAD){
			Log.d(TAG, "find one wait download icon task");
			Log.d(TAG, "start download the game icon id is " + task.getDownloadGameID() 
			+ " and the game name is " + task.getDownloadGameName());
			
			mIconThread.incrementAndGet();
			id = task.getDownloadGameID();
			task.start(mExecutorService);
		}
		
		return id;
	}
	
	/**
	 * Removes the first entry with this id only; the break is required because removal shifts the
	 * following entries and leaves the stored size stale.
	 */
	private void removeDownloadTask(long gameID){
		synchronized(mDownloadList){
			if(mDownloadList != null 
			&& mDownloadList.size() > 0){
				int size = mDownloadList.size();
				DownloadTask task = null;
				
				for(int i = 0; i < size; i++){
					task = mDownloadList.get(i);
					
					if(task.getDownloadGameID() == gameID){
						mDownloadList.remove(i);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Icon counterpart; the handler calls it on icon completion, on cancel, and on errors other
	 * than ERROR_SERVER.
	 */
	private void removeIconDownloadTask(long gameID){
		synchronized(mDownloadIconList){
			if(mDownloadIconList != null
			&& mDownloadIconList.size() > 0){
				int size = mDownloadIconList.size();
				DownloadIconTask task = null;
				
				for(int i = 0; i < size; i++){
					task = mDownloadIconList.get(i);
					
					if(task.getDownloadGameID() == gameID){
						mDownloadIconList.remove(i);
						break;
					}
				}
			}
		}
	}
	
	private void createDir(){		
		// Each of the six directories (download, config and icon, each local and external) is
		// created only when missing and then set to mode 755 through a shell chmod. The results of
		// mkdirs and of the chmod process are not checked.
		String tmpPath = Util.getLocalStoreDownloadFileDir(mContext);
		File tmpFile = new File(tmpPath);
		if(tmpFile != null){
			if(!tmpFile.exists()){
				tmpFile.mkdirs();
				
				try{
					Runtime.getRuntime().exec("chmod 755 " + tmpPath);
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		tmpPath = Util.getExternalStoreDownloadFileDir(mContext);
		tmpFile = new File(tmpPath);
		if(tmpFile != null){
			if(!tmpFile.exists()){
				tmpFile.mkdirs();
				
				try{
					Runtime.getRuntime().exec("chmod 755 " + tmpPath);
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		tmpPath = Util.getLocalStoreCfgDir(mContext);
		tmpFile = new File(tmpPath);
		if(tmpFile != null){
			if(!tmpFile.exists()){
				tmpFile.mkdirs();
				
				try{
					Runtime.getRuntime().exec("chmod 755 " + tmpPath);
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		tmpPath = Util.getExternalStoreCfgDir(mContext);
		tmpFile = new File(tmpPath);
		if(tmpFile != null){
			if(!tmpFile.exists()){
				tmpFile.mkdirs();
				
				try{
					Runtime.getRuntime().exec("chmod 755 " + tmpPath);
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		tmpPath = Util.getLocalStoreIconDir(mContext);
		tmpFile = new File(tmpPath);
		if(tmpFile != null){
			if(!tmpFile.exists()){
				tmpFile.mkdirs();
				
				try{
					Runtime.getRuntime().exec("chmod 755 " + tmpPath);
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		tmpPath = Util.getExternalStoreIconDir(mContext);
		tmpFile = new File(tmpPath);
		if(tmpFile != null){
			if(!tmpFile.exists()){
				tmpFile.mkdirs();
				
				try{
					Runtime.getRuntime().exec("chmod 755 " + tmpPath);
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Each game-task callback updates the database first and then posts a message, so broadcasts,
	 * toasts and slot release happen on the handler's thread.
	 */
	private class DownloadListener implements OnDownloadListener{
		@Override
		public void onStartDownload(long id, String name) {
			Log.d(TAG, "listener to send message start download game");
			
			// The DOWNLOADING state is stored as soon as the task reports its start.
			mDbManager.updateGameState(id, State.DOWNLOADING);
			
			Message message = mHandler.obtainMessage(DownloadHandler.MSG_START_DOWNLOAD_GAME);
			Bundle bundle = new Bundle();
			bundle.putLong("id", id);
			bundle.putString("game_name", name);
			message.setData(bundle);
			message.sendToTarget();
		}

		@Override
		public void onUpdateProgress(long id, String name, String path, int percent) {
			// 把进度和下载路径都更新到数据库
			mDbManager.updateGamePath(id, path);
			mDbManager.updateGamePercent(id, percent);
			
			Message message = mHandler.obtainMessage(DownloadHandler.MSG_UPDTAE_DWONLOAD_PROGRESS);
			Bundle bundle = new Bundle();
			bundle.putLong("id", id);
			bundle.putString("game_name", name);
			bundle.putString("path", path);
			bundle.putInt("percent", percent);
			message.setData(bundle);
			message.sendToTarget();
		}
		
		@Override
		public void onError(int error, long id, String name) {
			Log.d(TAG, "==============the game download error=========, the error code is " + error);
			
			// ERROR_NO_STORAGE drops the database row and the task, then reports through
			// MSG_NO_STORAGE with run=true so the slot is freed. ERROR_SERVER leaves both the row
			// and the list entry in place. Any other error stores state ERROR and drops the task.
			if(error == ErrorCode.ERROR_NO_STORAGE){
				mDbManager.removeGame(id);
				removeDownloadTask(id);
				
				Message message = mHandler.obtainMessage(DownloadHandler.MSG_NO_STORAGE);
				Bundle bundle = new Bundle();
				bundle.putLong("id", id);
				bundle.putString("game_name", name);
				// run=true makes the MSG_NO_STORAGE case release a game slot unconditionally.
				bundle.putBoolean("run", true);
				message.setData(bundle);
				message.sendToTarget();
			}else{
				if(error != ErrorCode.ERROR_SERVER){
					mDbManager.updateGameState(id, State.ERROR);
					removeDownloadTask(id);
				}
			
				// The handler's error case always releases a slot and reschedules, including for
				// ERROR_SERVER.
				Message message = mHandler.obtainMessage(DownloadHandler.MSG_DOWNLOAD_ERROR);
				Bundle bundle = new Bundle();
				bundle.putLong("id", id);
				bundle.putString("game_name", name);
				bundle.putInt("error_code", error);
				message.setData(bundle);
				message.sendToTarget();
			}
		}

		@Override
		public void onPause(long id, String name, boolean run) {
			Log.d(TAG, "==============the game download pause=========");
			
			// 暂停都保存到数据库
			mDbManager.updateGameState(id, State.PAUSE);
			removeDownloadTask(id);
			
			Message message = mHandler.obtainMessage(DownloadHandler.MSG_PAUSE_DOWNLOAD);
			Bundle bundle = new Bundle();
			bundle.putLong("id", id);
			bundle.putString("game_name", name);
			// run decides in the handler whether a slot is released.
			bundle.putBoolean("run", run);
			message.setData(bundle);
			message.sendToTarget();
		}

		@Override
		public void onFinish(long id, String name, String path) {
			Log.d(TAG, "==============the game download finish=========");
			
			// Reported before the database update; name comes straight from the task.
			UmengApi.reportDownloadGame(mContext, name);
			
			// finish状态要马上保存
			if(path.endsWith(".apk")){
				// apk文件需要知道包名
				mDbManager.updateGameInfo(id, path, Util.getApkPackageName(mContext, path), 
				                          State.FINISH, System.currentTimeMillis());
			}else{
				// Files that are not .apk store only path, state and time; the handler later
				// passes them to InstallService.
				mDbManager.updateGameInfo(id, path, State.FINISH, System.currentTimeMillis());
			}
			// Removed only after the FINISH row is saved, so a duplicate add arriving in between
			// is still rejected.
			removeDownloadTask(id);
			
			Message message = mHandler.obtainMessage(DownloadHandler.MSG_DOWNLOAD_COMPLETE);
			Bundle bundle = new Bundle();
			bundle.putLong("id", id);
			bundle.putString("game_name", name);
			bundle.putString("path", path);
			message.setData(bundle);
			message.sendToTarget();
		}
		
		@Override
		public void onCancel(long id, String name, boolean run) {
			Log.d(TAG, "================the game download cancel=================");
			
			// 如果游戏已经安装，那么就更新数据库记录，
			// 否则删除数据库记录
			String tmpPckName = mDbManager.getGamePckName(id);
			// A game that is already installed keeps its row, rewritten with 100 percent and
			// INSTALLED. Otherwise the row is deleted.
			if(tmpPckName != null && XuActivityManager.isAppInstalled(mContext, tmpPckName)){
				// The row is located by package name here, not by id.
				mDbManager.updateGameInfo(tmpPckName, 100, State.INSTALLED, System.currentTimeMillis());
			}else{
				mDbManager.removeGame(id);
			}
			// The task is removed in both cases, so the same id can be added again later.
			removeDownloadTask(id);
			
			Message message = mHandler.obtainMessage(DownloadHandler.MSG_CANCEL_DOWNLOAD);
			Bundle bundle = new Bundle();
			bundle.putLong("id", id);
			bundle.putString("game_name", name);
			bundle.putBoolean("run", run);
			message.setData(bundle);
			message.sendToTarget();
		}
	}
	
	/**
	 * Only the final icon path reaches the database. Entries leave mDownloadIconList only from the
	 * handler's icon-complete, icon-error and icon-cancel cases.
	 */
	private class DownloadIconListener implements OnDownloadListener{	
		@Override
		public void onStartDownload(long id, String name) {
			Message message = mHandler.obtainMessage(DownloadHandler.MSG_START_DOWNLOAD_ICON);
			Bundle bundle = new Bundle();
			bundle.putLong("id", id);
			bundle.putString("game_name", name);
			message.setData(bundle);
			message.sendToTarget();
		}

		@Override
		public void onUpdateProgress(long id, String name, String path, int percent) {
			Message message = mHandler.obtainMessage(DownloadHandler.MSG_UPDTAE_DOWNLOAD_ICON_PROGRESS);
			Bundle bundle = new Bundle();
			bundle.putLong("id", id);
			bundle.putString("game_name", name);
			bundle.putInt("percent", percent);
			message.setData(bundle);
			message.sendToTarget();
		}

		@Override
		public void onError(int error, long id, String name) {
			Log.d(TAG, "==============the game icon download error=========");
			Message message = mHandler.obtainMessage(DownloadHandler.MSG_DOWNLOAD_ICON_ERROR);
			Bundle bundle = new Bundle();
			bundle.putLong("id", id);
			bundle.putString("game_name", name);
			bundle.putInt("error_code", error);
			message.setData(bundle);
			message.sendToTarget();
		}
	
		@Override
		public void onPause(long id, String name, boolean run) {
			Log.d(TAG, "==============the game download icon pause=========");
			Message message = mHandler.obtainMessage(DownloadHandler.MSG_PAUSE_DOWNLOAD_ICON);
			Bundle bundle = new Bundle();
			bundle.putLong("id", id);
			bundle.putString("game_name", name);
			bundle.putBoolean("run", run);
			message.setData(bundle);
			message.sendToTarget();
		}

		@Override
		public void onFinish(long id, String name, String path) {
			Log.d(TAG, "==============the game download icon finish=========");
			mDbManager.updateIconPath(id, path);
			
			Message message = mHandler.obtainMessage(DownloadHandler.MSG_DOWNLOAD_ICON_COMPLETE);
			Bundle bundle = new Bundle();
			bundle.putLong("id", id);
			bundle.putString("game_name", name);
			bundle.putString("path", path);
			message.setData(bundle);
			message.sendToTarget();
		}
		
		@Override
		public void onCancel(long id, String name, boolean run) {
			Message message = mHandler.obtainMessage(DownloadHandler.MSG_CANCEL_DOWNLOAD_ICON);
			Bundle bundle = new Bundle();
			bundle.putLong("id", id);
			bundle.putString("game_name", name);
			bundle.putBoolean("run", run);
			message.setData(bundle);
			message.sendToTarget();
		}
	}
	
	/**
	 * Records only the config path during progress and the config and data paths at finish; the
	 * other callbacks do nothing, so config events never touch state, slots or the UI.
	 */
	private class DownloadCfgListener implements OnDownloadCfgListener{
		@Override
		public void onStartDownload(long id, String name) {
		
		}

		@Override
		public void onUpdateProgress(long id, String name, String path, int percent) {
			mDbManager.updateCfgPath(id, path);
		}

		@Override
		public void onPause(long id, String name, boolean run) {
		
		}

		@Override
		public void onFinish(long id, String name, String cfgPath, String dataPath) {
			mDbManager.updateCfgAndDataPath(id, cfgPath, dataPath);
		}

		@Override
		public void onError(int error, long id, String name) {
			
		}

		@Override
		public void onCancel(long id, String name, boolean run) {
		
		}
	}
	
	/**
	 * Each sendBroadcast method sends one intent named by a DownloadMessage action, with the game
	 * id and any path, percent or error code as extras.
	 */
	private void sendBroadcastError(long id, int error){
		Intent in = new Intent(DownloadMessage.ACTION_DOWNLOAD_ERROR);
		in.putExtra(DownloadMessage.EXTRA_GAME_ID, id);
		in.putExtra(DownloadMessage.EXTRA_ERROR_CODE, error);
		mContext.sendBroadcast(in);
	}
	
	private void sendBroadcastUpdate(long id, String path, int percent){
		Intent in = new Intent(DownloadMessage.ACTION_DOWNLOAD_UPDATE);
		in.putExtra(DownloadMessage.EXTRA_GAME_ID, id);
		in.putExtra(DownloadMessage.EXTRA_GAME_PATH, path);
		in.putExtra(DownloadMessage.EXTRA_PERCENT, percent);
		mContext.sendBroadcast(in);
	}
	
	private void sendBroadcastDownloadWaiting(long id){
		Intent in = new Intent(DownloadMessage.ACTION_DOWNLOAD_WAITING);
		in.putExtra(DownloadMessage.EXTRA_GAME_ID, id);
		mContext.sendBroadcast(in);
	}
	
	private void sendBroadcastDownloadStart(long id){
 	    Intent in = new Intent(DownloadMessage.ACTION_DOWNLOAD_START);
		in.putExtra(DownloadMessage.EXTRA_GAME_ID, id);
		mContext.sendBroadcast(in);
	}
	
	private void sendBroadcastDownloadPause(long id){
		Intent in = new Intent(DownloadMessage.ACTION_DOWNLOAD_PAUSE);
		in.putExtra(DownloadMessage.EXTRA_GAME_ID, id);
		mContext.sendBroadcast(in);
	}
	
	private void sendBroadcastDownloadCancel(long id){
		Intent in = new Intent(DownloadMessage.ACTION_DOWNLOAD_CANCEL);
		in.putExtra(DownloadMessage.EXTRA_GAME_ID, id);
		mContext.sendBroadcast(in);
	}
	
	private void sendBroadcastDownloadComplete(long id, String path){
		Intent in = new Intent(DownloadMessage.ACTION_DOWNLOAD_COMPLETE);
		in.putExtra(DownloadMessage.EXTRA_GAME_ID, id);
		in.putExtra(DownloadMessage.EXTRA_GAME_PATH, path);
		mContext.sendBroadcast(in);
	}
	
	private void sendBroadcastDownloadIconError(long id, int error){
		Intent in = new Intent(DownloadMessage.ACTION_DOWNLOAD_ICON_ERROR);
		in.putExtra(DownloadMessage.EXTRA_GAME_ID, id);
		in.putExtra(DownloadMessage.EXTRA_ERROR_CODE, error);
		mContext.sendBroadcast(in);
	}
	
	private void sendBroadcastDownloadIconUpdate(long id, int percent){
		Intent in = new Intent(DownloadMessage.ACTION_DOWNLOAD_ICON_UPDATE);
		in.putExtra(DownloadMessage.EXTRA_GAME_ID, id);
		in.putExtra(DownloadMessage.EXTRA_PERCENT, percent);
		mContext.sendBroadcast(in);
	}
	
	private void sendBroadcastDownloadIconWaiting(long id){
		Intent in = new Intent(DownloadMessage.ACTION_DOWNLOAD_ICON_WAITING);
		in.putExtra(DownloadMessage.EXTRA_GAME_ID, id);
		mContext.sendBroadcast(in);
	}
	
	private void sendBroadcastDownloadIconStart(long id){
		Intent in = new Intent(DownloadMessage.ACTION_DOWNLOAD_ICON_START);
		in.putExtra(DownloadMessage.EXTRA_GAME_ID, id);
		mContext.sendBroadcast(in);
	}
	
	private void sendBroadcastDownloadIconPause(long id){
		Intent in = new Intent(DownloadMessage.ACTION_DOWNLOAD_ICON_PAUSE);
		in.putExtra(DownloadMessage.EXTRA_GAME_ID, id);
		mContext.sendBroadcast(in);
	}
	
	private void sendBroadcastDownloadIconCancel(long id){
		Intent in = new Intent(DownloadMessage.ACTION_DOWNLOAD_ICON_CANCEL);
		in.putExtra(DownloadMessage.EXTRA_GAME_ID, id);
		mContext.sendBroadcast(in);
	}
	
	private void sendBroadcastDownloadIconComplete(long id, String path){
		Intent in = new Intent(DownloadMessage.ACTION_DOWNLOAD_ICON_COMPLETE);
		in.putExtra(DownloadMessage.EXTRA_GAME_ID, id);
		in.putExtra(DownloadMessage.EXTRA_GAME_ICON_PATH, path);
		mContext.sendBroadcast(in);
	}
	
	/**
	 * A static class holding the service through a WeakReference, so queued messages do not keep
	 * the service alive; once the service has been collected, messages are dropped without effect.
	 */
	private static class DownloadHandler extends Handler{
		/**
		 * what codes; the gaps between values are unused, but each case below relies on the codes
		 * being distinct.
		 */
		static final int MSG_DOWNLOAD_ERROR = 0x03;
		static final int MSG_DOWNLOAD_COMPLETE = 0x06;
		static final int MSG_WAIT_DOWNLOAD_GAME = 0x00;
		static final int MSG_START_DOWNLOAD_GAME = 0x01;
		static final int MSG_UPDTAE_DWONLOAD_PROGRESS = 0x02;
		static final int MSG_PAUSE_DOWNLOAD = 0x04;
		static final int MSG_CANCEL_DOWNLOAD = 0x07;
		static final int MSG_NO_STORAGE = 0x08;
		static final int MSG_WAIT_DOWNLOAD_ICON = 0x0a;
		static final int MSG_START_DOWNLOAD_ICON = 0x0b;
		static final int MSG_UPDTAE_DOWNLOAD_ICON_PROGRESS = 0x0c;
		static final int MSG_DOWNLOAD_ICON_ERROR = 0x0d;
		static final int MSG_PAUSE_DOWNLOAD_ICON = 0x0e;
		static final int MSG_DOWNLOAD_ICON_COMPLETE = 0x10;
		static final int MSG_CANCEL_DOWNLOAD_ICON = 0x11;
		
		WeakReference<DownloadService> mReference;
		
		public DownloadHandler(DownloadService downloadService){
			mReference = new WeakReference<DownloadService>(downloadService);
		}
		
		@Override
		public void handleMessage(Message msg) {
			DownloadService ds = mReference.get();
			
			if(ds != null){
				// Being static, the handler reaches the manager through the service instead of an
				// outer instance.
				DownloadManager dm = ds.getDownloadManager();
				Bundle bundle = msg.getData();
				
				switch(msg.what){
				// The game row and task were already removed in onError; this case frees the slot,
				// reports the game as cancelled (not as failed), shows the no-storage toast, and
				// reschedules.
				case MSG_NO_STORAGE:
					boolean run = bundle.getBoolean("run");
					long id = bundle.getLong("id");
					
					if(run){
						dm.decrementApkThread();
					}
					
					Log.d(TAG, "send cancel game");
					
					// 发送消息到其他页面去
					dm.sendBroadcastDownloadCancel(id);
					Resources resource3 = dm.mContext.getResources();
					String message = resource3.getString(R.string.warning_no_storage);
					XuToast toast = XuToast.makeText(ds, message, Toast.LENGTH_SHORT);
					toast.show();
					
					Log.d(TAG, "no storage");
					dm.addDownloadTask2Thread(true);					
					break;
				case MSG_DOWNLOAD_ERROR:
					int error = bundle.getInt("error_code");
					id = bundle.getLong("id");
					String tmpName = bundle.getString("game_name");
					
					// ERROR_SERVER sends no broadcast and no toast, but it still releases the slot
					// and schedules the next task.
					if(error != ErrorCode.ERROR_SERVER){
						dm.sendBroadcastError(id, error);
						
						// 发送出错消息给Toast显示
						Resources resource = dm.mContext.getResources();
						StringBuilder sb = new StringBuilder();
						sb.append(tmpName);
						sb.append(resource.getString(R.string.toast_download_fail));
						
						// Only three error codes get their own text; every other code falls back
						// to the network-error text.
						switch(error){
						case ErrorCode.ERROR_NO_MORE_SPACE:
							sb.append(resource.getString(R.string.toast_no_more_space));
							break;
						case ErrorCode.ERROR_NETWORK_TIMEOUT:
							sb.append(resource.getString(R.string.toast_netowrk_timeout));
							break;
						case ErrorCode.ERROR_NETWORK:
							sb.append(resource.getString(R.string.toast_network_error));
							break;
						default:
							sb.append(resource.getString(R.string.toast_network_error));
							break;
						}
						
						XuToast errorToast = XuToast.makeText(ds, sb.toString(), Toast.LENGTH_SHORT);
						errorToast.show();
					}
					
					Log.d(TAG, "error to add download task to thread");
					dm.decrementApkThread();
					dm.addDownloadTask2Thread(true);
					break;
				// Only announces the waiting state; no slot changes, because the task never
				// started.
				case MSG_WAIT_DOWNLOAD_GAME:
					// 发送消息到其他页面去
					id = bundle.getLong("id");
					dm.sendBroadcastDownloadWaiting(id);
					
					Resources resource1 = dm.mContext.getResources();
					StringBuilder sb = new StringBuilder();
					sb.append(resource1.getString(R.string.toast_wait_download_game));
					sb.append(bundle.getString("game_name"));
					
					XuToast waitToast = XuToast.makeText(ds, sb.toString(), Toast.LENGTH_SHORT);
					waitToast.show();
					break;
				// Broadcasts and toasts the completion, hands the file to an installer, and only
				// then frees the slot and starts the next task.
				case MSG_DOWNLOAD_COMPLETE:
					id = bundle.getLong("id");
					tmpName = bundle.getString("game_name");
					String path = bundle.getString("path");
					
					// 发送消息到其他页面去
					dm.sendBroadcastDownloadComplete(id, path);
					
					Resources resource2 = dm.mContext.getResources();
					StringBuilder sb1 = new StringBuilder();
					sb1.append(tmpName);
					sb1.append(resource2.getString(R.string.toast_download_finish));
					XuToast toast1 = XuToast.makeText(ds, sb1.toString(), Toast.LENGTH_SHORT);
					toast1.show();
					
					// An .apk goes to the system installer through Util.installApk; any other file
					// goes to InstallService together with the data directory stored for this
					// game.
					if(path.endsWith(".apk")){
						Util.installApk(ds, path);
					}else{
						// 非apk文件交给安装服务处理
						InstallApkInfo iinfo = new InstallApkInfo(id, tmpName, 
						                                          path, dm.mDbManager.getDataStoreDir(id));
						Intent in = new Intent(InstallMessage.ACTION_INSTALL_APK);
						in.setClass(ds, InstallService.class);
						in.putExtra(InstallMessage.EXTRA_PCK_INFO, iinfo);
						ds.startService(in);
					}
					
					Log.d(TAG, "finish to add download task to thread");
					dm.decrementApkThread();
					dm.addDownloadTask2Thread(true);
					break;
				// Progress only broadcasts; the database was already updated in onUpdateProgress.
				case MSG_UPDTAE_DWONLOAD_PROGRESS:
					id = bundle.getLong("id");
					tmpName = bundle.getString("game_name");
					path = bundle.getString("path");
					int percent = bundle.getInt("percent");
				
					dm.sendBroadcastUpdate(id, path, percent);
					break;
				// Start only broadcasts and toasts; the slot was taken in addDownloadTask2Thread.
				case MSG_START_DOWNLOAD_GAME:
					Log.d(TAG, "send start game");
					id = bundle.getLong("id");
					tmpName = bundle.getString("game_name");
				
					dm.sendBroadcastDownloadStart(id);
					
					Resources resource5 = dm.mContext.getResources();
					StringBuilder sb2 = new StringBuilder();
					sb2.append(resource5.getString(R.string.toast_start_download_game));
					sb2.append(tmpName);
					
					XuToast toast2 = XuToast.makeText(ds, sb2.toString(), Toast.LENGTH_SHORT);
					toast2.show();
					break;
				// The slot is freed only when run is true, so a pause reported by a task that held
				// no slot leaves the count as it is.
				case MSG_PAUSE_DOWNLOAD:
					id = bundle.getLong("id");
					tmpName = bundle.getString("game_name");
					run = bundle.getBoolean("run");
					
					if(run){
						dm.decrementApkThread();
					}
					
					Log.d(TAG, "send pause game");
					dm.sendBroadcastDownloadPause(id);
					Resources resource4 = dm.mContext.getResources();
					StringBuilder sb3 = new StringBuilder();
					sb3.append(tmpName);
					sb3.append(resource4.getString(R.string.toast_download_pause));
					XuToast toast3 = XuToast.makeText(ds, sb3.toString(), Toast.LENGTH_SHORT);
					toast3.show();
					
					Log.d(TAG, "pause to add download task to thread");
					dm.addDownloadTask2Thread(true);
					break;
				// Same run rule as pause; the row has already been deleted or marked INSTALLED in
				// onCancel.
				case MSG_CANCEL_DOWNLOAD:
					id = bundle.getLong("id");
					tmpName = bundle.getString("game_name");
					run = bundle.getBoolean("run");
					
					if(run){
						dm.decrementApkThread();
					}
					
					Log.d(TAG, "send cancel game");
					
					// 发送消息到其他页面去
					dm.sendBroadcastDownloadCancel(id);
					
					Resources resource = dm.mContext.getResources();
					StringBuilder sb4 = new StringBuilder();
					sb4.append(tmpName);
					sb4.append(resource.getString(R.string.toast_download_cancel));
					XuToast toast4 = XuToast.makeText(ds, sb4.toString(), Toast.LENGTH_SHORT);
					toast4.show();
					
					Log.d(TAG, "cancel to add download task to thread");
					dm.addDownloadTask2Thread(true);
					break;
				case MSG_DOWNLOAD_ICON_ERROR:
					id = bundle.getLong("id");
					error = bundle.getInt("error_code");
					
					// With ERROR_SERVER the icon task stays in the list, so a later scheduling pass
					// can start it again.
					if(error != ErrorCode.ERROR_SERVER){
						dm.removeIconDownloadTask(id);
					
						dm.sendBroadcastDownloadIconError(id, error);
				    }
				    
				    Log.d(TAG, "error to add download icon task to thread");
				    dm.decrementIconThread();
				    dm.addDownloadIconTask2Thread(true);
					break;
				// Removes the icon task, broadcasts its path, and always frees the icon slot
				// without checking any run flag.
				case MSG_DOWNLOAD_ICON_COMPLETE:
					id = bundle.getLong("id");
					tmpName = bundle.getString("game_name");
					path = bundle.getString("path");
				
					dm.removeIconDownloadTask(id);
					dm.sendBroadcastDownloadIconComplete(id, path);
				
					Log.d(TAG, "finish to add download icon task to thread");
					dm.decrementIconThread();
					dm.addDownloadIconTask2Thread(true);
					break;
				// A paused icon task stays in mDownloadIconList, and the scheduler restarts it
				// only if its state is ERROR, IDLE or WAITING.
				case MSG_PAUSE_DOWNLOAD_ICON:
					id = bundle.getLong("id");
					run = bundle.getBoolean("run");
				
					dm.sendBroadcastDownloadIconPause(id);
				
					Log.d(TAG, "pause to add download icon task to thread");
					if(run){
						dm.decrementIconThread();
					}
					dm.addDownloadIconTask2Thread(true);
					break;
				// The cancelled icon task leaves the list before the broadcast; the slot is freed
				// only when run is true.
				case MSG_CANCEL_DOWNLOAD_ICON:
					id = bundle.getLong("id");
					run = bundle.getBoolean("run");
				
					dm.removeIconDownloadTask(id);
					dm.sendBroadcastDownloadIconCancel(id);
				
					if(run){
						dm.decrementIconThread();
					}
					dm.addDownloadIconTask2Thread(true);
					break;
				// Start, progress and wait for icons only broadcast; they change no list, counter
				// or database row.
				case MSG_START_DOWNLOAD_ICON:
					id = bundle.getLong("id");
					dm.sendBroadcastDownloadIconStart(id);
					break;
				case MSG_UPDTAE_DOWNLOAD_ICON_PROGRESS:
					id = bundle.getLong("id");
					percent = bundle.getInt("percent");
					dm.sendBroadcastDownloadIconUpdate(id, percent);
					break;
				case MSG_WAIT_DOWNLOAD_ICON:
					id = bundle.getLong("id");
					dm.sendBroadcastDownloadIconWaiting(id);
					break;
				}
			}
		}
	}
	
	/**
	 * Called only from the handler, without a floor, so every decrement must pair with one
	 * increment in addDownloadTask2Thread.
	 */
	private int decrementApkThread(){
		return mApkThread.decrementAndGet();
	}
	
	private int decrementIconThread(){
		return mIconThread.decrementAndGet();
	}
	
	/**
	 * Asks Android to stop DownloadService through an explicit intent; the scheduling methods call
	 * it when both task lists are empty.
	 */
	private void stopDownloadService(){
		Intent in = new Intent();
		in.setClass(mContext, DownloadService.class);
		mContext.stopService(in);
	}
}
