/*
 * An unbound Android service that owns a DownloadManager for its lifetime and turns start intents
 * into manager calls, keyed by an integer flag extra. onCreate builds the manager, takes a partial
 * wake lock and starts device registration, whose successful result is passed to the manager
 * through setNetworkAllocID. The wake lock stays held until onDestroy, which closes the manager
 * and then releases it.
 */
package com.ixvatra.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.android.volley.VolleyError;
import com.ixvatra.OnResponseListener;
import com.ixvatra.RegisterDevice;
import com.ixvatra.api.NetworkAllocID;
import com.ixvatra.download.api.DownloadGameInfo;
import com.ixvatra.download.api.DownloadMessage;
import com.ixvatra.download.api.DownloadTaskInfo;

/**
 * 
 * @ClassName: DownloadService
 * @Description: 下载服务
 * 
 */
public class DownloadService extends Service {

    private DownloadManager mDownloadManager;
    private final static String TAG = "DownloadService";
    private PowerManager.WakeLock mWakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so commands arrive only as startService
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadManager = new DownloadManager(this);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, so downloads
        // continue.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                DownloadService.class.getSimpleName());
        acquireWakeLock();
        RegisterDevice rd = RegisterDevice.getInstance(this);
        // Registration is asynchronous. Only onComplete hands the id to the manager, and the empty
        // onError leaves the manager without one.
        rd.setOnResponseListener(new OnResponseListener<NetworkAllocID>() {

            @Override
            public void onError(int errorCode, VolleyError errorInfo) {

            }

            @Override
            public void onComplete(NetworkAllocID response) {
                mDownloadManager.setNetworkAllocID(response);
            }
        });
        rd.startRegisterDevice();
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped. This happens when the system restarts the sticky service after
        // its process was killed.
        if (intent != null) {
            int flag = intent.getIntExtra(DownloadMessage.EXTRA_FLAG, -1);
            Log.d(TAG, "the flag is " + flag);
            // DOWNLOAD_STOP, DOWNLOAD_START, DOWNLOAD_PAUSE and DOWNLOAD_CANCEL map to stop all, add,
            // stop one and cancel one. Any other value is ignored.
            if (flag == DownloadMessage.DOWNLOAD_STOP) {
                mDownloadManager.stopAllDownloadTask();
            } else if (flag == DownloadMessage.DOWNLOAD_START) {
                // DOWNLOAD_START requires a "download_info" extra, which is dereferenced without a
                // check.
                DownloadGameInfo info = (DownloadGameInfo) intent
                        .getSerializableExtra(DownloadMessage.EXTRA_DOWNLOAD_INFO);
                Log.d(TAG, "the game id is " + info.getGameID()
                        + ", the game name is " + info.getGameName()
                        + ", the game url is " + info.getGameUrl()
                        + ", the icon url is " + info.getIconUrl()
                        + ", the cfg url is " + info.getCfgUrl()
                        + ", the game path is " + info.getGamePath()
                        + ", the icon path is " + info.getIconPath()
                        + ", the cfg path is " + info.getCfgPath()
                        + ", the file type is " + info.getFileType());
                // Copies the serialized game info field by field into the task description the
                // manager queues.
                DownloadTaskInfo downloadTaskInfo = new DownloadTaskInfo(
                        info.getGameID(), info.getGameName(), info.getGameUrl(),
                        info.getIconUrl(), info.getCfgUrl(), info.getGamePath(),
                        info.getIconPath(), info.getCfgPath(),
                        info.getFileType());
                mDownloadManager.addDownloadTask(downloadTaskInfo);
            } else if (flag == DownloadMessage.DOWNLOAD_PAUSE) {
                // -1 serves as the missing-extra marker, so a game whose real id is -1 can never
                // be paused or cancelled.
                long gameID = intent.getLongExtra(DownloadMessage.EXTRA_GAME_ID, -1);
                if (gameID != -1) {
                    mDownloadManager.stopDownloadTask(gameID);
                }
            } else if (flag == DownloadMessage.DOWNLOAD_CANCEL) {
                long gameID = intent.getLongExtra(DownloadMessage.EXTRA_GAME_ID, -1);
                // Stays null if the extra is absent and is passed to the manager as it is.
                String gamename = intent.getStringExtra(DownloadMessage.EXTRA_GAME_NAME);
                Log.d(TAG, "cancel game id is " + gameID + ", game name is "
                        + gamename);
                if (gameID != -1) {
                    mDownloadManager.cancelDownloadTask(gameID, gamename);
                }
            }
        }
        // The default return is START_STICKY on modern targets, so the service is recreated after
        // being killed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy : start stop service");
        // The manager is closed before the lock is released, so shutdown work runs while the CPU
        // is still held.
        mDownloadManager.close();
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public DownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    /**
     * The isHeld check stops a second acquire. Wake locks are reference-counted by default, so a
     * second acquire would need a matching second release.
     */
    private void acquireWakeLock() {
        if (!mWakeLock.isHeld()) {
            Log.d(TAG, "acquire wake lock");
            mWakeLock.acquire();
        }
    }

    /**
     * Releasing a lock that is not held throws a RuntimeException, which the isHeld check avoids.
     */
    private void releaseWakeLock() {
        if (mWakeLock.isHeld()) {
            Log.d(TAG, "release wake lock");
            mWakeLock.release();
        }
    }

}
