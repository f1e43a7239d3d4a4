package com.xu.xutvgame;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.xu.xutvgame.base.BaseActivity;
import com.xu.xutvgame.dialog.CopyrightDialog;
import com.xu.xutvgame.view.FocusView;
import com.xu.xutvgame.widget.PromptView;

import debug.XuDebug;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class MoreActivity extends BaseActivity implements View.OnFocusChangeListener, View.OnClickListener {

	private final String TAG = "MoreActivity";
	private PromptView mPromptView = null;
	private FocusView mFocusView = null;
	private int[] mViewsId = new int[] { R.id.MoreClearMemory, R.id.MoreCopyright, R.id.MoreAppManager };
	private View[] mViews = null;
	private TextView mTxvMemory = null;
	private ImageView mImvMemoryBrush = null;
	/**
	 * Stops a second clearing thread from starting while one runs; volatile because the worker
	 * thread resets it.
	 */
	private volatile boolean isClearing = false;
	private Handler mHandler = null;
	/**
	 * Last measured available-memory percentage, from 0 to 100. onResume and the clearing thread
	 * write it, and the clearing thread reads it as its starting point.
	 */
	private volatile int mMemPercent;
	private CopyrightDialog mCopyrightDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 更新内存数据
		mMemPercent = (int) (getAvailMemory() * 100 / getTotalMemory());
		mTxvMemory.setText(mMemPercent + "%");
		// 更新Prompt数据
		mPromptView.update(getGameHandleCount());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void init() {
		setContentView(R.layout.more_activity);
		mPromptView = new PromptView(this, findViewById(R.id.MoreActivityPromptView));
		mFocusView = (FocusView) findViewById(R.id.MoreActivityFocusView);

		// Tiles start unfocusable so none takes focus before the delayed post below gives it to
		// the first tile; onFocusChange then makes them all focusable.
		mViews = new View[mViewsId.length];
		for (int i = 0; i < mViewsId.length; i++) {
			mViews[i] = findViewById(mViewsId[i]);
			mViews[i].setFocusable(false);
			mViews[i].setFocusableInTouchMode(false);
			mViews[i].setOnFocusChangeListener(this);
			mViews[i].setOnClickListener(this);
		}
		mTxvMemory = (TextView) findViewById(R.id.TxvMoreActivityMemory);
		mImvMemoryBrush = (ImageView) findViewById(R.id.ImvMoreActivityMemoryBrush);

		initHandler();
		// 100毫秒后获取焦点
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mViews[0].setFocusable(true);
				mViews[0].setFocusableInTouchMode(true);
				mViews[0].requestFocus();
			}
		}, 100);
	}

	/**
	 * The handler is created on the UI thread in init, so messages from the clearing thread update
	 * the TextView on that thread; msg.what carries the percentage.
	 */
	private void initHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				int memPercent = msg.what;
				mTxvMemory.setText(memPercent + "%");
			}
		};
	}

	/**
	 * 将焦点框移动到视图周围
	 */
	private void moveCursor(View v) {
		Rect frame = new Rect();
		v.getGlobalVisibleRect(frame);
		mFocusView.bringToFront();
		// Grows the frame by 10% plus 30 px and centres it on the tile: a tile at left 100 and 200
		// px wide gives a frame at left 75 that is 250 px wide.
		mFocusView.move(frame.left - frame.width() * 0.05f - 15, frame.top - frame.height() * 0.05f - 15,
				frame.width() * 1.1f + 30, frame.height() * 1.1f + 30);
	}

	private Animation getFocusAnimation() {
		return AnimationUtils.loadAnimation(this, R.anim.anim_item_focus);
	}

	private Animation getUnFocusAnimation() {
		return AnimationUtils.loadAnimation(this, R.anim.anim_item_unfocus);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The first focus event makes every tile focusable, so D-pad moves between tiles work only
		// after the initial focus.
		if (hasFocus) {
			for (View view : mViews) {
				if (!view.isFocusable()) {
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
				}
			}
			if (v.getId() == R.id.MoreClearMemory) {
				mTxvMemory.setVisibility(View.VISIBLE);
				mImvMemoryBrush.setVisibility(View.INVISIBLE);
			}
			// bringToFront lets the scale animation draw over its neighbours, and the frame is
			// moved afterwards so it stays on top.
			v.bringToFront();
			v.startAnimation(getFocusAnimation());
			moveCursor(v);
		} else {
			if (v.getId() == R.id.MoreClearMemory) {
				mTxvMemory.setVisibility(View.INVISIBLE);
				mImvMemoryBrush.setVisibility(View.VISIBLE);
			}
			v.startAnimation(getUnFocusAnimation());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.MoreClearMemory:
			// Only one worker runs at a time, and a click during clearing is ignored.
			if (!isClearing) {
				isClearing = true;
				new Thread(new Runnable() {

					@Override
					public void run() {
						int memPercent = mMemPercent;
						int memUnit = 10;
						// Counts down in steps of 10 every 100 ms, clamped at 0: from 37 it sends
						// 27, 17, 7, 0.
						while (memPercent > 0) {
							memPercent -= memUnit;
							if (memPercent < 0) {
								memPercent = 0;
							}
							mHandler.sendEmptyMessage(memPercent);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						clearMemory();
						int newMemPercent = (int) (getAvailMemory() * 100 / getTotalMemory());
						// The stored percentage takes the new reading, higher or lower.
						mMemPercent = newMemPercent;
						memPercent = 0;
						// Counts up from 0 to the new reading in the same steps: for 45 it sends
						// 10, 20, 30, 40, 45. If the new reading is 0, no message is sent.
						while (memPercent < mMemPercent) {
							memPercent += memUnit;
							if (memPercent > mMemPercent) {
								memPercent = mMemPercent;
							}
							mHandler.sendEmptyMessage(memPercent);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						// Reset only after both loops finish, so the next click can start a new
						// run.
						isClearing = false;
					}
				}).start();

			}
			break;
		case R.id.MoreCopyright: {
			if (mCopyrightDialog == null) {
				mCopyrightDialog = new CopyrightDialog(this);
			}
			mCopyrightDialog.show();
		}
			break;
		case R.id.MoreAppManager:
			XuActivityManager.startAppManagerActivity(this);
			break;
		default:
			break;
		}
	}

	/**
	 * 清理内存
	 */
	private void clearMemory() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> infoList = am.getRunningAppProcesses();
		if (infoList != null) {
			for (int i = 0; i < infoList.size(); ++i) {
				RunningAppProcessInfo appProcessInfo = infoList.get(i);
				// 如果是不可见的进程
				if (appProcessInfo.importance > RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
					String[] pkgList = appProcessInfo.pkgList;
					for (int j = 0; j < pkgList.length; ++j) {
						XuDebug.d(TAG, "It will be killed, package name : " + pkgList[j]);
						// Every package in such a process is killed except this app's own.
						if (!pkgList[j].equals(getPackageName()))
							am.killBackgroundProcesses(pkgList[j]);
					}
				}
			}

		}
	}

	/**
	 * 获取总内存
	 */
	private long getTotalMemory() {
		long size = 0;
		String memInfoPath = "/proc/meminfo";// 系统内存信息文件
		try {
			BufferedReader br = new BufferedReader(new FileReader(memInfoPath));
			// The first line of /proc/meminfo is split on whitespace, and its second token is the
			// total in KB; if reading fails, size stays 0.
			String[] array = br.readLine().split("\\s+");
			Log.d(TAG, "array is " + array[0]);
			size = Long.valueOf(array[1]);// 获得系统总内存，单位是KB
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		XuDebug.d(TAG, "size" + size);
		return size;
	}

	/**
	 * 获取可用内存
	 */
	private long getAvailMemory() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo mi = new MemoryInfo();
		am.getMemoryInfo(mi);
		XuDebug.d(TAG, "Avail: " + mi.availMem / 1024);
		// Dividing by 1024 turns bytes into KB, the unit that getTotalMemory returns.
		return mi.availMem / 1024;// 将获取的内存大小规格化
	}

	@Override
	public void onGameHandleCountChange(int count) {
		// mPromptView is set in init, and the null check covers calls that come before it.
		if (mPromptView != null) {
			mPromptView.update(count);
		}

	}
}
