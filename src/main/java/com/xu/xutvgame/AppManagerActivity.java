/*
 * Lists the apps the user installed, leaving out packages flagged as system apps and this app
 * itself, and starts an uninstall of the selected one when Enter is released. mPackageInfos and
 * the adapter are filled together in init, and every resume after the first runs refresh, which
 * matches package names against a fresh query so removed apps leave both the list and the adapter
 * and new ones are appended. A warning layout replaces the list whenever no apps remain.
 */
package com.xu.xutvgame;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.xu.xutvgame.adapter.AppManagerItemAdapter;
import com.xu.xutvgame.base.BaseActivity;
import com.xu.xutvgame.widget.PromptView;
import com.xu.xutvgame.widget.WarningLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * description:应用管理类
 */
public class AppManagerActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener,View.OnKeyListener {

	private final String TAG = AppManagerActivity.class.getSimpleName();

	private PromptView mPromptView;
	private ArrayList<PackageInfo> mPackageInfos;
	private ListView mListView;
	private Drawable mDrawableSelect;
	private AppManagerItemAdapter mAdapter;
	private WarningLayout mWarningLayout;
	
	/**
	 * Skips refresh on the first onResume, because init in onCreate has just loaded the list.
	 */
	private boolean isFirst = true;
	
	/**
	 * Position last reported by onItemSelected; onKey checks it against the list size because
	 * refresh may have shrunk the list since it was set.
	 */
	private int mCurSelect = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(isFirst){
			isFirst = false;
		}else{
			refresh();
		}
		mPromptView.update(getGameHandleCount());
	}

	@Override
	protected void onDestroy() {
		recycle();
		super.onDestroy();
	}

	private void init() {
		setContentView(R.layout.app_manager_activity);
		mPromptView = new PromptView(this, findViewById(R.id.AppManagerActivityPromptView));
		mWarningLayout = new WarningLayout(findViewById(R.id.AppManagerActivityWarningLayout));
		mDrawableSelect = getResources().getDrawable(R.drawable.game_manager_selector);
		
		mListView = (ListView) findViewById(R.id.LtvAppManagerList);
		mListView.setOnItemSelectedListener(this);
		mListView.setOnKeyListener(this);
		mAdapter = new AppManagerItemAdapter(this,mDrawableSelect);
		mPackageInfos = getInstalledApps();
		mAdapter.setData(mPackageInfos);
		mListView.setAdapter(mAdapter);
		if(mPackageInfos.size()==0){
			mWarningLayout.show(R.string.warning_uninstall_none);
		}else{
			mWarningLayout.dismiss();
		}
	}

	private void recycle() {
		mDrawableSelect.setCallback(null);
	}

	private void refresh() {
		ArrayList<PackageInfo> packageInfos = getInstalledApps();
		// Indexes into mPackageInfos to drop and into packageInfos to add. Example: old [a,b,c],
		// new [a,c,d] gives deleteIndexs [1] and addIndexs [2], leaving [a,c,d].
		Vector<Integer> deleteIndexs = new Vector<Integer>();
		Vector<Integer> addIndexs = new Vector<Integer>();
		for(int i=0;i<mPackageInfos.size();i++){
			boolean find = false;
			for(int j=0;j<packageInfos.size();j++){
				if(mPackageInfos.get(i).packageName.equals(packageInfos.get(j).packageName)){
					find = true;
					break;
				}
			}
			if(!find){
				deleteIndexs.add(i);
			}
		}
		
		for(int i=0;i<packageInfos.size();i++){
			boolean find = false;
			for(int j=0;j<mPackageInfos.size();j++){
				if(mPackageInfos.get(j).packageName.equals(packageInfos.get(i).packageName)){
					find = true;
					break;
				}
			}
			if(!find){
				addIndexs.add(i);
			}
		}
		// remove from the highest index down so earlier removals don't shift later indexes
		for(int i=deleteIndexs.size()-1;i>=0;i--){
			int index = deleteIndexs.get(i);
			mPackageInfos.remove(index);
			mAdapter.removeAppManagerItem(index);
		}
		// New apps go after the kept ones in the order the fresh query returned them, not in the
		// query's full order.
		for(int i=0;i<addIndexs.size();i++){
			mPackageInfos.add(packageInfos.get(addIndexs.get(i)));
		}
		mAdapter.notifyDataSetChanged();
		if(mPackageInfos.size()==0){
			mWarningLayout.show(R.string.warning_uninstall_none);
		}else{
			mWarningLayout.dismiss();
		}
	}
	
	private ArrayList<PackageInfo> getInstalledApps() {

		PackageManager pm = getPackageManager();
		ArrayList<PackageInfo> res = new ArrayList<PackageInfo>();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		String myPackageName = getApplicationInfo().packageName;
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			// Skips packages with the FLAG_SYSTEM bit and this app's own package, so only other
			// user-installed apps are offered.
			if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0
					|| p.applicationInfo.packageName.equals(myPackageName)) {
				continue;
			}
			res.add(p);
		}
		return res;
	}

	@Override
	public void onGameHandleCountChange(int count) {
		if (mPromptView != null) {
			mPromptView.update(count);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		mCurSelect = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Acts only on key-up and returns false, so the ListView still handles the event itself.
		if(event.getAction() == KeyEvent.ACTION_UP){
			switch (keyCode) {
			
			case KeyEvent.KEYCODE_ENTER:
				if(mCurSelect<mPackageInfos.size()){
					XuActivityManager.uninstallApk(this, mPackageInfos.get(mCurSelect).packageName);
				}
				break;
			}
		}
		return false;
	}
}
