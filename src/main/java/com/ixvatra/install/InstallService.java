/*
 * Started service that owns one InstallManager, passes install, stop and cancel intents to it, and
 * holds a partial wake lock from creation until destruction.
 */
package com.ixvatra.install;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.ixvatra.install.api.InstallMessage;
import com.xu.xutvgame.InstallApkInfo;

public class InstallService extends Service {
	
	private static final String TAG = "InstallService";
	
	private InstallManager mInstallManager;
	
	private PowerManager.WakeLock mWakeLock;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused, so clients reach the service only by starting it with intents.
		return null;
	}
	
	@Override
	public void onCreate() {
		// The manager is built here, on the main thread, so its handler shows toasts and sends
		// broadcasts there.
		mInstallManager = new InstallManager(this);
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while tasks unpack, even with the screen off.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		acquireWakeLock();
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent carries no request and is skipped.
		if (intent != null) {
			String action = intent.getAction();
			Log.d(TAG, "the action is " + action);
			// All three actions read the same InstallApkInfo extra. Any other action is ignored.
			InstallApkInfo packInfo = (InstallApkInfo)intent.getSerializableExtra(InstallMessage.EXTRA_PCK_INFO);
			
			if (InstallMessage.ACTION_INSTALL_APK.equals(action)) {
    			mInstallManager.addInstallApk(packInfo);
			}
			else if (InstallMessage.ACTION_STOP_INSTALL_APK.equals(action)) {
				mInstallManager.stopInstallApk(packInfo);
			}
			else if (InstallMessage.ACTION_CANCEL_INSTALL_APK.equals(action)) {
				mInstallManager.cancelInstallApk(packInfo);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "enter onDestroy:");
		// Closes the manager's database before the wake lock is released.
		mInstallManager.onDestroy();
		releaseWakeLock();
		super.onDestroy();
	}

	public InstallManager getInstallManager() {
		return mInstallManager;
	}
	
	private void acquireWakeLock() {
    	// The isHeld checks keep acquire and release paired, since releasing a lock that is not
    	// held throws.
    	if (!mWakeLock.isHeld()) {
    		Log.d(TAG, "acquire wake lock");
    		mWakeLock.acquire();
    	}
    }
    
    private void releaseWakeLock() {
    	if (mWakeLock.isHeld()) {
    		Log.d(TAG, "release wake lock");
    		mWakeLock.release();
    	}
    }
	
}
