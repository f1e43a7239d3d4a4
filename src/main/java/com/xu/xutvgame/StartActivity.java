/*
 * Launcher screen. It sets the analytics channel, starts gamepad support on its own thread and
 * hands the main_enter container to a PageManager that opens page 0. Keys other than back go to
 * PageManager. Back asks for confirmation through a QuitDialog once PageManager reports loading is
 * done, and exits at once before that.
 */
package com.xu.xutvgame;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.Toast;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.ixvatra.api.XuToast;
import com.ixvatra.common.TotalDevType;
import com.xu.xutvgame.base.BaseFragmentActivity;
import com.xu.xutvgame.dialog.QuitDialog;
import com.xu.xutvgame.fragment.PageManager;
import com.xu.xutvgame.widget.PromptView;
import com.xu.xutvgame.widget.StartView;
import com.xu.xutvgame.widget.SupportGamePad;

import debug.XuDebug;

public class StartActivity extends BaseFragmentActivity{

	private final String TAG = "StartActivity";
	
	private PageManager mPageManager;
	private PromptView mPromptView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XuDebug.d(TAG, "onCreate");
		AnalyticsConfig.setChannel(TotalDevType.getUMengChannel());
		init();
	}
	
	/**
	 * Shows a long toast with screen size and density, for example "size1920X1080, 1.5".
	 */
	private void printSystemInfo() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int panelWidth = dm.widthPixels;
		int panelHeight = dm.heightPixels;
		float density = dm.density;
		XuToast.makeText(this, "size" + panelWidth + "X" + panelHeight + ", " + density, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mPromptView.update(getGameHandleCount());
		XuDebug.d(TAG, "onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		XuDebug.d(TAG, "onDestroy");
		if (mPageManager != null) {
			mPageManager.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Leaves outState untouched and skips the superclass call, so no activity or fragment state is
	 * written to the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	private void init() {		
		MobclickAgent.updateOnlineConfig(this);
		StartView.getInstance();	
		// SupportGamePad runs as a Runnable on a new thread, apart from the UI thread.
		SupportGamePad gamepad = new SupportGamePad(this); 	
		new Thread(gamepad).start();
		// The layout has to be set before the prompt view and the page container are looked up by
		// id.
		setContentView(R.layout.start_activity);
		mPromptView = new PromptView(this, findViewById(R.id.StartActivityPromptView));
		mPageManager = new PageManager(this, getSupportFragmentManager(), findViewById(R.id.main_enter));
		mPageManager.showPage(0);
	}
	
	@Override
	public void onGameHandleCountChange(int count) {
		if (mPromptView != null) {
			mPromptView.update(count);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Before loading is done, back exits at once without the dialog.
		if (mPageManager.isLoadDone()) {
			new QuitDialog(this){

				@Override
				public void quit() {
					StartActivity.this.exit();
				}
			}.show();
		} else {
			exit();
		}
	}
	
	/**
	 * PageManager is told to exit before the activity finishes. Both the quit dialog and the
	 * direct path use this method.
	 */
	public void exit() {
		mPageManager.exit();
		finish();
	}
	
	/**
	 * Back keeps the default handling, so onBackPressed is reached. Every other key goes to
	 * PageManager, and its return value decides whether the key counts as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		} else {
			return mPageManager.onKeyDown(keyCode, event);
		}
	}
}
