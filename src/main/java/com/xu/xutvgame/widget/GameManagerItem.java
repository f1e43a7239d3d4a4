/*
 * Drives one row of a TV game-manager list by binding a row view to one game's download record. It
 * reads that game's state, progress and file paths from GameDBManager and redraws the icon,
 * progress bar and status text to match. Key presses and clicks forwarded by the owning list move
 * focus between the download/open button and the remove button. A click then sends intents to
 * DownloadService or InstallService, launches or uninstalls the app, or deletes files and the DB
 * row and notifies OnFileDeleteListener. setDrawables must run before any method except getView,
 * because it alone calls init, which looks up every child view.
 */
package com.xu.xutvgame.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatra.NetworkImageLoader;
import com.ixvatra.api.State;
import com.ixvatra.api.XuToast;
import com.ixvatra.common.UserUtil;
import com.ixvatra.download.DownloadService;
import com.ixvatra.download.api.DownloadGameInfo;
import com.ixvatra.download.api.DownloadMessage;
import com.ixvatra.download.db.GameDBManager;
import com.ixvatra.install.InstallService;
import com.xu.xutvgame.InstallApkInfo;
import com.xu.xutvgame.R;
import com.xu.xutvgame.XuActivityManager;
import com.xu.xutvgame.view.RoundImageView;

import debug.XuDebug;

import java.util.HashMap;

public class GameManagerItem implements View.OnClickListener {
	
	private final String TAG = "GameManagerItem";

    private Context mContext;
    private View mView;    
    private View mDownloadingView;
    private View mGameView;
    private RoundImageView mImvGameIcon;
    private ImageView mImvDeleteIcon;
    private TextView mTxvGameTitle;
    private TextView mTxvDownloadTitle;
    private TextView mTxvProgress;
    private ProgressBar mProgressBar;
    private ImageView mImvDownloadIcon;
    private Button mBtnDownload;
    private Button mBtnRemove;
    /**
     * Set only by downloadPress to the state it acted on.
     */
    private int mState;   
    
    private Drawable mDrawableBtnSelector;
    private Drawable mDrawableDefaultIcon;
    private Drawable mDrawableDeleteSelect;
    private Drawable mDrawableDelete;

    private Drawable mDrawableWait;
    private Drawable mDrawableDownloading;
    private Drawable mDrawableInstall;
    private Drawable mDrawableUnpacking;

    private Drawable mDrawableError;
    private Drawable mDrawablePause;
    private Drawable mDrawableStart;
    private Drawable mDrawableBtnTransparent;
    
    /**
     * True after DPAD_RIGHT moved focus to the remove button, so onItemClick runs removePress
     * instead of downloadPress; cleared by DPAD_LEFT or by losing selection.
     */
    private boolean isRemoveSelect = false;
	/**
	 * Click gate: set false once an action is sent to a service, and set true again only when
	 * updateView renders a state that allows it, so repeated presses are ignored while a request
	 * is pending.
	 */
	private boolean mCanOperate = true;

	private GameDBManager mDbManager;
	private DownloadGameInfo mGameInfo;
	private OnFileDeleteListener mFileDeleteListener;
	
	/**
	 * Set when removePress cancels a download for a package that is already installed; from then
	 * on, idle-like states render the installed game panel with the start icon instead of a
	 * download prompt.
	 */
	private boolean isCancelUpdate = false;
	private Bitmap mBitmap;
	
	/**
	 * Only stores the collaborators; no child view is looked up until setDrawables calls init.
	 */
	public GameManagerItem(Context context, OnFileDeleteListener listener, GameDBManager manager,
			DownloadGameInfo info, View view) {
		mContext = context;
		mGameInfo = info;
		mDbManager = manager;
		mView = view;
		mFileDeleteListener = listener;
	}
	
	public View getView() {
		return mView;
	}

	/**
	 * Looks up the child views, applies default backgrounds and the delete icon, shows the cached
	 * bitmap or starts a network icon load, then renders the current DB state and the titles.
	 */
	private void init() {
		mDownloadingView = mView.findViewById(R.id.GameManagerItemDownloadInfo);
		mGameView = mView.findViewById(R.id.GameManagerItemGameInfo);
	    mImvGameIcon = (RoundImageView) mView.findViewById(R.id.ImvGameManagerItemIcon);
	    mImvDeleteIcon = (ImageView) mView.findViewById(R.id.ImvGameManagerItemDeleteIcon);
	    mImvDownloadIcon = (ImageView) mView.findViewById(R.id.ImvGameManagerItemDownloadIcon);
	    mTxvDownloadTitle = (TextView) mView.findViewById(R.id.TxvGameManagerItemDownloadTitle);
	    mTxvGameTitle = (TextView) mView.findViewById(R.id.TxvGameManagerItemGameTitle);
	    mTxvProgress = (TextView) mView.findViewById(R.id.TxvGameManagerItemDownloadProgress);
	    mProgressBar = (ProgressBar) mView.findViewById(R.id.PrbGameManagerItemProgressBar);
	    mBtnDownload = (Button) mView.findViewById(R.id.BtnGameManagerItemDownload);
	    mBtnRemove = (Button) mView.findViewById(R.id.BtnGameManagerRemove);

	    mBtnDownload.setBackgroundDrawable(mDrawableBtnTransparent);
	    mBtnRemove.setBackgroundDrawable(mDrawableBtnTransparent);

	    mBtnDownload.setOnClickListener(this);
	    mBtnRemove.setOnClickListener(this);

	    mImvDeleteIcon.setImageDrawable(mDrawableDelete);
	    
	    if (mBitmap != null) {
	    	XuDebug.d(TAG, "set bitmap");
	    	mImvGameIcon.setImageBitmap(mBitmap);
	    } else {
		    mImvGameIcon.setImageDrawable(mDrawableDefaultIcon);
		    
		    // The icon's current on-screen bounds supply the width and height requested from the
		    // image loader.
		    Rect r = new Rect();
		    mImvGameIcon.getGlobalVisibleRect(r);
		    NetworkImageLoader.startLoadRoundImage(mContext, mImvGameIcon, mGameInfo.getIconUrl(), r.width(), r.height(), 0, 0);
	    }
	    
	    updateView(getStateFromDB());
	    
	    mTxvGameTitle.setText(mGameInfo.getGameName());
	    mTxvDownloadTitle.setText(mGameInfo.getGameName());
	}
	
	/**
	 * Stores all twelve drawables and then calls init, which needs them for its first render;
	 * calling it again repeats the view lookup and the icon load.
	 */
	public void setDrawables(
			Drawable selector,
			Drawable transparent,
			Drawable icon,			
			Drawable deleteSelect,
			Drawable delete,
			Drawable wait,
			Drawable downloading,
			Drawable install,
			Drawable unPacking,
			Drawable error,
			Drawable pause,
			Drawable start) {
		mDrawableBtnSelector = selector;
		mDrawableBtnTransparent = transparent;
		mDrawableDefaultIcon = icon;
		mDrawableDeleteSelect = deleteSelect;
		mDrawableDelete = delete;
		mDrawableWait = wait;
		mDrawableDownloading = downloading;
		mDrawableInstall = install;
		mDrawableUnpacking = unPacking;
		mDrawableError = error;
		mDrawablePause = pause;
		mDrawableStart = start;
		
		init();
	}
	
	/**
	 * INVISIBLE rather than GONE keeps both panels' space in the layout, so the row size does not
	 * change when they swap.
	 */
	public void showInstalled(boolean isInstalled) {
		if (isInstalled) {
			mDownloadingView.setVisibility(View.INVISIBLE);
			mGameView.setVisibility(View.VISIBLE);
		} else {
			mDownloadingView.setVisibility(View.VISIBLE);
			mGameView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Gaining selection highlights only the download button; losing it resets both buttons and
	 * isRemoveSelect, so the next selection starts on download.
	 */
	public void onItemSelected(boolean selected) {
        if (selected) {
        	mBtnDownload.setBackgroundDrawable(mDrawableBtnSelector);
        } else {
        	mBtnDownload.setBackgroundDrawable(mDrawableBtnTransparent);
        	mBtnRemove.setBackgroundDrawable(mDrawableBtnTransparent);
        	mImvDeleteIcon.setImageDrawable(mDrawableDelete);
        	isRemoveSelect = false;
        }
	}

	/**
	 * Ignored while mCanOperate is false, i.e. while an earlier request is still pending.
	 */
	public void onItemClick() {
		if (mCanOperate) {
			if (isRemoveSelect) {
				removePress();
			} else {
				downloadPress();
			}
		}
	}
		
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.BtnGameManagerItemDownload:
				XuDebug.d(TAG, "Download clicked");
				break;

			case R.id.BtnGameManagerRemove:
				XuDebug.d(TAG, "Remove clicked");
				
				break;
		
			default:
				break;
		}
	}
	
	/**
	 * LEFT focuses the download button and RIGHT the remove button; all other keys are ignored.
	 */
	public void onKey(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				removeSelect(false);
				break;
			
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				removeSelect(true);
				break;
		
			default:
				break;
		}
	}
	
	/**
	 * Redraws only when the id matches this game, so a caller can pass every update to every row.
	 */
	public void refresh(long id) {
		if (mGameInfo.getGameID() == id) {
			updateView(getStateFromDB());
		}
	}
	
	public void refresh() {
		updateView(getStateFromDB());
	}
	
	public void recycle() {		
		mImvGameIcon.recycle();
	}
	
	private void removeSelect(boolean select) {
		if (select) {
			isRemoveSelect = true;
			mBtnRemove.setBackgroundDrawable(mDrawableBtnSelector);
			mBtnDownload.setBackgroundDrawable(mDrawableBtnTransparent);
			mImvDeleteIcon.setImageDrawable(mDrawableDeleteSelect);
		} else {
			isRemoveSelect = false;
			mBtnDownload.setBackgroundDrawable(mDrawableBtnSelector);
			mBtnRemove.setBackgroundDrawable(mDrawableBtnTransparent);
			mImvDeleteIcon.setImageDrawable(mDrawableDelete);
		}
	}
	
	/**
	 * Returns State.UNKNOWN when no DB manager was given, which updateView and downloadPress treat
	 * like IDLE.
	 */
	private int getStateFromDB() {
		int state = State.UNKNOWN;
		if (mDbManager != null) {
			state = mDbManager.getGameState(mGameInfo.getGameID());
		} 
		return state;
	}
	
	private void removeItemFromDB() {
		mDbManager.removeGame(mGameInfo.getGameID());
	}
	
	/**
	 * Used directly as the progress bar value and as text, for example 42 becomes "42%".
	 */
	private int getPercentFromDB() {
		return mDbManager.getGamePercent(mGameInfo.getGameID());
	}
	
	private String getGamePathFromDB() {
		return mDbManager.getGamePath(mGameInfo.getGameID());
	}
	
	private String getIconPathFromDB() {
		return mDbManager.getIconPath(mGameInfo.getGameID());
	}
	
	private String getCfgPathFromDB() {
		return mDbManager.getCfgPath(mGameInfo.getGameID());
	}
	
	private String getGamePckName() {
		return mDbManager.getGamePckName(mGameInfo.getGameID());
	}
	
	private String getDataStoreDir() {
		return mDbManager.getDataStoreDir(mGameInfo.getGameID());
	}
	
	/**
	 * Takes a string resource id; the String overload below shows literal text such as a
	 * percentage.
	 */
	private void updateDownloadMsg(int resid) {
		mTxvProgress.setText(resid);
	}
	
	private void updateDownloadMsg(String msg) {
		mTxvProgress.setText(msg);
	}
	
	private void updateProgress(int percent) {
		mProgressBar.setProgress(percent);
	}
	
	private void updateDownloadIcon(Drawable drawable, int visibility) {
		mImvDownloadIcon.setImageDrawable(drawable);
		mImvDownloadIcon.setVisibility(visibility);
	}

	// state is the game state code stored in GameDBManager, -1 when unknown
	public void updateView(int state) {
		// The panel is first chosen by whether the package is installed; the isCancelUpdate branch
		// and INSTALLED may switch to the game panel afterwards.
		showInstalled(XuActivityManager.isAppInstalled(mContext, mGameInfo.getPckName()));
		XuDebug.d(TAG, "state: " + state);
		// Each case sets the icon, text and progress; states not listed here, such as PAUSING and
		// UNPACKSTOPPING, leave the view unchanged.
		switch (state) {
			case State.UNKNOWN:
			case State.IDLE:
			case State.CANCEL:
			case State.UNPACKCANCEL:
			case State.UNINSTALLED:
				
				mCanOperate = true;
				// After an update download of an installed game was cancelled, the row returns to
				// showing the playable game rather than a download prompt.
				if (isCancelUpdate) {
					mBtnDownload.setClickable(true);
					updateProgress(100);
					mDownloadingView.setVisibility(View.INVISIBLE);
					mGameView.setVisibility(View.VISIBLE);					
					updateDownloadIcon(mDrawableStart, View.VISIBLE);
					mBtnDownload.setClickable(true);
				}else {
					updateDownloadIcon(mDrawableWait, View.INVISIBLE);
					mProgressBar.setProgress(0);
					updateDownloadMsg(R.string.download);
					mBtnDownload.setClickable(true);
				}
				
				break;

			case State.WAITING:
				// Locked while queued; only a later state from the DB unlocks the row.
				mCanOperate = false;
				updateProgress(getPercentFromDB());
				updateDownloadMsg(R.string.wait_action);
				updateDownloadIcon(mDrawableWait, View.VISIBLE);
				mBtnDownload.setClickable(true);
				break;

			case State.DOWNLOADING:
				mCanOperate = true;
				XuDebug.d(TAG, "state: DOWNLOADING");
				updateDownloadIcon(mDrawableDownloading, View.VISIBLE);
				int progress = getPercentFromDB();
				updateProgress(progress);
				updateDownloadMsg(progress + "%");
				mBtnDownload.setClickable(true);
				break;

			case State.ERROR:
				mCanOperate = true;
				updateProgress(0);
				updateDownloadMsg(R.string.download_file_error);
				updateDownloadIcon(mDrawableError, View.VISIBLE);
				mBtnDownload.setClickable(true);
				break;

			case State.PAUSE:
				mCanOperate = true;
				XuDebug.d(TAG, "state: PAUSE");
				mBtnDownload.setClickable(true);
				updateDownloadIcon(mDrawablePause, View.VISIBLE);
				int percent = getPercentFromDB();
				updateProgress(percent);
				updateDownloadMsg(percent + "%");
				break;

			// Makes the button unclickable and leaves mCanOperate as it was.
			case State.CALCULATE:
				updateProgress(0);
				updateDownloadIcon(mDrawableWait, View.VISIBLE);
				updateDownloadMsg(R.string.wait_calculate_unpacking_size);
				mBtnDownload.setClickable(false);
				break;

			case State.UNPACKSTOP:
				mCanOperate = true;
				updateProgress(0);
				updateDownloadIcon(mDrawableUnpacking, View.INVISIBLE);
				updateDownloadMsg(R.string.download_file_done);
				mBtnDownload.setClickable(true);
				break;

			case State.UNPACKWAITING:
				// Locked while waiting in the unpack queue.
				mCanOperate = false;
				updateProgress(0);
				updateDownloadIcon(mDrawableWait, View.VISIBLE);
				updateDownloadMsg(R.string.wait_unpacke_queue);
				mBtnDownload.setClickable(true);
				break;

			case State.UNPACKING:
				mCanOperate = true;
				progress = getPercentFromDB();
				updateProgress(progress);
				updateDownloadIcon(mDrawableUnpacking, View.VISIBLE);
				updateDownloadMsg(progress + "%");
				mBtnDownload.setClickable(true);
				break;

			case State.UNPACKERROR:
				mCanOperate = true;
                // An unpack error on a plain .apk path still lets the file be installed directly,
                // so the install prompt is shown; any other path shows the unpack error.
                String path = getGamePathFromDB();
                if (!TextUtils.isEmpty(path) && path.endsWith(".apk")) {
                    updateProgress(100);
                    updateDownloadIcon(mDrawableInstall, View.VISIBLE);
                    updateDownloadMsg(R.string.install_apk);
                    mBtnDownload.setClickable(true);
                } else {
                    updateProgress(0);
                    updateDownloadIcon(mDrawableError, View.VISIBLE);
                    updateDownloadMsg(R.string.install_unpack_error);
                    mBtnDownload.setClickable(true);
                }
                break;
			case State.FINISH:
			case State.UNPACKED:
				mCanOperate = true;
				mBtnDownload.setClickable(true);
				updateProgress(100);
				updateDownloadMsg(R.string.install_apk);
				updateDownloadIcon(mDrawableInstall, View.VISIBLE);
				mBtnDownload.setClickable(true);
				break;

			case State.INSTALLED:
				mCanOperate = true;
				XuDebug.d(TAG, "state: INSTALLED");
                mBtnDownload.setClickable(true);
                updateProgress(100);
        	    mDownloadingView.setVisibility(View.INVISIBLE);
        	    mGameView.setVisibility(View.VISIBLE);
				updateDownloadIcon(mDrawableStart, View.VISIBLE);
				mBtnDownload.setClickable(true);
				break;

			default:
				break;
		}
	}

	/**
	 * Chooses the removal by DB state: a download still in progress is cancelled, downloaded files
	 * are deleted, a running unpack is cancelled, and an installed game goes to the system
	 * uninstaller.
	 */
	private void removePress() {
    	String packageName = mDbManager.getGamePckName(mGameInfo.getGameID());
    	
		switch (getStateFromDB()) {
			case State.UNKNOWN:
			case State.IDLE:
			case State.WAITING:
			case State.DOWNLOADING:
			case State.PAUSING:
			case State.PAUSE:
			case State.ERROR:
			case State.UNINSTALLED:
				// An installed package means this row is an update, so the listener gets a map
				// with "id" and "pck_name" before the download is cancelled.
				if (packageName != null && XuActivityManager.isAppInstalled(mContext, packageName)) {
					isCancelUpdate = true;
					HashMap<String, Object> result = new HashMap<String, Object>();
					result.put("id", mGameInfo.getGameID());
					result.put("pck_name", packageName);
					mFileDeleteListener.onDownloadCancel(result);
				}
				// Locks the row until DownloadService changes the state and a refresh redraws it.
				mCanOperate = false;
				updateDownloadIcon(mDrawableWait, View.VISIBLE);
				updateDownloadMsg(R.string.wait_action);
				cancelDownload();
				break;

			case State.FINISH:
			case State.UNPACKERROR:
			case State.UNPACKSTOPPING:
			case State.UNPACKSTOP:
			case State.UNPACKED:
				mCanOperate = false;				
				updateDownloadIcon(mDrawableWait, View.VISIBLE);
				updateDownloadMsg(R.string.wait_action);
				// Files are deleted before removeItemFromDB, because their paths are read from the
				// DB row that call removes.
				UserUtil.deleteFile(mContext, getGamePathFromDB());
				UserUtil.deleteFile(mContext, getCfgPathFromDB());
				UserUtil.deleteFile(mContext, getIconPathFromDB());
				removeItemFromDB();
				mFileDeleteListener.onFileDelete(mGameInfo.getGameID());
				break;

			case State.UNPACKWAITING:
			case State.UNPACKING:
			case State.CALCULATE:
				mCanOperate = false;
				updateDownloadIcon(mDrawableWait, View.VISIBLE);
				updateDownloadMsg(R.string.wait_action);
				// The game file path travels to InstallService in the info, and this branch
				// deletes only the config and icon files; the listener is not notified here.
				InstallApkInfo info = new InstallApkInfo(mGameInfo.getGameID(), mGameInfo.getGameName(), getGamePathFromDB(), getDataStoreDir());
				cancelInstallOPK(info);
				UserUtil.deleteFile(mContext, getCfgPathFromDB());
				UserUtil.deleteFile(mContext, getIconPathFromDB());
				removeItemFromDB();
				break;

			case State.INSTALLED:
				// Any failure to start the uninstaller is swallowed, so the user gets no feedback.
				try {
					XuActivityManager.uninstallApk(mContext, getGamePckName());
				} catch (NullPointerException e) {
				} catch (ActivityNotFoundException e) {
				} catch (Exception e) {
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Chooses the action by DB state: start or resume a download, pause an active one, install a
	 * downloaded file, stop a running unpack, or open an installed game.
	 */
	private void downloadPress() {
		mState = getStateFromDB();
		switch (mState) {
			case State.UNKNOWN:
			case State.IDLE:
			case State.PAUSE:
			case State.ERROR:
			case State.CANCEL:
			case State.UNPACKCANCEL:
			case State.UNINSTALLED:
				// Without a network only a toast is shown; mCanOperate stays true, so the user can
				// try again.
				if (!XuActivityManager.isNetworkConnected(mContext)) {
					XuToast.makeText(mContext, R.string.warning_net_error, Toast.LENGTH_SHORT).show();
					break;
				}

				if (mGameInfo != null) {
					mCanOperate = false;
					mBtnDownload.setClickable(false);
					updateDownloadIcon(mDrawableWait, View.VISIBLE);
					updateDownloadMsg(R.string.wait_download_queue);

					downloadGame();
				}				
				break;

			case State.WAITING:
			case State.DOWNLOADING:
			case State.PAUSING:
				if (mGameInfo != null) {
					mCanOperate = false;
					mBtnDownload.setClickable(false);
					updateDownloadIcon(mDrawableWait, View.VISIBLE);
					updateDownloadMsg(R.string.wait_action);
					pauseDownload();
				}				
				break;
				
            case State.FINISH:
            case State.UNPACKERROR:
            case State.UNPACKSTOP:
            case State.UNPACKED:
                // A .apk path goes straight to the system installer without locking the row; any
                // other file is sent to InstallService to unpack; an empty path does nothing.
                String path = getGamePathFromDB();
                if (!TextUtils.isEmpty(path)) {
                    if (path.endsWith(".apk")) {
                        UserUtil.installApk(mContext, path);
                    } else {
                        mCanOperate = false;
                        updateDownloadIcon(mDrawableWait, View.VISIBLE);
                        updateDownloadMsg(R.string.wait_action);
                        startInstallOPK(new InstallApkInfo(mGameInfo.getGameID(), mGameInfo.getGameName(), path, getDataStoreDir()));
                    }
                }                
                break;
				
			case State.UNPACKWAITING:
			case State.UNPACKING:
			case State.UNPACKSTOPPING:
			case State.CALCULATE:
				updateDownloadIcon(mDrawableWait, View.VISIBLE);
                updateDownloadMsg(R.string.wait_action);
                mCanOperate = false;
                String apkPath = getGamePathFromDB();
                // Asks InstallService to stop the unpack; the row stays locked until a new state
                // arrives.
                stopInstallOPK(new InstallApkInfo(mGameInfo.getGameID(), mGameInfo.getGameName(), apkPath, getDataStoreDir()));
				break;
				
			case State.INSTALLED:
				// Failures to launch the game are swallowed without feedback.
				try {
					XuActivityManager.openGame(mContext, getGamePckName(), mGameInfo.getGameID());
				} catch (NullPointerException e) {
				} catch (ActivityNotFoundException e) {
				} catch (Exception e) {
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Builds a new DownloadGameInfo that joins the game's remote URLs from mGameInfo with the
	 * local paths stored in the DB, and sends it with the DOWNLOAD_START flag.
	 */
	private void downloadGame() {
		Intent in = new Intent();
		in.setClass(mContext, DownloadService.class);
		
		DownloadGameInfo gameInfo = new DownloadGameInfo(mGameInfo.getGameID(),
				mGameInfo.getGameName(), mGameInfo.getGameUrl(), mGameInfo.getIconUrl(),
				mGameInfo.getCfgUrl(), getGamePathFromDB(), getIconPathFromDB(),
				getCfgPathFromDB(),
				mGameInfo.getFileType());

		in.putExtra("download_info", gameInfo);
		in.putExtra("flag", DownloadMessage.DOWNLOAD_START);
		mContext.startService(in);
	}

	/**
	 * This and the next two senders differ only in the intent action; InstallService receives the
	 * game under the "package_info" extra.
	 */
	private void startInstallOPK(InstallApkInfo apkInfo) {
		Intent in = new Intent("com.umido.ustation.install_apk");
		in.setClass(mContext, InstallService.class);
		in.putExtra("package_info", apkInfo);		
		mContext.startService(in);
	}
	
	private void stopInstallOPK(InstallApkInfo apkInfo) {
		Intent in = new Intent("com.umido.ustation.stop_install_apk");
		in.setClass(mContext, InstallService.class);
		in.putExtra("package_info", apkInfo);		
		mContext.startService(in);
	}
	
	private void cancelInstallOPK(InstallApkInfo apkInfo) {
		Intent in = new Intent("com.umido.ustation.cancel_install_apk");
		in.setClass(mContext, InstallService.class);
		in.putExtra("package_info", apkInfo);		
		mContext.startService(in);
	}

	/**
	 * Cancel and pause differ only in the flag and identify the game by its "id" and "game_name"
	 * extras.
	 */
	private void cancelDownload() {
		Intent in = new Intent();
		in.setClass(mContext, DownloadService.class);
		in.putExtra("id", mGameInfo.getGameID());
		in.putExtra("game_name", mGameInfo.getGameName());
		in.putExtra("flag", DownloadMessage.DOWNLOAD_CANCEL);
		mContext.startService(in);
	}

	private void pauseDownload() {
		Intent in = new Intent();
		in.setClass(mContext, DownloadService.class);
		in.putExtra("id", mGameInfo.getGameID());
		in.putExtra("game_name", mGameInfo.getGameName());
		in.putExtra("flag", DownloadMessage.DOWNLOAD_PAUSE);
		mContext.startService(in);
	}
	
}
