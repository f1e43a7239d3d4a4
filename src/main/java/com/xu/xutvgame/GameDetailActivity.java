/*
 * Shows one game's details and drives its download, unpack, install and launch from a single
 * button on a TV screen. init builds the views, then loadData fetches the details by the "game_id"
 * intent extra; setData fills the screen and hands focus to the download button. Each button press
 * reads the game's current state from GameDBManager and sends a request to DownloadService or
 * InstallService, or installs or launches the game directly. Progress comes back through the
 * DownloadListener callbacks, which pass a state to updateView to redraw the icon, message,
 * progress bar and clickability. A FocusView frame follows focus, and key handling lets the
 * shoulder buttons page through the screenshot ViewPager.
 */
package com.xu.xutvgame;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixvatra.GameDetail;
import com.ixvatra.NetworkImageLoader;
import com.ixvatra.OnResponseListener;
import com.ixvatra.api.GameDetailInfo;
import com.ixvatra.api.State;
import com.ixvatra.api.XuToast;
import com.ixvatra.common.UserUtil;
import com.ixvatra.download.DownloadService;
import com.ixvatra.download.api.DownloadGameInfo;
import com.ixvatra.download.api.DownloadMessage;
import com.ixvatra.download.db.GameDBManager;
import com.ixvatra.install.InstallService;
import com.xu.xutvgame.adapter.GameDetailPictAdapter;
import com.xu.xutvgame.base.BaseActivity;
import com.xu.xutvgame.base.BaseViewPager;
import com.xu.xutvgame.dialog.LoadDialog;
import com.xu.xutvgame.view.FocusView;
import com.xu.xutvgame.view.RoundImageView;
import com.xu.xutvgame.widget.DownloadListener;
import com.xu.xutvgame.widget.DownloadWatcher;
import com.xu.xutvgame.widget.GameDetailStorage;
import com.xu.xutvgame.widget.OnStorageDevChangeListener;
import com.xu.xutvgame.widget.PromptView;
import com.xu.xutvgame.widget.StorageMonitor;
import com.xu.xutvgame.widget.WarningLayout;

import debug.XuDebug;

public class GameDetailActivity extends BaseActivity implements
		DownloadListener, View.OnClickListener, View.OnFocusChangeListener,
		View.OnKeyListener, ViewPager.OnPageChangeListener, OnStorageDevChangeListener {

	private final String TAG = "GameDetailActivity";

	private View mMainView;
	private FocusView mFocusView;
	private ImageView mImvArrowLeft;
	private ImageView mImvArrowRight;

	private RoundImageView mImvGameIcon;
	private TextView mTxvGameName;
	private TextView mTxvDownloadCount;
	private TextView mTxvGameSize;

	private ImageView mImvSupportHandler;
	private ImageView mImvSupportRemoter;
	private TextView mTxvDescript;
	private ScrollView mScrollView;

	/**
	 * Pixel size used in setData when loading the round game icon, read once from dimension
	 * resources in initUI.
	 */
	private int mIconWidth;
	private int mIconHeight;

	private Button mBtnDownload;
	private TextView mTxvDownloadMsg;
	private ImageView mImvDownloadIcon;

	private ProgressBar mProgressBar;
	private PromptView mPromptView;
	/**
	 * Set by the shoulder-button paging in dispatchKeyEvent and cleared in onPageSelected, so only
	 * the next page change takes the adapter's fast path.
	 */
	private boolean isFast = false;
	private boolean isFirst = true;

	private BaseViewPager mBaseViewPager;
	private GameDetailPictAdapter mDetailPictAdapter;
	/**
	 * Index of the screenshot page last reported by onPageSelected; dispatchKeyEvent checks it
	 * against 0 and getCount() - 1 so paging stops at both ends.
	 */
	private int mCurPictPage = 0;

	private WarningLayout mWarningLayout;
	private LoadDialog mLoadDialog;

	private StorageMonitor mStorageMonitor;
	private GameDBManager mDbManager;

	/**
	 * Stays null for about 500 ms after init, because initStorage runs from a delayed post;
	 * onStorageDevChange checks for null for this reason.
	 */
	private GameDetailStorage mGameDetailStorage;

	/**
	 * Id of the view that currently has focus
	 */
	private int mFocusViewID;

	/**
	 * Taken from the "game_id" extra, or -1 if it is missing. Every download callback ignores id
	 * -1, so with a missing extra no callback ever matches this game.
	 */
	private long mGameID;
	/**
	 * Null until the detail request completes; updateView and most press actions do nothing with
	 * the views while it is null.
	 */
	private GameDetailInfo mDetailInfo;
	private GameDetail mGameDetail;
	private DownloadWatcher mDownloadWatcher;
	/**
	 * Last state recorded, either by downloadPress from the database or by updateView from a
	 * callback.
	 */
	private int mState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XuDebug.d(TAG, "onCreate");
		isFirst = true;
		init();
	}

	@Override
	protected void onResume() {

		// Resumes the watcher so download callbacks reach this activity again while it is in the
		// foreground.
		mDownloadWatcher.onResume();
		super.onResume();

		// Re-reads the stored state so the views show any progress made while the activity was
		// paused. This is skipped before details load, because updateView would change nothing
		// then anyway.
		if (null != mDetailInfo) {
			updateView(getStateFromDB());
		}

		mStorageMonitor.onResume();

		// Refreshes the prompt with the current handle count, since count changes may have been
		// missed while paused.
		mPromptView.update(getGameHandleCount());

		if (isFirst) {
			isFirst = false;
		}
	}

	@Override
	protected void onPause() {

		// Pauses both monitors before the base class pause, the reverse of the order used in
		// onResume.
		mDownloadWatcher.onPause();
		mStorageMonitor.onPause();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		XuDebug.d(TAG, "onDestroy");
		isFirst = false;
		// Releases images and closes the database. Afterwards getStateFromDB returns UNKNOWN, and
		// the other database getters must not be called.
		recycle();

		super.onDestroy();
	}

	private void init() {

		// The monitors are created before setContentView. They are resumed in onResume, which the
		// lifecycle runs after onCreate.
		mStorageMonitor = new StorageMonitor(this, this);

		mDbManager = GameDBManager.getInstance(this);
		mDownloadWatcher = new DownloadWatcher(this, this);
		setContentView(R.layout.game_detail_activity);
		mImvArrowLeft = (ImageView) findViewById(R.id.ImvGameDetailActivityArrowLeft);
		mImvArrowRight = (ImageView) findViewById(R.id.ImvGameDetailActivityArrowRight);
		mWarningLayout = new WarningLayout(
				findViewById(R.id.GameDetailActivityWarningLayout));
		mPromptView = new PromptView(this,
				findViewById(R.id.GameDetailActivityPromptView));
		// Storage info is built half a second later rather than here, so mGameDetailStorage is
		// null during that gap.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				initStorage();
			}
		}, 500);

		mLoadDialog = new LoadDialog(this);
		initUI();
		// Without a network the warning is shown and no request is made, so the load dialog never
		// appears and the download button stays unfocusable.
		if (XuActivityManager.isNetworkConnected(this)) {
			loadData();
		} else {
			mWarningLayout.show(R.string.warning_net_error);
		}
	}

	/**
	 * Wraps the storage info area so onStorageDevChange can refresh it when a storage device
	 * changes.
	 */
	private void initStorage() {

		mGameDetailStorage = new GameDetailStorage(this,
				findViewById(R.id.GameDetailActivityStorageInfo));

	};

	/**
	 * Only looks up views and reads sizes; content is filled later by setData once the detail
	 * request completes.
	 */
	private void initUI() {

		mFocusView = (FocusView) findViewById(R.id.GameDetailActivityCursorView);
		mMainView = findViewById(R.id.GameDetailActivityGameDetail);
		mImvGameIcon = (RoundImageView) findViewById(R.id.ImvGameDetailActivityGameIcon);
		mTxvGameName = (TextView) findViewById(R.id.TxvGameDetailActiviyGameName);
		mTxvDownloadCount = (TextView) findViewById(R.id.TxvGameDetailActivityDownloadCount);
		mTxvGameSize = (TextView) findViewById(R.id.TxvGameDetailActivityGameSize);
		mImvSupportHandler = (ImageView) findViewById(R.id.ImvGameDetailActivitySupportDevHandler);
		mImvSupportRemoter = (ImageView) findViewById(R.id.ImvGameDetailActivitySupportDevRemoter);
		mTxvDescript = (TextView) findViewById(R.id.TxvGameDetailActivityDescript);
		mScrollView = (ScrollView) findViewById(R.id.SrvGameDetailActivityScrollView);

		mBtnDownload = (Button) findViewById(R.id.BtnGameDetailActivityDownload);
		// The button stays unfocusable until setData has filled the screen. It is enabled there
		// after the load dialog is dismissed.
		mBtnDownload.setFocusable(false);
		mBtnDownload.setOnClickListener(this);
		mBtnDownload.setOnFocusChangeListener(this);
		mBtnDownload.setOnKeyListener(this);
		mTxvDownloadMsg = (TextView) findViewById(R.id.TxvGameDetailActivityMsg);

		mImvDownloadIcon = (ImageView) findViewById(R.id.ImvGameDetailActivityDownloadIcon);

		mProgressBar = (ProgressBar) findViewById(R.id.PrbGameDetailActivityProgressBar);
		// Starts the bar at zero; updateView sets the real value once the state is known.
		mProgressBar.setProgress(0);

		mBaseViewPager = (BaseViewPager) findViewById(R.id.GameDetailActivityViewPager);

		mIconWidth = (int) getResources().getDimension(
				R.dimen.game_detail_activity_info_icon_width);
		mIconHeight = (int) getResources().getDimension(
				R.dimen.game_detail_activity_info_icon_height);

	}

	/**
	 * Runs on a successful detail response. It stores the info first, because updateView,
	 * needUpdate and the press actions all need mDetailInfo to be set.
	 */
	private void setData(GameDetailInfo detailInfo) {

		mDetailInfo = detailInfo;

		mTxvGameName.setText(detailInfo.getGameName());
		// Both labels get a leading space before the value formatted by UserUtil.
		mTxvDownloadCount.setText(" "
				+ UserUtil.getFormatDownloadCnt(detailInfo.getDownloadCnt()));
		mTxvGameSize.setText(" "
				+ UserUtil.getFormatSize(this, detailInfo.getGameSize()));

		mTxvDescript.setText(detailInfo.getGameInfo());

		if (detailInfo.isSupportJoystick()) {
			mImvSupportHandler.setVisibility(View.VISIBLE);
		} else {
			mImvSupportHandler.setVisibility(View.INVISIBLE);
		}

		if (detailInfo.isSupportWheel()) {
			mImvSupportRemoter.setVisibility(View.VISIBLE);
		} else {
			mImvSupportRemoter.setVisibility(View.INVISIBLE);
		}

		NetworkImageLoader.startLoadRoundImage(this, mImvGameIcon,
				detailInfo.getGameIconUrl(), mIconWidth, mIconHeight, 0, 0);

		// Builds the screenshot pager with the two arrow views. This listener is registered only
		// after the adapter exists, which onPageSelected relies on.
		mDetailPictAdapter = new GameDetailPictAdapter(this, this,
				mDetailInfo.getGameSreenshot(), mImvArrowLeft,
				mImvArrowRight);
		mBaseViewPager.setAdapter(mDetailPictAdapter);
		mBaseViewPager.setOnPageChangeListener(this);

		mMainView.setVisibility(View.VISIBLE);
		// The first redraw uses the state stored in the database, so a game that is already
		// downloading or installed shows that status right away.
		int state = getStateFromDB();
		updateView(state);

		mLoadDialog.dismiss();
		// After 50 ms the focus frame is hidden and the button becomes focusable and takes focus.
		// The focus change then moves the frame around the progress bar through onFocusChange.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				mFocusView.setInvisible();
				mBtnDownload.setFocusable(true);
				mBtnDownload.requestFocus();
			}
		}, 50);

	}

	/**
	 * Shows the load dialog, then requests the details. The listener either dismisses the dialog
	 * and shows the network warning, or passes the result to setData, which dismisses the dialog
	 * itself.
	 */
	private void loadData() {
		mLoadDialog.show();
		mGameID = getIntent().getLongExtra("game_id", -1);
		mGameDetail = new GameDetail(this);
		mGameDetail.setOnResponseListener(new OnResponseListener<GameDetailInfo>() {

			@Override
			public void onError(int errorCode, VolleyError error) {
				mLoadDialog.dismiss();
				mWarningLayout.show(R.string.warning_net_error);
			}

			@Override
			public void onComplete(GameDetailInfo detailInfo) {
				setData(detailInfo);
			}
		});
		mGameDetail.startGetGameDetail(mGameID);
	}

	/**
	 * Each release step checks for null, so this runs even if the details never loaded and no
	 * adapter was made.
	 */
	private void recycle() {
		XuDebug.d(TAG, "recycle");
		if (null != mImvGameIcon) {
			mImvGameIcon.recycle();
		}
		if (null != mDetailPictAdapter) {

			mDetailPictAdapter.recycle();
		}

		mGameDetail = null;

		// mDbManager is set to null after closing, which is how getStateFromDB knows the database
		// is gone.
		if (null != mDbManager) {
			mDbManager.closeDB();
			mDbManager = null;
		}

		System.gc();
	}

	/**
	 * Returns -1 after recycle() has cleared the database manager. Both state switches treat -1 as
	 * "not downloaded".
	 */
	private int getStateFromDB() {

		if (null != mDbManager) {
			return mDbManager.getGameState(mGameID);
		} else {
			return State.UNKNOWN;
		}
	}

	/**
	 * This getter and the ones below dereference mDbManager directly. Call them only before
	 * recycle() runs in onDestroy.
	 */
	private int getPercentFromDB() {
		return mDbManager.getGamePercent(mGameID);
	}

	private String getGamePathFromDB() {
		return mDbManager.getGamePath(mGameID);
	}

	private String getIconPathFromDB() {
		return mDbManager.getIconPath(mGameID);
	}

	private String getCfgPathFromDB() {
		return mDbManager.getCfgPath(mGameID);
	}

	private String getGamePckName() {
		return mDbManager.getGamePckName(mGameID);
	}

	private String getDataStoreDir() {
		return mDbManager.getDataStoreDir(mGameID);
	}

	private void removeItemFromDB(long id) {
		mDbManager.removeGame(id);
	}

	/**
	 * Sends a start request to DownloadService. Remote URLs come from the loaded details, and
	 * local file, icon and config paths come from the database row for this game.
	 */
	private void downloadGame() {
		Intent in = new Intent();
		in.setClass(this, DownloadService.class);

		DownloadGameInfo gameInfo = new DownloadGameInfo(
				mDetailInfo.getGameID(), mDetailInfo.getGameName(),
				mDetailInfo.getGameUrl(), mDetailInfo.getGameIconUrl(),
				mDetailInfo.getGameCfgFileUrl(), getGamePathFromDB(),
				getIconPathFromDB(), getCfgPathFromDB(),
				mDetailInfo.getFileType());
		in.putExtra("download_info", gameInfo);
		// The "flag" extra tells the service which action to take; pauseDownload sends
		// DOWNLOAD_PAUSE the same way.
		in.putExtra("flag", DownloadMessage.DOWNLOAD_START);
		startService(in);
	}

	/**
	 * The three install helpers differ only in the intent action string. All target InstallService
	 * explicitly and carry the same InstallApkInfo under "package_info".
	 */
	private void startInstallOPK(InstallApkInfo info) {

		Intent in = new Intent("com.umido.ustation.install_apk");
		in.setClass(this, InstallService.class);
		in.putExtra("package_info", info);
		startService(in);
	}

	private void stopInstallOPK(InstallApkInfo info) {

		Intent in = new Intent("com.umido.ustation.stop_install_apk");
		in.setClass(this, InstallService.class);
		in.putExtra("package_info", info);
		startService(in);
	}

	private void cancelInstallOPK(InstallApkInfo info) {

		Intent in = new Intent("com.umido.ustation.cancel_install_apk");
		in.setClass(this, InstallService.class);
		in.putExtra("package_info", info);
		startService(in);
	}

	/**
	 * Sends only the id and game name with the pause flag, not the full download info that the
	 * start request carries.
	 */
	private void pauseDownload() {
		Intent in = new Intent();
		in.setClass(this, DownloadService.class);
		in.putExtra("id", mGameID);
		in.putExtra("game_name", mDetailInfo.getGameName());
		in.putExtra("flag", DownloadMessage.DOWNLOAD_PAUSE);
		startService(in);
	}

	/**
	 * Handles a button press. The state is read fresh from the database instead of taken from
	 * mState, so the action matches what is stored even if a callback was missed. Actions that
	 * send a request make the button unclickable and show a waiting message; updateView makes it
	 * clickable again when the next state arrives.
	 */
	private void downloadPress() {

		mState = getStateFromDB();

		switch (mState) {

		// Not downloaded, paused, failed, cancelled or uninstalled: start a new download. This
		// needs a network connection and loaded details.
		case State.UNKNOWN:
		case State.IDLE:
		case State.PAUSE:
		case State.ERROR:
		case State.CANCEL:
		case State.UNPACKCANCEL:
		case State.UNINSTALLED:
			if (!XuActivityManager.isNetworkConnected(this)) {

				XuToast.makeText(this, R.string.warning_net_error,
						Toast.LENGTH_SHORT).show();

			} else {

				// Without details no download info can be built, so the press is ignored here.
				if (null != mDetailInfo) {
					mBtnDownload.setClickable(false);
					updateDownloadIcon(R.drawable.ico_download_type_wait,
							View.VISIBLE);
					updateDownloadMsg(R.string.wait_download_queue);
					downloadGame();
				}

			}

			break;
		// While queued or downloading, a press pauses the download.
		case State.WAITING:
		case State.DOWNLOADING:
		case State.PAUSING:
			if (null != mDetailInfo) {
				mBtnDownload.setClickable(false);
				updateDownloadIcon(R.drawable.ico_download_type_wait,
						View.VISIBLE);
				updateDownloadMsg(R.string.wait_action);
				pauseDownload();
			}
			break;

		case State.FINISH:
		case State.UNPACKERROR:
		case State.UNPACKSTOP:
		case State.UNPACKED:

			// An empty or null path does nothing. A path ending in ".apk" is passed to
			// UserUtil.installApk directly, and any other file goes to InstallService to be
			// unpacked into the data store directory.
			String file = getGamePathFromDB();

			if (!TextUtils.isEmpty(file)) {

				if (file.endsWith(".apk")) {

					UserUtil.installApk(this, file);

				} else {
					mBtnDownload.setClickable(false);
					updateDownloadIcon(R.drawable.ico_download_type_wait,
							View.VISIBLE);
					updateDownloadMsg(R.string.wait_action);
					InstallApkInfo info = new InstallApkInfo(
							mDetailInfo.getGameID(),
							mDetailInfo.getGameName(), file, getDataStoreDir());
					startInstallOPK(info);

				}
			}

			break;
		// Falls through on purpose: UNPACKSTOPPING disables the button, then sends the same
		// stop-install request as UNPACKWAITING and UNPACKING.
		case State.UNPACKSTOPPING:
			mBtnDownload.setClickable(false);
		case State.UNPACKWAITING:
		case State.UNPACKING: {
			String path = getGamePathFromDB();
			InstallApkInfo info = new InstallApkInfo(mDetailInfo.getGameID(),
					mDetailInfo.getGameName(), path, getDataStoreDir());
			stopInstallOPK(info);
			break;
		}
		case State.INSTALLED:
			// An installed game with a newer version on the server is downloaded again. Its stored
			// percent is set to 0 first, so the progress starts from the beginning.
			if (needUpdate()) {
				if (!XuActivityManager.isNetworkConnected(this)) {

					XuToast.makeText(this, R.string.warning_net_error,
							Toast.LENGTH_SHORT).show();

				} else {

					if (null != mDetailInfo) {
						mDbManager.updateGamePercent(mDetailInfo.getGameID(), 0);
						mBtnDownload.setClickable(false);
						updateDownloadIcon(R.drawable.ico_download_type_wait,
								View.VISIBLE);
						updateDownloadMsg(R.string.wait_download_queue);
						downloadGame();
					}

				}
			} else {

				// Launches by the package name stored in the database. Every exception from the
				// launch is caught, so a failed launch leaves the screen unchanged with no
				// message.
				try {

					XuActivityManager.openGame(this, getGamePckName(), mGameID);
				} catch (ActivityNotFoundException ex) {

				} catch (NullPointerException ex) {

				} catch (Exception ex) {

				}
			}

			break;

		// States with no case here, such as CALCULATE, make a press do nothing.
		default:
			break;
		}
	}

	private void updateProgress(int p) {

		mProgressBar.setProgress(p);
	}

	private void updateDownloadMsg(String text) {

		mTxvDownloadMsg.setText(text);
	}

	private void updateDownloadMsg(int resId) {

		mTxvDownloadMsg.setText(resId);
	}

	private void updateDownloadIcon(int resId, int visibility) {

		mImvDownloadIcon.setImageResource(resId);
		mImvDownloadIcon.setVisibility(visibility);
	}

	private Animation getFocusAnimation() {

		return AnimationUtils.loadAnimation(this, R.anim.anim_item_focus);
	}

	private Animation getUnFocusAnimation() {

		return AnimationUtils.loadAnimation(this, R.anim.anim_item_unfocus);
	}

	/**
	 * Frames the view with 5% extra size on each side plus 15 px. For a 200x100 rect at (100, 50)
	 * it passes 75, 30, 250, 140. This matches the view growing under the focus animation.
	 */
	private void moveCursor(View v) {
		Rect rect = new Rect();
		v.getGlobalVisibleRect(rect);
		mFocusView.bringToFront();
		mFocusView.move(rect.left - rect.width() * 0.05f - 15, rect.top
				- rect.height() * 0.05f - 15, rect.width() * 1.1f + 30,
				rect.height() * 1.1f + 30);
	}

	/**
	 * Frames the view with a plain 15 px margin and no growth. For a 300x40 rect at (10, 600) it
	 * passes -5, 585, 330, 70.
	 */
	private void moveCursorWithoutZoom(View v) {

		Rect rect = new Rect();
		v.getGlobalVisibleRect(rect);

		mFocusView.bringToFront();
		mFocusView.move(rect.left - 15, rect.top - 15, rect.width() + 30,
				rect.height() + 30);

	}

	/**
	 * Only the download button registers this listener in the code here, so every click is treated
	 * as a download-button press.
	 */
	@Override
	public void onClick(View v) {
		downloadPress();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		XuDebug.d(TAG, "keycode: " + keyCode + "action: "
				+ event.getAction());
		// Pressing up from the download button moves the frame onto the description scroll view.
		// Returning false lets focus still move normally.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			moveCursorWithoutZoom(mScrollView);

		}
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// These checks run before normal dispatch. Each one hides or fades the frame when the
		// pager is about to scroll, so the frame does not stay at a spot the content is leaving.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			// Left on the first visible picture item while not on page 0 scrolls the pager back,
			// so the frame is hidden.
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
					&& mCurPictPage > 0
					&& mFocusViewID == R.id.GameDetailPicItem01) {
				mFocusView.setVisibility(View.GONE);
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();
				XuDebug.d(TAG, "1");

			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
					&& null != mDetailPictAdapter
					&& mCurPictPage < mDetailPictAdapter.getCount() - 1
					&& mFocusViewID == R.id.GameDetailPicItem02) {

				mFocusView.setVisibility(View.GONE);
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();
				XuDebug.d(TAG, "2");

			} else if ((event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1 || event
					.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2)
					&& mCurPictPage > 0
					&& (mFocusViewID == R.id.GameDetailPicItem01 || mFocusViewID == R.id.GameDetailPicItem02)) {

				mFocusView.setAlpha(0);
				mFocusView.setInvisible();
				isFast = true;
				mBaseViewPager.setCurrentItem(mCurPictPage - 1, true);

			} else if ((event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1 || event
					.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R2)
					&& null != mDetailPictAdapter
					&& mCurPictPage < mDetailPictAdapter.getCount() - 1
					&& (mFocusViewID == R.id.GameDetailPicItem01 || mFocusViewID == R.id.GameDetailPicItem02)) {
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();
				isFast = true;
				mBaseViewPager.setCurrentItem(mCurPictPage + 1, true);

			}
		}
		// The event is always passed on, so normal focus movement also happens after the checks
		// above.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The download button frames the progress bar instead of itself, with no zoom. Any other view
	 * this listener is attached to grows with an animation and gets the zoomed frame.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {

		case R.id.BtnGameDetailActivityDownload:

			if (hasFocus) {
				mFocusViewID = v.getId();
				moveCursorWithoutZoom(mProgressBar);
			}
			break;

		default:

			if (hasFocus) {
				mFocusViewID = v.getId();
				v.bringToFront();
				v.startAnimation(getFocusAnimation());
				moveCursor(v);

			} else {

				v.startAnimation(getUnFocusAnimation());
			}
			break;
		}

	}

	@Override
	public void onDownloadIconStart(long id) {

	}

	@Override
	public void onDownloadIconUpdate(long id, int percent) {

	}

	@Override
	public void onDownloadIconError(long id, int errorReason) {

	}

	@Override
	public void onDownloadIconComplete(long id, String path) {

	}

	@Override
	public void onDownloadIconPause(long id) {

	}

	@Override
	public void onDownloadIconWaiting(long id) {

	}

	/**
	 * Each callback below drops id -1 and any other game's id, then redraws this game with a fixed
	 * state code.
	 */
	@Override
	public void onDownloadWaiting(long id) {
		if (-1 != id) {
			if (id == mGameID) {

				updateView(1);
			}
		}
	}

	@Override
	public void onDownloadStart(long id) {
		if (-1 != id) {
			if (id == mGameID) {

				Log.d(TAG, "receiver start download");
				updateView(2);

			}
		}

	}

	/**
	 * Updates the bar and percent text straight from the callback value, without reading the
	 * database or going through updateView.
	 */
	@Override
	public void onDownloadUpdate(long id, String gamePath, int percent) {
		if (-1 != id) {
			if (id == mGameID) {
				updateDownloadIcon(R.drawable.ico_download_type_download,
						View.VISIBLE);
				updateProgress(percent);
				updateDownloadMsg(percent + "%");
			}
		}
	}

	@Override
	public void onDownloadError(long id, int errCode) {
		if (-1 != id) {
			if (id == mGameID) {
				updateView(5);

			}
		}

	}

	@Override
	public void onDownloadPause(long id) {
		if (-1 != id) {
			if (id == mGameID) {
				Log.d(TAG, "receiver stop download");
				updateView(4);

			}
		}

	}

	@Override
	public void onDownloadCancel(long id) {
		if (-1 != id) {
			if (id == mGameID) {

				Log.d(TAG, "receiver stop download");
				updateView(7);

			}
		}

	}

	@Override
	public void onDownloadComplete(long id, String path) {
		if (-1 != id) {
			if (id == mGameID) {
				updateView(8);

			}
		}

	}

	@Override
	public void onInstallUnpackWaiting(long id) {

		if (-1 != id) {
			if (id == mGameID) {
				updateView(9);

			}
		}

	}

	@Override
	public void onInstallUnpackCalculate(long id) {

		if (-1 != id) {
			if (id == mGameID) {

				updateView(21);

			}
		}

	}

	@Override
	public void onInstallUnpackStart(long id) {

		if (-1 != id) {
			if (id == mGameID) {
				updateView(10);

			}
		}

	}

	/**
	 * Unpack progress also makes the button clickable again, so a press can stop the unpack while
	 * it runs.
	 */
	@Override
	public void onInstallUnpackUpdate(long id, int percent) {

		if (-1 != id) {
			if (id == mGameID) {
				updateProgress(percent);
				updateDownloadMsg(percent + "%");
				mBtnDownload.setClickable(true);

			}
		}

	}

	@Override
	public void onInstallUnpackError(long id) {
		if (-1 != id) {
			if (id == mGameID) {
				updateView(11);

			}
		}

	}

	@Override
	public void onInstallUnpackStop(long id) {

		if (-1 != id) {
			if (id == mGameID) {
				updateView(13);

			}
		}
	}

	@Override
	public void onInstallUnpackCancel(long id) {
		if (-1 != id) {

			if (id == mGameID) {
				updateView(15);

			}
		}

	}

	@Override
	public void onInstallUnpackFinish(long id, String path) {
		if (-1 != id) {

			if (id == mGameID) {
				updateView(16);

			}
		}

	}

	@Override
	public void onApkUninstall(long id) {
		if (-1 != id) {

			if (id == mGameID) {
				updateView(20);

			}
		}

	}

	/**
	 * Records the state even before details have loaded, but only changes views once mDetailInfo
	 * is set. States with no case here, such as PAUSING or UNPACKSTOPPING, leave the views as they are.
	 */
	public void updateView(int state) {

		mState = state;

		XuDebug.d(TAG, "state: " + mState);

		if (null != mDetailInfo) {

			switch (state) {

			case State.UNKNOWN:
			case State.IDLE:
			case State.CANCEL:
			case State.UNPACKCANCEL:
			case State.UNINSTALLED:

				updateDownloadIcon(R.drawable.ico_download_type_wait,
						View.INVISIBLE);
				mProgressBar.setProgress(0);
				mTxvDownloadMsg.setText(R.string.download);
				mBtnDownload.setClickable(true);

				break;

			case State.WAITING:

				XuDebug.d(TAG, "wait");
				updateDownloadIcon(R.drawable.ico_download_type_wait,
						View.VISIBLE);

				updateDownloadMsg(R.string.wait_download_queue);

				mBtnDownload.setClickable(true);

				break;

			case State.DOWNLOADING:
				int percent = getPercentFromDB();
				updateDownloadIcon(R.drawable.ico_download_type_download,
						View.VISIBLE);
				updateProgress(percent);
				updateDownloadMsg(percent + "%");
				mBtnDownload.setClickable(true);
				break;

			case State.PAUSE:
				mBtnDownload.setClickable(true);
				updateDownloadIcon(R.drawable.ico_download_type_pause,
						View.VISIBLE);
				updateProgress(getPercentFromDB());
				updateDownloadMsg(getPercentFromDB() + "%");
				break;

			case State.ERROR:
				updateProgress(0);
				updateDownloadMsg(R.string.download_file_error);
				updateDownloadIcon(R.drawable.ico_download_type_error,
						View.VISIBLE);
				mBtnDownload.setClickable(true);
				break;

			case State.FINISH:
			case State.UNPACKED:
				mBtnDownload.setClickable(true);
				updateProgress(100);
				updateDownloadMsg(R.string.install_apk);
				updateDownloadIcon(R.drawable.ico_download_type_download,
						View.VISIBLE);
				mBtnDownload.setClickable(true);
				break;

			case State.UNPACKWAITING:
				updateProgress(0);
				updateDownloadIcon(R.drawable.ico_download_type_wait,
						View.VISIBLE);
				updateDownloadMsg(R.string.wait_unpacke_queue);
				mBtnDownload.setClickable(true);
				break;
			case State.UNPACKING:
				updateProgress(getPercentFromDB());
				updateDownloadIcon(R.drawable.ico_download_type_unpacking,
						View.VISIBLE);
				updateDownloadMsg("0%");
				mBtnDownload.setClickable(true);
				break;

			case State.UNPACKERROR:
				mBtnDownload.setClickable(true);
				updateProgress(0);
				updateDownloadIcon(R.drawable.ico_download_type_error,
						View.VISIBLE);
				updateDownloadMsg(R.string.install_unpack_error);
				mBtnDownload.setClickable(true);
				break;

			case State.UNPACKSTOP:
				updateProgress(0);
				updateDownloadIcon(R.drawable.ico_download_type_unpacking,
						View.INVISIBLE);
				updateDownloadMsg(R.string.download_file_done);
				mBtnDownload.setClickable(true);
				break;

			case State.INSTALLED:
				// When a newer version exists, the button shows the update label with an empty
				// bar, and a press starts a fresh download in downloadPress.
				if (needUpdate()) {
					updateDownloadIcon(R.drawable.ico_download_type_wait,
							View.INVISIBLE);
					mProgressBar.setProgress(0);
					mTxvDownloadMsg.setText(R.string.update);
					mBtnDownload.setClickable(true);
					break;
				}

				mBtnDownload.setClickable(true);
				updateProgress(100);
				updateDownloadMsg(R.string.start_game);
				updateDownloadIcon(R.drawable.ico_download_type_start_game,
						View.VISIBLE);
				mBtnDownload.setClickable(true);
				break;

			// The button is the only one made unclickable here while the unpack size is
			// calculated; a press would reach no case in downloadPress anyway.
			case State.CALCULATE:
				updateProgress(0);
				updateDownloadIcon(R.drawable.ico_download_type_wait,
						View.VISIBLE);
				updateDownloadMsg(R.string.wait_calculate_unpacking_size);
				mBtnDownload.setClickable(false);
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Compares the installed version code with the server's. For example, installed 3 and server 5
	 * gives true, and equal codes give false. If the package is not installed or any lookup fails,
	 * the exception is caught and the result stays false.
	 */
	private boolean needUpdate() {

		boolean result = false;
		try {

			int versionCode = getPackageManager().getPackageInfo(
					mDetailInfo.getPackageName(), 0).versionCode;
			if (versionCode < mDetailInfo.getVersionCode()) {

				result = true;
			} else {
				result = false;
			}
		} catch (Exception ex) {

		}
		return result;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int pos, float positionOffset,
			int positionOffsetPixels) {

	}

	/**
	 * The adapter is never null here, because setData registers this listener only after creating
	 * it.
	 */
	@Override
	public void onPageSelected(int pos) {
		mCurPictPage = pos;

		// A shoulder-button page change takes the adapter's fast path once, then isFast is cleared
		// so swipes and arrow scrolling use the normal path.
		if (isFast) {
			isFast = false;
			mDetailPictAdapter.onPageSelectFast(pos);

		} else {
			mDetailPictAdapter.onPageSelect(pos);
		}

	}

	@Override
	public void onGameHandleCountChange(int count) {

		// Callbacks may arrive before the prompt view exists, so it is checked for null first.
		if (null != mPromptView) {
			mPromptView.update(count);
		}
	}

	@Override
	public void onStorageDevChange() {

		if (null != mGameDetailStorage) {
			mGameDetailStorage.refresh();
		}
	}
}
