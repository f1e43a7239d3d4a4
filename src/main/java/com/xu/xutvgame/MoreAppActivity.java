/*
 * Lists installed apps in a grid, excluding this app and any app without a launcher activity, and
 * re-queries the package manager on every resume. The grid's adapter is reset only when the list
 * of package names changes in length or order. A click launches the chosen app and a long click
 * asks to uninstall it. Both look up the package by grid position in mPackageInfos, so that list
 * must stay the one the adapter was given.
 */
package com.xu.xutvgame;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.xu.xutvgame.adapter.MoreAppItemAdapter;
import com.xu.xutvgame.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MoreAppActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private final String TAG = "MoreAppActivity";
	private MoreAppItemAdapter mAdapter = null;
	private GridView mGridView = null;
	/**
	 * Starts empty, so the first load counts as changed unless no app qualifies.
	 */
	private ArrayList<PackageInfo> mPackageInfos = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadData();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onGameHandleCountChange(int count) {
	}

	private void init() {
		setContentView(R.layout.more_app_activity);
		mGridView = (GridView) findViewById(R.id.GdvMoreAppActivity);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
		mAdapter = new MoreAppItemAdapter(this);
		mPackageInfos = new ArrayList<>();
	}

	/**
	 * 加载新的数据
	 */
	private void loadData() {
		ArrayList<PackageInfo> packageInfos = getInstalledApps();
		// 数据变化: another number of apps, or another app at some place
		boolean changed = packageInfos.size() != mPackageInfos.size();
		// Compares names position by position, so the same apps in a different order count as a
		// change.
		for (int i = 0; !changed && i < packageInfos.size(); i++) {
			changed = !packageInfos.get(i).packageName.equals(mPackageInfos.get(i).packageName);
		}
		if (changed) {
			mPackageInfos = packageInfos;
			mAdapter.setData(mPackageInfos);
			// Setting the adapter again rebuilds the grid from the new list.
			mGridView.setAdapter(mAdapter);
		}
	}

	// 获取已安装的应用信息
	private ArrayList<PackageInfo> getInstalledApps() {
		PackageManager pm = getPackageManager();
		ArrayList<PackageInfo> res = new ArrayList<PackageInfo>();
		List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		String myPackageName = getApplicationInfo().packageName;
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			// Skips this app and keeps only packages with at least one MAIN/LAUNCHER activity.
			if (!p.applicationInfo.packageName.equals(myPackageName)) {
				List<ResolveInfo> matches = findActivitiesForPackage(this, p.applicationInfo.packageName);
				if (matches.size() > 0)
					res.add(p);
			}
		}

		return res;
	}

	/*
	 * @return launcher activities of the package. Can be empty but never NULL!
	 */
	private List<ResolveInfo> findActivitiesForPackage(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();

		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setPackage(packageName);

		// Because the intent is restricted to one package, only that package's launcher entries
		// come back; an empty list means it has no launcher.
		final List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
		return apps != null ? apps : new ArrayList<ResolveInfo>();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		XuActivityManager.uninstallApk(this, mPackageInfos.get(position).packageName);
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// If the app can't be started, the ActivityNotFoundException is caught and the click
			// does nothing.
			XuActivityManager.openGame(this, mPackageInfos.get(position).packageName, -1L);
		} catch (ActivityNotFoundException e) {
		}
	}
}
