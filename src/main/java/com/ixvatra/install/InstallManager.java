/*
 * Keeps a list of unpack tasks, one per game ID, and runs up to mMaxThreads of them at a time on a
 * cached thread pool, leaving the rest in the waiting state. InstallService passes add, stop and
 * cancel requests in. Each task reports back through InstallListener, which writes percent and
 * state to GameDBManager and posts a message to InstallHandler. On the handler's thread those
 * messages show toasts and send broadcasts. For stop, cancel, error and finish, the handler also
 * removes the task, frees its slot and starts the next waiting task. The service is stopped when a
 * start attempt finds the list empty.
 */
package com.ixvatra.install;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ixvatra.api.State;
import com.ixvatra.api.Util;
import com.ixvatra.api.XuToast;
import com.ixvatra.download.db.GameDBManager;
import com.ixvatra.install.api.InstallErrorCode;
import com.ixvatra.install.api.InstallMessage;
import com.ixvatra.install.api.OnUnpackingListener;
import com.xu.xutvgame.InstallApkInfo;
import com.xu.xutvgame.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queues unpack tasks by game ID and runs at most mMaxThreads of them at once. Each state change is
 * written to GameDBManager, then posted to InstallHandler, where toasts, broadcasts and queue
 * bookkeeping run on the handler's thread.
 */
public class InstallManager {

private static final String TAG = "InstallManager";

private Context mContext;
private InstallHandler mInstallHandler;
/**
 * Limit on tasks running at once, compared with mInstallThread before each start.
 */
private int mMaxThreads;
private ExecutorService mExecutorService;
/**
 * Count of tasks started and not yet ended by a stop, cancel, error or finish message. It is
 * raised in addTask2Thread(InstallTask) and lowered on the handler's thread.
 */
private AtomicInteger mInstallThread;
/**
 * Holds running and waiting tasks alike. The synchronized wrapper locks single calls only, so
 * every scan here also takes the list's own monitor to keep other threads from changing it
 * mid-loop.
 */
private List<InstallTask> mInstallApkInfos;
private GameDBManager mDbManager;

public InstallManager(Context ctx) {
	mContext = ctx;
	mInstallApkInfos = Collections.synchronizedList(new ArrayList<InstallTask>());
	mExecutorService = Executors.newCachedThreadPool();
	// Two cores are left free, with a floor of one: 8 processors give 6, 3 give 1, and 2 give 0,
	// which becomes 1.
	mMaxThreads = Runtime.getRuntime().availableProcessors() - 2;
	if (mMaxThreads <= 0) {
		mMaxThreads = 1;
	}
	mInstallThread = new AtomicInteger(0);
	mDbManager = GameDBManager.getInstance(ctx);
	// The context must be an InstallService or this cast fails. The handler is built without a
	// Looper, so it runs on the thread that builds this manager, which in InstallService.onCreate
	// is the main thread.
	mInstallHandler = new InstallHandler((InstallService)ctx);
}

/**
 * add the install task to list and start it if a thread is free, otherwise mark it as waiting
 * @param info
 */
public void addInstallApk(InstallApkInfo info) {
	
	boolean isAdd;
	// The duplicate check, the add and the start attempt share one lock, so two requests for the
	// same game ID cannot both be queued.
	synchronized (mInstallApkInfos) {
		isAdd = isAdd2Task(info);
		if (isAdd) {
			Log.d(TAG, "add task to queue");
			InstallTask task = new InstallTask(mContext, info);
			task.setOnUnpackingListener(new InstallListener());
			mInstallApkInfos.add(task);
			
			// Returns the game ID of the task actually started, or -1 when no slot is free. Any
			// other ID means this task waits, so it is set to UNPACKWAITING and a waiting notice
			// is posted.
			long gameID = addTask2Thread();
			if (gameID != info.getGameID()) {
				mDbManager.updateGamePercent(info.getGameID(), 0);
				mDbManager.updateGameState(info.getGameID(), State.UNPACKWAITING);
				Message msg = mInstallHandler.obtainMessage(InstallMessage.MSG_UNPACK_WAITING);
				Bundle bundle = new Bundle();
				bundle.putSerializable("package_info", info);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		}
		else {
			Log.d(TAG, "the game id is "+info.getGameID()+", and package path is "+info.getPackagePath()+" that is in install list");
		}
	}
}

/**
 * stop the install apk
 * @param info
 */
public void stopInstallApk(InstallApkInfo info) {
	
	// For a queued task this method only calls task.stop(). It neither removes the task from the
	// list nor writes its state.
	boolean find = false;
	synchronized (mInstallApkInfos) {
		int size = mInstallApkInfos.size();
		for (int i=0; i<size; ++i) {
			InstallTask task = mInstallApkInfos.get(i);
			int status = task.getState();
			if (task.getGameID() == info.getGameID()) {
				find = true;
    			// A task already in UNPACKSTOP or UNPACKSTOPPING is not stopped again. The loop
    			// still ends at the first match.
    			if (status != State.UNPACKSTOP && status != State.UNPACKSTOPPING) {
    				Log.d(TAG, "stop the game id is "+info.getGameID());
    				task.stop();
    			}
    			break;
    		}
		}
		
		// With no queued task for this ID, no listener callback reports the stop, so the state is
		// stored and the broadcast is sent here directly.
		if (!find) {
			Log.d(TAG, "not found, stop the game id is "+info.getGameID());
			mDbManager.updateGameState(info.getGameID(), State.UNPACKSTOP);
			sendBroadcast(mContext, InstallMessage.ACTION_UNPACK_STOP, info);
		}
	}
}

/**
 * cancel the install apk
 * @param info
 */
public void cancelInstallApk(InstallApkInfo info) {
	
	// Same search as stopInstallApk, calling task.cancel() on a match without removing the task or
	// writing its state.
	boolean find = false;
	synchronized (mInstallApkInfos) {
		int size = mInstallApkInfos.size();
		for (int i=0; i<size; ++i) {
			InstallTask task = mInstallApkInfos.get(i);
			int status = task.getState();
			if (task.getGameID() == info.getGameID()) {
				find = true;
    			// A task already in UNPACKCANCEL or UNPACKCANCELLING is not cancelled again.
    			if (status != State.UNPACKCANCEL && status != State.UNPACKCANCELLING) {
    				Log.d(TAG, "cancel the game id is "+info.getGameID());
    				task.cancel();
    			}
    			break;
    		}
		}
		
		// Without a queued task, the cancel is completed here: cleanup runs on the game path read
		// from the database and the broadcast is sent, with no state written.
		if (!find) {
			Log.d(TAG, "not found, cancel the game id is "+info.getGameID());
			Util.removeTmpFile(mContext, mDbManager.getGamePath(info.getGameID()));
			sendBroadcast(mContext, InstallMessage.ACTION_UNPACK_CANCEL, info);
		}
	}
}

public void onDestroy() {
	// Called from InstallService.onDestroy.
	mDbManager.closeDB();
}

/**
 * Returns false when any queued task, running or waiting, already has this game ID. Taking the
 * lock again when called from addInstallApk is fine, since Java monitors are reentrant.
 */
private boolean isAdd2Task(InstallApkInfo info) {
	boolean ret = true;
	Log.d(TAG, "enter heare");
	synchronized (mInstallApkInfos) {
		Log.d(TAG, "enter heare2");
		for (InstallTask task : mInstallApkInfos) {
			if (task.getGameID() == info.getGameID()) {
				Log.d(TAG, "don't add game "+info.getGameID()+" to task");
				ret = false;
				break;
			}
		}
	}
	
	return ret;
}

/**
 * start the first waiting task; stops the service when the list is empty
 */
private long addTask2Thread() {
	// Holds the game ID of the task started, or -1 when no task is waiting, no slot is free, or
	// the list is empty.
	long ret = -1;
	synchronized (mInstallApkInfos) {
		int size = mInstallApkInfos.size();
		if (size > 0) {
			for (InstallTask info : mInstallApkInfos) {
    			int status = info.getState();
    			// Only the first task in UNPACKWAITING is tried. If no slot is free, -1 is
    			// returned without looking further.
    			if (status == State.UNPACKWAITING) {
    				ret = addTask2Thread(info);
    				Log.d(TAG, "add game id is "+ret+" to the thread pool");
    				return ret;
    			}
    		}
		}
		else {
			// An empty list means no task is running or waiting, so the service stops itself. Its
			// onDestroy then closes the database and releases the wake lock.
			Intent in = new Intent();
			in.setClass(mContext, InstallService.class);
			mContext.stopService(in);
		}
	}
	
	return ret;
}

/**
 * The check and the increment are two steps, but this is called only from addTask2Thread() while
 * it holds the list lock, so two starts cannot pass the same check. For example, with a limit of 1
 * and one running task, get() is 1, the check fails and -1 is returned.
 */
private long addTask2Thread(InstallTask task) {
	long ret = -1;
	Log.d(TAG, "start add install task to run");
	if (mInstallThread.get() < mMaxThreads) {
		mInstallThread.incrementAndGet();
		task.start(mExecutorService);
		ret = task.getGameID();
		Log.d(TAG, "start install game "+task.getGameID());
	}
	
	return ret;
}

/**
 * Removes only the first task with this ID. The break also keeps the index loop valid after the
 * list shrinks.
 */
private void removeInstallApk(long gameID) {
	synchronized (mInstallApkInfos) {
		int size = mInstallApkInfos.size();
		for (int i=0; i<size; ++i) {
			InstallTask info = mInstallApkInfos.get(i);
			if (info.getGameID() == gameID) {
				mInstallApkInfos.remove(i);
				Log.d(TAG, "remove the task, the game id is "+gameID+", the position is "+i);
				break;
			}
		}
	}
}

/**
 * Frees one slot. Callers use it once per ended task and before addTask2Thread, so that the next
 * waiting task can pass the slot check.
 */
private int decrementInstallThread() {
	return mInstallThread.decrementAndGet();
}

/**
 * Every callback writes state and percent to the database first, then posts a message to
 * InstallHandler. Its MSG_UNPACK_ codes match these callbacks in order.
 */
private class InstallListener implements OnUnpackingListener {

	@Override
	public void onStartUnpacking(InstallApkInfo info) {
		Log.d(TAG, "onStartUnpacking: the game id is "+info.getGameID());
		mDbManager.updateGamePercent(info.getGameID(), 0);
		mDbManager.updateGameState(info.getGameID(), State.UNPACKING);
		Message msg = mInstallHandler.obtainMessage(InstallMessage.MSG_UNPACK_START);
		Bundle bundle = new Bundle();
		bundle.putSerializable("package_info", info);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	/**
	 * Progress only updates the stored percent and leaves the state as it was. The percent also
	 * travels in the message under unpack_percent.
	 */
	@Override
	public void onUpdateUnpackingProgress(InstallApkInfo info, int percent) {
		mDbManager.updateGamePercent(info.getGameID(), percent);
		Message msg = mInstallHandler.obtainMessage(InstallMessage.MSG_UNPACK_UPDATE);
		Bundle bundle = new Bundle();
		bundle.putSerializable("package_info", info);
		bundle.putInt("unpack_percent", percent);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	@Override
	public void onUnpackingError(InstallApkInfo info, int errCode) {
		Log.d(TAG, "onUnpackingError: the game id is "+info.getGameID());
		
		mDbManager.updateGamePercent(info.getGameID(), 0);
		// ERROR_NOT_FOND_FILE is shown as file not found and stored as state ERROR. Every other
		// code is stored as state UNPACKERROR.
		if (errCode == InstallErrorCode.ERROR_NOT_FOND_FILE) {
			mDbManager.updateGameState(info.getGameID(), State.ERROR);
		}
		else {
			mDbManager.updateGameState(info.getGameID(), State.UNPACKERROR);
		}
		
		Message msg = mInstallHandler.obtainMessage(InstallMessage.MSG_UNPACK_ERROR);
		Bundle bundle = new Bundle();
		bundle.putSerializable("package_info", info);
		bundle.putInt("error_code", errCode);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	@Override
	public void onUnpackingStop(InstallApkInfo info) {
		Log.d(TAG, "onUnpackingPause: the game id is "+info.getGameID());

		// A stopped task keeps no progress, so its percent goes back to 0.
		mDbManager.updateGamePercent(info.getGameID(), 0);
		mDbManager.updateGameState(info.getGameID(), State.UNPACKSTOP);
		
		Message msg = mInstallHandler.obtainMessage(InstallMessage.MSG_UNPACK_STOP);
		Bundle bundle = new Bundle();
		bundle.putSerializable("package_info", info);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	@Override
	public void onUnpackingCancel(InstallApkInfo info) {
		Log.d(TAG, "onUnpackingCancel: the game id is "+info.getGameID());
		
		mDbManager.updateGamePercent(info.getGameID(), 0);
		mDbManager.updateGameState(info.getGameID(), State.UNPACKCANCEL);
		
		Message msg = mInstallHandler.obtainMessage(InstallMessage.MSG_UNPACK_CANCEL);
		Bundle bundle = new Bundle();
		bundle.putSerializable("package_info", info);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	@Override
	public void onUnpackingFinish(InstallApkInfo info) {
		Log.d(TAG, "onUnpackingFinish: the game id is "+info.getGameID());
		
		// The package name is taken from the APK at its store path by Util.getApkPackageName.
		String apkPath = info.getApkStorePath();
		String pckName = Util.getApkPackageName(mContext, apkPath);
		
		mDbManager.updateGamePercent(info.getGameID(), 100);
		// Package name, apk path and state UNPACKED are stored together, with the percent set to 100.
		mDbManager.updateGameInfo(info.getGameID(), apkPath, pckName, State.UNPACKED);
		
		Message msg = mInstallHandler.obtainMessage(InstallMessage.MSG_UNPACK_FINISH);
		Bundle bundle = new Bundle();
		bundle.putSerializable("package_info", info);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	@Override
	public void onCalculateUnpackingSzie(InstallApkInfo info) {

		// Size calculation is stored as state CALCULATE with percent 0.
		mDbManager.updateGamePercent(info.getGameID(), 0);
		mDbManager.updateGameState(info.getGameID(), State.CALCULATE);
		
		Message msg = mInstallHandler.obtainMessage(InstallMessage.MSG_UNPACCK_CALCULATE);
		Bundle bundle = new Bundle();
		bundle.putSerializable("package_info", info);
		msg.setData(bundle);
		msg.sendToTarget();
	}
}

/**
 * Holds the service only weakly, so queued messages do not keep it alive. A message that arrives
 * after the service is collected is dropped.
 */
private static class InstallHandler extends Handler {

	WeakReference<InstallService> mReference;
	
	public InstallHandler(InstallService service) {
		mReference = new WeakReference<InstallService>(service);
	}
	
	@Override
	public void handleMessage(Message msg) {

		InstallService service = mReference.get();
		if (service != null) {
			// The manager is fetched from the service for each message, since this static class
			// holds no manager of its own.
			InstallManager manager = service.getInstallManager();
			// Every sender stores the InstallApkInfo under package_info, and this cast and the log
			// below rely on that key.
			InstallApkInfo info = (InstallApkInfo)msg.getData().get("package_info");
			
			Log.d(TAG, "the msg is "+msg.what+", the game id is "+info.getGameID());
			switch (msg.what) {
			case InstallMessage.MSG_UNPACK_WAITING:
				{
					Resources res = manager.mContext.getResources();
    				XuToast.makeText(service, info.getGameName()+res.getString(R.string.toast_unpack_waiting),
    						Toast.LENGTH_SHORT).show();
    				manager.sendBroadcast(service, InstallMessage.ACTION_UNPACK_WAITING, info);
				}
				break;
			case InstallMessage.MSG_UNPACK_START:
				{
					Resources res = manager.mContext.getResources();
                    XuToast.makeText(service, info.getGameName()+res.getString(R.string.toast_unpack_start),
                    		Toast.LENGTH_SHORT).show();
                    manager.sendBroadcast(service, InstallMessage.ACTION_UNPACK_START, info);
				}
				break;
			case InstallMessage.MSG_UNPACK_UPDATE:
				int percent = msg.getData().getInt("unpack_percent");
        		manager.sendBroadcast(service, InstallMessage.ACTION_UNPACK_UPDATE, info, percent);
				break;
			// Order matters for every ending message. The task is removed first, so a start
			// attempt that finds the list empty stops the service. The slot is freed next, so
			// addTask2Thread can start the first waiting task.
			case InstallMessage.MSG_UNPACK_ERROR:
				int errCode = msg.getData().getInt("error_code");
				Resources res = manager.mContext.getResources();
				StringBuilder sb = new StringBuilder();
				sb.append(info.getGameName());
				sb.append(res.getString(R.string.toast_unpack_error));
				// Each InstallErrorCode adds a specific reason. Any other code reuses the write-error
				// text.
				switch (errCode) {
				case InstallErrorCode.ERROR_NOT_FOND_FILE:
					sb.append(res.getString(R.string.toast_not_found_file));
					break;
				case InstallErrorCode.ERROR_IO:
					sb.append(res.getString(R.string.toast_write_error));
					break;
				case InstallErrorCode.ERROR_NO_MORE_SPACE:
					sb.append(res.getString(R.string.toast_no_more_space));
					break;
				case InstallErrorCode.ERROR_ZIP_FILE:
					sb.append(res.getString(R.string.toast_error_zip_file));
					break;
				case InstallErrorCode.ERROR_SD_NONE:
					sb.append(res.getString(R.string.toast_unpacking_error_sd_not_fount));
					break;
				default:
					sb.append(res.getString(R.string.toast_write_error));
					break;
				}

				XuToast.makeText(service, sb.toString(), Toast.LENGTH_SHORT).show();
				
    			//remove the task from queue
				manager.removeInstallApk(info.getGameID());
				
    			//decrement running install count
    			manager.decrementInstallThread();
    			
    			//start next task
    			manager.addTask2Thread();
    			
    			if (errCode == InstallErrorCode.ERROR_NOT_FOND_FILE) {
    				manager.sendBroadcast(service, InstallMessage.ACTION_UNPACK_ERROR, info);
    			}
    			else {
    				manager.sendBroadcast(service, InstallMessage.ACTION_UNPACK_ERROR, info);
    			}
				break;
			case InstallMessage.MSG_UNPACK_STOP:
				{
					Resources res2 = manager.mContext.getResources();
    				XuToast.makeText(service, info.getGameName()+res2.getString(R.string.toast_unpack_stop),
    						Toast.LENGTH_SHORT).show();
    				//remove the task from queue
					manager.removeInstallApk(info.getGameID());
					
    				//decrement running install count
					manager.decrementInstallThread();
					
					//start next task
					manager.addTask2Thread();
    				
    				manager.sendBroadcast(service, InstallMessage.ACTION_UNPACK_STOP, info);
				}
				break;
			// Cancel shows no toast, unlike stop, but frees the slot in the same order.
			case InstallMessage.MSG_UNPACK_CANCEL:
				//remove the task from queue
				manager.removeInstallApk(info.getGameID());
				
				//decrement running install count
				manager.decrementInstallThread();
				
				//start next task
				manager.addTask2Thread();
    			
    			manager.sendBroadcast(service, InstallMessage.ACTION_UNPACK_CANCEL, info);
				break;
			case InstallMessage.MSG_UNPACK_FINISH:
				{
					Resources res2 = manager.mContext.getResources();
    				XuToast.makeText(service, info.getGameName()+res2.getString(R.string.toast_unpack_finish),
    						Toast.LENGTH_SHORT).show();
    				// Here the broadcast goes out before the slot is freed. The APK install is
    				// started only when Util.isAppRunning reports true.
    				manager.removeInstallApk(info.getGameID());
    				
    				manager.sendBroadcast(service, InstallMessage.ACTION_UNPACK_FINISH, info);
    				if (Util.isAppRunning(service)) {
    					//install apk
						Util.installApk(service, info.getApkStorePath());
    				}
    				
    				//decrement running install count
        			manager.decrementInstallThread();
        			
        			//start next task
        			manager.addTask2Thread();

				}
				break;
			// Size calculation only broadcasts; there is no toast and no change to the queue.
			case InstallMessage.MSG_UNPACCK_CALCULATE:
				
				manager.sendBroadcast(service, InstallMessage.ACTION_UNPACK_CALCULATE, info);
				break;
			default:
				break;
			}
		}
	}

}

/**
 * Used only for progress updates. It sends the same extras as the other overload plus
 * EXTRA_PERCENT.
 */
private void sendBroadcast(Context ctx, String action, InstallApkInfo info, int percent) {
	
	Log.d(TAG, "the percent is "+percent);
	Intent in = new Intent(action);
	in.putExtra(InstallMessage.EXTRA_IS_PACK, true);
	in.putExtra(InstallMessage.EXTRA_GAME_ID, info.getGameID());
	in.putExtra(InstallMessage.EXTRA_DATA_PATH, info.getDataPackagePath());
	in.putExtra(InstallMessage.EXTRA_PACKAGE_PATH, info.getPackagePath());
	in.putExtra(InstallMessage.EXTRA_GAME_NAME, info.getGameName());
	in.putExtra(InstallMessage.EXTRA_APK_STORE_PATH, info.getApkStorePath());
	in.putExtra(InstallMessage.EXTRA_PERCENT, percent);
	ctx.sendBroadcast(in);
}

/**
 * Sends the task's paths, name and game ID, with EXTRA_IS_PACK set to true, to any receiver of the
 * given action.
 */
private void sendBroadcast(Context ctx, String action, InstallApkInfo info) {
	
	Intent in = new Intent(action);
	in.putExtra(InstallMessage.EXTRA_IS_PACK, true);
	in.putExtra(InstallMessage.EXTRA_GAME_ID, info.getGameID());
	in.putExtra(InstallMessage.EXTRA_DATA_PATH, info.getDataPackagePath());
	in.putExtra(InstallMessage.EXTRA_PACKAGE_PATH, info.getPackagePath());
	in.putExtra(InstallMessage.EXTRA_GAME_NAME, info.getGameName());
	in.putExtra(InstallMessage.EXTRA_APK_STORE_PATH, info.getApkStorePath());
	ctx.sendBroadcast(in);
}

}
