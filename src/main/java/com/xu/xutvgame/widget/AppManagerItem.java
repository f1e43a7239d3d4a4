/*
 * Binds one installed package to an item view the caller already inflated. The constructor stores
 * the view and package info, then init finds the icon, title and select button inside that view
 * and fills the title and icon from the package manager. The same view is handed back through
 * getView.
 */
package com.xu.xutvgame.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.xu.xutvgame.R;
import com.xu.xutvgame.view.RoundImageView;

public class AppManagerItem {

	private final String TAG = "AppManagerItem";
	private PackageInfo mPackageInfo;
	private RoundImageView mImvAppIcon;
	private Button mBtnSelect;
	private TextView mTxvAppName;
	private Drawable mDrawableSelect;
	private Context mContext;
	private View mView;
	private PackageManager mPackageManager;

	public AppManagerItem(Context context, Drawable drawableSelect,
			PackageInfo packageInfo, View view) {
		mContext = context;
		mDrawableSelect = drawableSelect;
		mView = view;
		mPackageInfo = packageInfo;
		init();
	}

	/**
	 * Reads the label and icon from the package's ApplicationInfo through the PackageManager, so
	 * the passed view must contain the three ids looked up here.
	 */
	private void init() {
		mPackageManager = mContext.getPackageManager();
		mImvAppIcon = (RoundImageView) mView
				.findViewById(R.id.ImvAppManagerItemIcon);
		mTxvAppName = (TextView) mView.findViewById(R.id.TxvAppManagerItemTitle);
		mBtnSelect = (Button) mView.findViewById(R.id.BtnAppManagerItemSelect);
		mTxvAppName
				.setText(mPackageManager
						.getApplicationLabel(mPackageInfo.applicationInfo));
		mImvAppIcon.setImageDrawable(mPackageManager
				.getApplicationIcon(mPackageInfo.applicationInfo));
	}

	public View getView() {
		return mView;
	}
}
